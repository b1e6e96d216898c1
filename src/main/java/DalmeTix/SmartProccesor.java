/*
 * Reads ATA SMART attribute and threshold buffers from a device and turns them into single numbers
 * or a formatted text table. Each public entry point wraps its read in Execute. Execute turns
 * SMART on for the call when the device reports it off, turns it back off afterwards, and logs any
 * exception, returning Result.Error. Buffers are walked as up to 30 slots of 12 bytes from offset
 * 2. GetSmartTableHolder gathers the present attributes into 256-entry arrays indexed by id.
 * SmartTable then labels each row through GetSmartAttributeName, whose string key depends on
 * attribute id, drive family and whether the drive is an SSD.
 */
package DalmeTix;

import DalmeTix.Enums.DriveFamily;

import Common.AtolaLogger;
import ScriptEngine.ScriptHelper;
import Common.Result;
import ScriptEngine.ScriptEngineStrings;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

public class SmartProccesor {

    /**
     * This value has two uses for attribute 183. It is the substring looked for in the drive
     * model, and it is the key suffix used when such a drive has a null family.
     */
    private static String WD100_SMART_183 = "WD100";

    /**
     * Builds a holder of 256-entry arrays indexed by attribute id from the data and threshold
     * buffers. It returns null when either buffer is empty or when no slot has a non-zero id. A
     * null buffer fails the Guava precondition with an exception instead.
     */
    public static SmartTableHolder GetSmartTableHolder(byte[] smartFeature,
                                                       byte[] smartThreshold) {
        Preconditions.checkNotNull(smartFeature);
        Preconditions.checkNotNull(smartThreshold);
        if (smartFeature.length <= 0 || smartThreshold.length <= 0)
            return null;

        // Each index starts at -1, the marker SmartTable uses to skip ids that were never read.
        // Index 0 is never filled, since only ids above 0 are stored.
        int[] smartAttributesIds = new int[256];
        long[] smartRawValues = new long[256];
        long[] smartNormalizedValues = new long[256];
        long[] smartWorstValues = new long[256];
        long[] smartThresholds = new long[256];
        boolean smartReaded = false;
        for (int i = 0; i < 256; i++) {
            smartAttributesIds[i] = -1;
            smartRawValues[i] = -1L;
            smartNormalizedValues[i] = -1L;
            smartWorstValues[i] = -1L;
            smartThresholds[i] = -1L;
        }

        // w is the offset of the current 12-byte slot. For the slot at 2, the id is at 2, the
        // normalized value at 5, the worst at 6 and the raw bytes at 7 to 12, so the next slot
        // begins at 14.
        int w = 2;
        for (int i = 1; i <= 30; i++) {
            int attrId = smartFeature[w] & 0xFF;

            // A zero id leaves w unchanged, so the remaining iterations read the same zero byte
            // again and store nothing. In effect the table ends at the first empty slot.
            if (attrId > 0) {
                // Steps past the id byte and the two bytes after it to reach the normalized value.
                w += 3;
                long attrValue = ScriptHelper.ConvertByteParamsToLong(new byte[]{smartFeature[w]});
                // NORMALIZED VALUE: 1 byte

                w++;
                long attrWorst = ScriptHelper.ConvertByteParamsToLong(new byte[]{smartFeature[w]});
                // WORST VALUE: 1 byte

                w++;
                byte[] val = new byte[6];
                for (int j = 0; j < 6; j++) {
                    val[j] = smartFeature[w + j];
                }
                // After these six bytes, w moves by 7, one past the raw value. This lands on the
                // next slot's id at slot start plus 12.
                long attrRaw = ScriptHelper.ConvertToLong(val);
                // RAW VALUE: 6 bytes

                w += 7;
                smartReaded = true;
                smartAttributesIds[attrId] = attrId;
                smartRawValues[attrId] = attrRaw;
                smartNormalizedValues[attrId] = attrValue;
                smartWorstValues[attrId] = attrWorst;
                // Present attributes start with threshold 0. An attribute with no threshold entry
                // then reports OK, not Fail.
                smartThresholds[attrId] = 0;
            }
        }

        // The second pass pairs thresholds with ids by slot position. The id and the stop test
        // come from the feature buffer, while the value is the byte after that position in the
        // threshold buffer. With one step inside the loop and 11 in its header, each slot again
        // spans 12 bytes. The loop stops at the first zero id or after 30 slots.
        w = 2;
        for (int i = 1; i <= 30 && smartFeature[w] != 0x00; i++, w += 11) {
            int attrId = smartFeature[w] & 0xFF;
            ++w;
            // Value: 1 byte
            long attrValue = ScriptHelper.ConvertByteParamsToLong(new byte[]{smartThreshold[w]});
            smartThresholds[attrId] = attrValue;

            // 10 bytes reserved
        }

        SmartTableHolder resultHolder = new SmartTableHolder();
        resultHolder.SetSmartAttributesId(smartAttributesIds);
        resultHolder.SetSmartNormalizedValues(smartNormalizedValues);
        resultHolder.SetSmartRawValues(smartRawValues);
        resultHolder.SetSmartThresholds(smartThresholds);
        resultHolder.SetSmartWorstValues(smartWorstValues);
        // The holder is built either way, but it is only returned when at least one attribute was
        // stored.
        return smartReaded ? resultHolder : null;
    }

    /**
     * Formats the holder as a text table with a header row and one row per attribute whose name
     * lookup gives a non-empty string. It returns a failed Result with no text when the holder is
     * null. Ids whose name is null for this drive's family are left out of the table, for example
     * 160 on a drive that is not Transcend.
     */
    private static Result SmartTable(ATADisk device, byte[] smartFeature,
                                     byte[] smartThreshold) {
        Preconditions.checkNotNull(smartFeature);
        Preconditions.checkNotNull(smartThreshold);

        SmartTableHolder tableHolder = GetSmartTableHolder(smartFeature, smartThreshold);

        StringBuilder stringResult = new StringBuilder();
        Result result;
        if (tableHolder == null) {
            result = new Result(false);
        } else {
            // The two formats differ only in the RAW column width, 11 in the header and 15 in
            // rows. The final %s takes the CRLF line ending.
            String tableFormater = "%-3s %-35s %-5s %-5s %-9s %-11s %s %s";
            String rowFormater = "%-3s %-35s %-5s %-5s %-9s %-15s %s %s";
            String smartTableHeader = String.format(tableFormater,
                    ScriptEngineStrings.Get("SMARTAttributeNumber"),
                    ScriptEngineStrings.Get("SMARTAttributeName"),
                    ScriptEngineStrings.Get("SMARTAttributeValue"),
                    ScriptEngineStrings.Get("SMARTAttributeWorst"),
                    ScriptEngineStrings.Get("SMARTAttributeThreshold"),
                    ScriptEngineStrings.Get("SMARTAttributeRAW"),
                    ScriptEngineStrings.Get("SMARTAttributeStatus"), "\r\n");
            stringResult.append(smartTableHeader);
            // Walks ids in ascending order, so rows come out sorted by id whatever their order in
            // the buffer.
            for (int i = 1; i < 256; i++) {
                if (tableHolder.SmartAttributesId()[i] != -1) {
                    String name = GetSmartAttributeName(device, tableHolder.SmartAttributesId()[i]);
                    if (name != null && !name.isEmpty()) {
                        // For example, normalized 100 against threshold 36 gives OK, 36 against 36
                        // gives Fail, and any value against threshold 0 gives OK.
                        String status;
                        // An attribute passes when its normalized value is above its threshold, or
                        // its threshold is 0. A value down to its threshold fails.
                        if (tableHolder.SmartNormalizedValues()[i] > tableHolder.SmartThresholds()[i]
                                || tableHolder.SmartThresholds()[i] == 0)
                            status = ScriptEngineStrings.Get("SMARTAttributeStatusOK");
                        else
                            status = ScriptEngineStrings.Get("SMARTAttributeStatusFail");
                        stringResult.append(String.format(rowFormater, tableHolder.SmartAttributesId()[i], name,
                                tableHolder.SmartNormalizedValues()[i], tableHolder.SmartWorstValues()[i],
                                tableHolder.SmartThresholds()[i], tableHolder.SmartRawValues()[i],
                                status, "\r\n"));
                    }
                }
            }
            result = new Result(true);
            result.SetTextResult(stringResult.toString());
        }
        return result;
    }

    /**
     * Works on a data buffer that has already been read. The public overload taking a device calls
     * this one from inside Execute.
     */
    private static Result SmartAttributeValue(byte[] smartBytes, long attributeId) {
        Preconditions.checkNotNull(smartBytes);
        return GetResultForAttributeParametr(smartBytes, (int) attributeId, AttributeType.VALUE);
    }

    private static Result SmartAttributeWorst(byte[] smartBytes, long attributeId) {
        Preconditions.checkNotNull(smartBytes);
        return GetResultForAttributeParametr(smartBytes, (int) attributeId, AttributeType.WORST);
    }

    private static Result SmartAttributeRaw(byte[] smartBytes, long attributeId) {
        Preconditions.checkNotNull(smartBytes);
        return GetResultForAttributeParametr(smartBytes, (int) attributeId, AttributeType.RAW);
    }

    /**
     * Searches the threshold buffer, where each 12-byte slot holds an id followed by its threshold
     * byte. It returns a failed Result when the id is not met before the first zero id or within
     * 30 slots.
     */
    private static Result SmartAttributeThreshold(byte[] smartBytes,
                                                  long attributeId) {
        Preconditions.checkNotNull(smartBytes);
        Result result = new Result(true);
        int attrId = 0;
        // For example, when looking for id 5 with slots at 2 and 14, a miss at 2 moves w to 14,
        // and a hit there returns the byte at 15.
        for (int i = 1, w = 2; i <= 30 && smartBytes[w] != 0x00; i++) {
            // id
            attrId = smartBytes[w] & 0xFF;
            if (attrId == attributeId) {
                w++;
                // Value: 1 byte
                result = new Result(true);
                return result.SetNumberResult(ScriptHelper.ConvertByteParamsToLong(new byte[]{smartBytes[w]}));
            }
            w += 12;
        }
        result = new Result(false);

        return result;
    }

    /**
     * Picks a localized display name for an attribute, choosing the key by id, drive family and
     * SSD flag. Some ids only have names for certain families: 160 to 167, 169, 212, 218 and 244
     * to 249. For those ids it returns null when the family does not match. Ids not listed use the
     * general key SMARTAttribute_ followed by the id.
     */
    public static String GetSmartAttributeName(ATADisk device, int attrID) {
        Preconditions.checkNotNull(device);
        DriveFamily family = device.Family();
        switch (attrID) {
            case 160:
            case 161:
            case 163:
            case 164:
                if (family == DriveFamily.SsdTranscend)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                break;
            case 165:
            case 166:
            case 167:
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdTranscend)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                break;
            case 168:
                if (family == DriveFamily.SsdSandisk)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                return GetGeneralResourseName(attrID);
            case 169:
            case 212:
                if (family == DriveFamily.SsdSandisk)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                break;
            case 170:
                // On a drive that is not an SSD, id 170 is vendor specific. Only Intel and
                // Kingston SSDs get a family key for it.
                if (!device.IsSSD())
                    return GetVendorSpecificResourseName();
                if (family == DriveFamily.SsdIntel || family == DriveFamily.SsdKingston)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                return GetVendorSpecificResourseName();
            case 171:
            case 172:
            case 174:
            case 181:
            case 182:
                // For example, id 171 on an SSD gives the key SMARTAttribute_SSD_171, and on any
                // other drive the vendor-specific name.
                return device.IsSSD() ? GetResourseNameForSsd(attrID)
                        : GetVendorSpecificResourseName();
            case 173:
                if (!device.IsSSD())
                    return GetVendorSpecificResourseName();
                if (family == DriveFamily.SsdSandisk || family == DriveFamily.SsdKingston || family == DriveFamily.SsdCrucial)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                return GetVendorSpecificResourseName();
            case 175:
                if (!device.IsSSD())
                    return GetVendorSpecificResourseName();
                return family == DriveFamily.SsdKingston ? GetResourseNameForSsdWithFamily(attrID, family) : GetResourseNameForSsd(attrID);
            case 177:
            case 206:
            case 228:
            case 232:
            case 240:
            case 241:
            case 242:
            case 250:
            case 254:
                return GetGeneralResourseName(attrID);
            case 178:
            case 179:
            case 180:
                // Ids 178, 179 and 180 share one string whatever the drive.
                return ScriptEngineStrings.Get("SMARTAttribute_178_179_180");
            case 183:
                // On a drive that is not an SSD, id 183 gets a family key for the listed Seagate
                // and Wdm families, or for any model containing WD100. Such a model with a null
                // family gets SMARTAttribute_183_WD100. Otherwise the key ends in the family name,
                // as in SMARTAttribute_183_Wdm.
                if (!device.IsSSD()) {
                    if (family == DriveFamily.SeagateSt3 || family == DriveFamily.SeagatePost2010 || family == DriveFamily.Wdm || device.Model().contains(WD100_SMART_183))
                        return GetResourseNameForSsdWithFamily(attrID, family);
                    return GetVendorSpecificResourseName();
                }
                if (family == DriveFamily.SsdSamsung || family == DriveFamily.SsdIntel || family == DriveFamily.SsdCrucial)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                return GetVendorSpecificResourseName();
            case 184:
                if (family == DriveFamily.SsdKingston || family == DriveFamily.SsdIntel)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                return GetGeneralResourseName(attrID);
            case 185:
            case 186:
                return GetVendorSpecificResourseName();
            case 218:
            case 245:
                if (family == DriveFamily.SsdKingston)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                break;
            case 231:
                // Id 231 has separate keys for SSD and HDD, SMARTAttribute_SSD_231 and
                // SMARTAttribute_HDD_231.
                return device.IsSSD() ? GetResourseNameForSsd(attrID) : ScriptEngineStrings.Get("SMARTAttribute_HDD_" + attrID);
            case 233:
                return family == DriveFamily.SsdKingston ? GetResourseNameForSsdWithFamily(attrID, family) : GetGeneralResourseName(attrID);
            case 234:
                if (!device.IsSSD())
                    return GetVendorSpecificResourseName();
                if (family == DriveFamily.SsdSamsung || family == DriveFamily.SsdIntel || family == DriveFamily.SsdSandisk)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                return GetVendorSpecificResourseName();
            case 235:
                if (!device.IsSSD())
                    return GetVendorSpecificResourseName();
                if (family == DriveFamily.SsdKingston || family == DriveFamily.SsdSamsung)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                return GetVendorSpecificResourseName();
            case 244:
                // The test is inverted here: families other than Sandisk and Kingston leave the
                // switch and get null.
                if (family != DriveFamily.SsdSandisk && family != DriveFamily.SsdKingston)
                    break;
                return GetResourseNameForSsdWithFamily(attrID, family);
            case 246:
            case 247:
            case 248:
                if (family == DriveFamily.SsdCrucial)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                break;
            case 249:
                if (family == DriveFamily.SsdIntel)
                    return GetResourseNameForSsdWithFamily(attrID, family);
                break;
            default:
                return GetGeneralResourseName(attrID);
        }
        // Reached only through a break, which means the id has family-specific names and the
        // drive's family did not match any of them.
        return null;
    }

    private static String GetVendorSpecificResourseName() {
        return ScriptEngineStrings.Get("SMARTAttribute_VendorSpecific");
    }

    /**
     * Builds SMARTAttribute_<id>_<family> from the family's string form. String concatenation
     * would turn a null family into the text null, so id 183 with no family uses the WD100 suffix
     * instead.
     */
    private static String GetResourseNameForSsdWithFamily(int attrID, DriveFamily family) {
        if (family == null && attrID == 183)
            return ScriptEngineStrings.Get("SMARTAttribute_" + attrID + "_" + WD100_SMART_183);
        return ScriptEngineStrings.Get("SMARTAttribute_" + attrID + "_" + family);
    }

    private static String GetGeneralResourseName(int attrID) {
        return ScriptEngineStrings.Get("SMARTAttribute_" + attrID);
    }

    private static String GetResourseNameForSsd(int attrID) {
        return ScriptEngineStrings.Get("SMARTAttribute_SSD_" + attrID);
    }

    private enum AttributeType {
        VALUE, WORST, RAW
    }


    // Returns -1 if attribute not found
    private static long GetAttributeDataById(byte[] smartBuffer, long attributeId, AttributeType attributeType) {
        // Uses the same slot layout as GetSmartTableHolder. The value is at slot start plus 3, the
        // worst at plus 4 and the raw bytes at plus 5 to plus 10. Slots that do not match are
        // skipped 12 bytes at a time.
        long result = -1L;
        int w = 2;
        for (int i = 1; i <= 30; i++) {
            int attrId = smartBuffer[w] & 0xFF;

            // Neither a zero id nor a match moves w, so later iterations re-read that same slot. A
            // zero leaves the result at -1, and a match recomputes the same value, which is then
            // returned.
            if (attrId > 0) {
                if (attrId != attributeId) {
                    w += 12;
                    continue;
                }
                switch (attributeType) {
                    case VALUE: {
                        long attrValue = ScriptHelper.ConvertByteParamsToLong(new byte[]{smartBuffer[w + 3]});
                        result = attrValue;
                        break;
                    }
                    case WORST: {
                        long attrValue =
                                ScriptHelper.ConvertByteParamsToLong(new byte[]{smartBuffer[w + 4]});
                        result = attrValue;
                        break;
                    }
                    case RAW: {
                        byte[] val = new byte[6];
                        for (int j = 0; j < 6; j++) {
                            val[j] = smartBuffer[w + 5 + j];
                        }
                        long attrRaw = ScriptHelper.ConvertToLong(val);
                        result = attrRaw;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return result;
    }

    private static Result GetResultForAttributeParametr(byte[] smartBytes, long attributeId, AttributeType type) {
        Result result = null;
        long value = GetAttributeDataById(smartBytes, (int) attributeId, type);
        // Any non-negative value, including 0, counts as found. The -1 marker becomes a failed
        // Result with no number.
        if (value >= 0) {
            result = new Result(true);
            result.SetNumberResult(value);
        } else
            result = new Result(false);
        return result;
    }

    /**
     * Runs one SMART read with SMART enabled. When the device reports SMART off, it is switched on
     * before the operation and back off after it. The switch back also happens when the operation
     * threw, because the exception is caught first.
     */
    private static Result Execute(ISmartSupportedDevice device, Callable<Result> operation) {
        boolean smartSupported = device.SmartSupported();
        if (!smartSupported)
            device.SwitchSmart(true);
        // Remains Result.Error only when the operation throws.
        Result result = Result.Error;
        try {
            result = operation.call();
        } catch (Exception ex) {
            AtolaLogger.Write(ex);
        }
        if (!smartSupported)
            device.SwitchSmart(false);
        return result;
    }


    /**
     * Inside the anonymous Callable, the call with a byte array resolves to the private overload,
     * not back to this method.
     */
    public static Result SmartAttributeValue(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return SmartAttributeValue(device.ReadSmartFeatureReadData().Bytes(), attributeId);
            }
        });
    }

    /**
     * Reads the data buffer and takes the worst value at slot offset 4.
     */
    public static Result SmartAttributeWorst(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return SmartAttributeWorst(device.ReadSmartFeatureReadData().Bytes(), attributeId);
            }
        });
    }

    /**
     * Reads the data buffer and takes the six raw bytes at slot offsets 5 to 10.
     */
    public static Result SmartAttributeRaw(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return SmartAttributeRaw(device.ReadSmartFeatureReadData().Bytes(), attributeId);
            }
        });
    }


    /**
     * Reads the threshold buffer rather than the data buffer, which is the layout
     * SmartAttributeThreshold walks.
     */
    public static Result SmartAttributeThreshold(final ISmartSupportedDevice device, final long attributeId) {
        return Execute(device, new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return SmartAttributeThreshold(device.ReadSmartFeatureThreshold().Bytes(), attributeId);
            }
        });
    }


    /**
     * Needs both buffers, and an ATADisk for the family-aware names. Any other device type throws
     * inside the Callable, and Execute logs that and returns Result.Error.
     */
    public static Result SmartTable(final ISmartSupportedDevice device) {
        return Execute(device, new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                if (device instanceof ATADisk)
                    return SmartTable((ATADisk) device,
                            device.ReadSmartFeatureReadData().Bytes(),
                            device.ReadSmartFeatureThreshold().Bytes());
                else
                    throw new IllegalArgumentException("SmartTable: device is not an instance of ATADisk");
            }
        });
    }
}
