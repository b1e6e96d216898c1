package DalmeTix.ExFat;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.IOMode;
import DalmeTix.ExFatFileNameSizeContainer;
import DalmeTix.FileOnTargetContainer;
import DalmeTix.ListFilesOnTargetContainer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * exFAT over the whole of an ATADisk (no partition table), read and written with the disk's own
 * sector commands. Files live in the root directory, each one contiguous run of clusters
 * (NoFatChain); a file's size is its DataLength. Clusters are 4 KiB up to 256 MiB, 32 KiB up to
 * 32 GiB, 128 KiB above; the root directory starts as one cluster and grows by a cluster (FAT chain)
 * when full. Every operation reads the volume afresh. A failed disk transfer throws
 * IllegalStateException.
 */
public class ExFatVolume
{
	/**
	 * CHUNK is 4096 sectors, 2 MiB per disk command; TIMEOUT is in milliseconds.
	 */
	private static final int SECTOR = 512, ENTRY = 32, CHUNK = 4096, TIMEOUT = 10000;
	private final ATADisk __Disk;
	/**
	 * __FatLba is the sector held in __FatSector, -1 when none; Mount resets it.
	 */
	private long __FatStart, __Heap, __ClusterCount, __FatLba;
	private int __Spc, __ClusterBytes;
	private byte[] __FatSector, __Bitmap, __Dir;
	private long[] __BitmapChain, __DirChain;
	private char[] __UpCase;
	private ArrayList<Entry> __Files;

	/** A file's directory entry set: where it sits in the root directory, and its stream. */
	private static final class Entry
	{
		String Name;
		/**
		 * Offset is the byte offset of the 0x85 entry in __Dir; Count is its number of secondary
		 * entries.
		 */
		int Offset, Count, Attributes;
		long FirstCluster, Length;
		boolean Contiguous;
	}

	public ExFatVolume(ATADisk disk)
	{
		__Disk = disk;
	}

	/** Writes a new empty volume over the whole disk. */
	public synchronized void FormatDriveExFat()
	{
		long total = __Disk.SectorCount();
		if (total < 2048)
			throw new IllegalStateException("exFAT: the drive is smaller than 1 MiB");
		// 256L << 11 sectors is 256 MiB and 32L << 21 is 32 GiB; shifts 3, 6 and 8 give 4, 32 and
		// 128 KiB clusters.
		int shift = total <= 256L << 11 ? 3 : total <= 32L << 21 ? 6 : 8, spc = 1 << shift, cb = spc * SECTOR;
		// The FAT is sized from a cluster count that ignores it, then the heap is aligned to a
		// cluster and clusters recounted. Example: 2097152 sectors, 64 per cluster: FAT 256
		// sectors, heap at 384, 32762 clusters.
		long fatOffset = 128, clusters = (total - fatOffset) / spc;
		long fatLength = ((clusters + 2) * 4 + SECTOR - 1) / SECTOR;
		long heap = (fatOffset + fatLength + spc - 1) / spc * spc;
		// 0xFFFFFFF5 is the most clusters exFAT allows.
		clusters = Math.min((total - heap) / spc, 0xFFFFFFF5L);
		int bitmapBytes = (int) ((clusters + 7) / 8), bitmapClusters = (bitmapBytes + cb - 1) / cb;
		// Cluster 2 on holds the bitmap, then one up-case cluster, then the root directory.
		int upCase = 2 + bitmapClusters, root = upCase + 1;
		// the old volume stops being one before anything of the new one is written
		byte[] zeros = new byte[CHUNK * SECTOR];
		for (long s = 0; s < heap; s += CHUNK)
			Write(s, zeros, 0, (int) Math.min(CHUNK, heap - s));
		// FAT entry 0 is the media value, entry 1 end-of-chain; bitmap clusters chain to the next,
		// and the last bitmap, up-case and root clusters end their chains (-1). With one bitmap
		// cluster, entries 1 to 4 are all -1.
		byte[] fat = new byte[((root + 1) * 4 + SECTOR - 1) / SECTOR * SECTOR];
		ByteBuffer f = Le(fat);
		f.putInt(0, 0xFFFFFFF8);
		for (int c = 1; c <= root; c++)
			f.putInt(c * 4, c > 1 && c < upCase - 1 ? c + 1 : -1);
		Write(fatOffset, fat, 0, fat.length / SECTOR);
		// bitmap, up-case table (the first 128 characters, a-z as A-Z), root directory
		byte[] area = new byte[(bitmapClusters + 2) * cb];
		ByteBuffer a = Le(area);
		// Marks those clusters used in the bitmap at the head of the area.
		for (int i = 0; i < bitmapClusters + 2; i++)
			area[i / 8] |= 1 << i % 8;
		int up = bitmapClusters * cb, dir = up + cb;
		// Mount maps every character past these 128 to itself.
		for (int c = 0; c < 128; c++)
			a.putShort(up + 2 * c, (short) (c >= 'a' && c <= 'z' ? c - 32 : c));
		// an empty volume label first, as tools expect it there; then bitmap and up-case table
		area[dir] = (byte) 0x83;
		area[dir += ENTRY] = (byte) 0x81;
		// Bitmap entry: first cluster 2, length in bytes; flags 0, so it belongs to the first FAT.
		a.putInt(dir + 20, 2).putLong(dir + 24, bitmapBytes);
		area[dir += ENTRY] = (byte) 0x82;
		// Up-case entry: table checksum, first cluster, and the 256-byte length.
		a.putInt(dir + 4, Checksum32(area, up, 256, false)).putInt(dir + 20, upCase).putLong(dir + 24, 256);
		Write(heap, area, 0, area.length / SECTOR);
		byte[] boot = new byte[12 * SECTOR];
		ByteBuffer b = Le(boot);
		b.put(0, new byte[] { (byte) 0xEB, 0x76, (byte) 0x90 }).put(3, "EXFAT   ".getBytes(StandardCharsets.US_ASCII));
		// VolumeLength, FatOffset, FatLength, ClusterHeapOffset, ClusterCount, root cluster and
		// serial, at the exFAT boot sector offsets.
		b.putLong(72, total).putInt(80, (int) fatOffset).putInt(84, (int) fatLength).putInt(88, (int) heap);
		b.putInt(92, (int) clusters).putInt(96, root).putInt(100, (int) (System.nanoTime() ^ System.currentTimeMillis()));
		// Revision 1.00, 512-byte sectors, the cluster shift, one FAT, drive select 0x80,
		// PercentInUse 0xFF (not known).
		b.putShort(104, (short) 0x100).put(108, (byte) 9).put(109, (byte) shift).put(110, (byte) 1);
		b.put(111, (byte) 0x80).put(112, (byte) 0xFF);
		// The main and eight extended boot sectors end with the 0xAA55 signature; sectors 9 and 10
		// stay zero.
		for (int s = 0; s < 9; s++)
			b.putShort(s * SECTOR + 510, (short) 0xAA55);
		// Sector 11 repeats the checksum of sectors 0 to 10 in each of its 128 words.
		int sum = Checksum32(boot, 0, 11 * SECTOR, true);
		for (int i = 11 * SECTOR; i < 12 * SECTOR; i += 4)
			b.putInt(i, sum);
		// Backup region first: Mount reads only sector 0, so the volume is seen only once both
		// regions are on disk.
		Write(12, boot, 0, 12);
		Write(0, boot, 0, 12);
	}

	/** Free bytes, or -1 when the drive holds no exFAT volume. */
	public synchronized long GetFreeSpaceExFat()
	{
		// Needs the bitmap, so Mount reads it.
		return Mount(true) ? FreeClusters() * __ClusterBytes : -1;
	}

	/** The file's size, or -1 when there is no such file (or no volume). */
	public synchronized long CheckFileOnTarget(String name)
	{
		Entry e = Mount(false) ? File(name) : null;
		return e == null ? -1 : e.Length;
	}

	/**
	 * A new file of size bytes on one contiguous run of clusters. A created file's data is valid up
	 * to 0 (it reads as zeros until SetValidDataLength); a preallocated one is valid over its whole
	 * size at once, whatever the clusters hold.
	 */
	public synchronized ExFatFileCreationResult CreateOrPreallocateFileOnTarget(String name, Long size, Boolean preallocate)
	{
		if (!Mount(true))
			return ExFatFileCreationResult.NotFormatted;
		// A null size creates an empty file.
		long length = size == null ? 0 : size;
		// 1 to 255 UTF-16 units, none a control character or one exFAT forbids in names.
		if (name == null || name.isEmpty() || name.length() > 255 || length < 0
				|| name.chars().anyMatch(c -> c < 0x20 || "\"*/:<>?\\|".indexOf(c) >= 0))
			throw new IllegalArgumentException("exFAT: bad file name or size: " + name + ", " + length);
		// Compared through the up-case table, and directories count too.
		if (Find(name) != null)
			return ExFatFileCreationResult.AlreadyExists;
		// Clusters rounded up; an empty file gets no cluster and first cluster 0.
		long n = (length + __ClusterBytes - 1) / __ClusterBytes, first = n == 0 ? 0 : FindRun(n);
		if (first < 0)
			return ExFatFileCreationResult.NoSpace;
		// Only the in-memory bitmap so far: an early return below writes nothing, and the next
		// Mount rereads it. Marking first keeps the directory cluster found next out of the file's
		// run.
		Mark(first, n);
		// One stream entry plus a name entry per 15 characters; a 20-character name gives count 3
		// and a set of 4 entries, 128 bytes.
		int count = 1 + (name.length() + 14) / 15, slot = FreeSlots(count + 1);
		// 0 means the directory has room; otherwise it is the cluster to grow it by.
		long grown = slot >= 0 ? 0 : FindRun(1);
		if (grown < 0)
			return ExFatFileCreationResult.NoSpace;
		if (n > 0)
			WriteChain(__BitmapChain, __Bitmap, (int) ((first - 2) / 8), (int) ((first + n - 3) / 8 + 1));
		if (grown > 0)
		{
			Mark(grown, 1);
			WriteChain(__BitmapChain, __Bitmap, (int) ((grown - 2) / 8), (int) ((grown - 2) / 8 + 1));
			// The new cluster is zeroed on disk and ended in the FAT before the old last cluster
			// points to it, so the chain never reaches an unwritten cluster.
			__DirChain = Arrays.copyOf(__DirChain, __DirChain.length + 1);
			__DirChain[__DirChain.length - 1] = grown;
			__Dir = Arrays.copyOf(__Dir, __Dir.length + __ClusterBytes);
			WriteChain(__DirChain, __Dir, __Dir.length - __ClusterBytes, __Dir.length);
			SetFat(grown, -1);
			SetFat(__DirChain[__DirChain.length - 2], grown);
			slot = FreeSlots(count + 1);
		}
		byte[] set = new byte[(count + 1) * ENTRY];
		ByteBuffer s = Le(set);
		LocalDateTime t = LocalDateTime.now(ZoneOffset.UTC);
		// exFAT timestamp: years from 1980, month, day, hour, minute, and seconds halved.
		int time = (t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16 | t.getHour() << 11
				| t.getMinute() << 5 | t.getSecond() / 2;
		// File entry: secondary count, archive attribute, then create, modify and access times.
		s.put(0, (byte) 0x85).put(1, (byte) count).putShort(4, (short) 0x20).putInt(8, time).putInt(12, time).putInt(16, time);
		// 10 ms units within two seconds, 0 to 199, for create and modify.
		s.put(20, (byte) (t.getSecond() % 2 * 100 + t.getNano() / 10000000)).put(21, set[20]);
		// UTC offset valid and zero for all three times.
		s.put(22, (byte) 0x80).put(23, (byte) 0x80).put(24, (byte) 0x80);
		// Stream entry: flags AllocationPossible and NoFatChain (only the first when there is no
		// cluster), name length, name hash.
		s.put(32, (byte) 0xC0).put(33, (byte) (n > 0 ? 3 : 1)).put(35, (byte) name.length()).putShort(36, NameHash(name));
		// ValidDataLength, first cluster, DataLength.
		s.putLong(40, Boolean.TRUE.equals(preallocate) ? length : 0).putInt(52, (int) first).putLong(56, length);
		for (int i = 0; i < name.length(); i++)
			s.put(ENTRY * (2 + i / 15), (byte) 0xC1).putChar(ENTRY * (2 + i / 15) + 2 + 2 * (i % 15), name.charAt(i));
		// Set last, over the whole set, since it covers every byte but its own.
		s.putShort(2, SetChecksum(set, 0, set.length));
		System.arraycopy(set, 0, __Dir, slot, set.length);
		// Only the sectors holding the set are written.
		WriteChain(__DirChain, __Dir, slot, slot + set.length);
		return ExFatFileCreationResult.Created;
	}

	/** Result Ok with the file's size, NotFound or NotFormatted (then Size is -1). */
	public synchronized ExFatFileNameSizeContainer OpenExistingFileOnTarget(String name)
	{
		ExFatFileNameSizeContainer result = new ExFatFileNameSizeContainer();
		boolean mounted = Mount(false);
		Entry e = mounted ? File(name) : null;
		result.Result = !mounted ? ExFatFileCreationResult.NotFormatted : e == null ? ExFatFileCreationResult.NotFound
				: ExFatFileCreationResult.Ok;
		result.Size = e == null ? -1 : e.Length;
		return result;
	}

	/** The files of the root directory with their sizes, and the free bytes; Result Ok or NotFormatted. */
	public synchronized ListFilesOnTargetContainer ListFilesOnTarget()
	{
		ListFilesOnTargetContainer result = new ListFilesOnTargetContainer();
		result.Result = ExFatFileCreationResult.NotFormatted;
		if (!Mount(true))
			return result;
		result.Result = ExFatFileCreationResult.Ok;
		result.FreeSpace = FreeClusters() * __ClusterBytes;
		for (Entry e : __Files)
			if ((e.Attributes & 0x10) == 0)
			{
				FileOnTargetContainer file = new FileOnTargetContainer();
				file.Name = e.Name;
				file.Size = e.Length;
				result.Files.add(file);
			}
		return result;
	}

	/** The disk sector where the file's contiguous data starts, or -1 (no such file, empty, or chained). */
	public synchronized long FileStartLba(String name)
	{
		Entry e = Mount(false) ? File(name) : null;
		return e != null && e.Contiguous && e.FirstCluster >= 2 ? Lba(e.FirstCluster) : -1;
	}

	/** The bytes of the file's data that are valid, or -1 when there is no such file. */
	public synchronized long ValidDataLength(String name)
	{
		Entry e = Mount(false) ? File(name) : null;
		// ValidDataLength sits 8 bytes into the stream entry.
		return e == null ? -1 : Le(__Dir).getLong(e.Offset + ENTRY + 8);
	}

	/** Marks the file's data valid up to length bytes (at most its size); false when it cannot. */
	public synchronized boolean SetValidDataLength(String name, long length)
	{
		Entry e = Mount(false) ? File(name) : null;
		if (e == null || length < 0 || length > e.Length)
			return false;
		int end = e.Offset + (e.Count + 1) * ENTRY;
		// The set checksum is redone, or the set would no longer match it.
		Le(__Dir).putLong(e.Offset + ENTRY + 8, length).putShort(e.Offset + 2, SetChecksum(__Dir, e.Offset, end - e.Offset));
		WriteChain(__DirChain, __Dir, e.Offset, end);
		return true;
	}

	/** Reads the volume's layout, root directory and up-case table (and bitmap); false if it is no exFAT. */
	private boolean Mount(boolean withBitmap)
	{
		// The cached FAT sector is dropped so this Mount reads it afresh.
		__FatLba = -1;
		byte[] boot = Read(0, 12);
		ByteBuffer b = Le(boot);
		// Accepted only with 512-byte sectors, a cluster shift up to 16, at least one FAT and a
		// matching first checksum word.
		if (!new String(boot, 3, 8, StandardCharsets.US_ASCII).equals("EXFAT   ") || b.getShort(510) != (short) 0xAA55
				|| boot[108] != 9 || boot[109] < 0 || boot[109] > 16 || boot[110] < 1
				|| b.getInt(11 * SECTOR) != Checksum32(boot, 0, 11 * SECTOR, true))
			return false;
		__Spc = 1 << boot[109];
		__ClusterBytes = __Spc * SECTOR;
		// VolumeFlags bit 0 picks the second FAT when set.
		int active = b.getShort(106) & 1;
		__FatStart = U32(b, 80) + active * U32(b, 84);
		__Heap = U32(b, 88);
		__ClusterCount = U32(b, 92);
		__DirChain = Chain(U32(b, 96), -1);
		__Dir = ReadChain(__DirChain);
		ByteBuffer d = Le(__Dir);
		__Files = new ArrayList<Entry>();
		int bitmap = -1, upCase = -1;
		for (int o = 0; o < __Dir.length; o += ENTRY)
		{
			int type = __Dir[o] & 0xFF;
			// Of two bitmaps, the one whose flag matches the active FAT.
			if (type == 0x81 && (__Dir[o + 1] & 1) == active)
				bitmap = o;
			else if (type == 0x82)
				upCase = o;
			else if (type == 0x85 && ParseSet(o, d) != null)
				o += __Files.get(__Files.size() - 1).Count * ENTRY;
		}
		if (bitmap < 0 || upCase < 0)
			return false;
		long upLength = d.getLong(upCase + 24);
		ByteBuffer table = Le(ReadChain(Chain(U32(d, upCase + 20), upLength)));
		__UpCase = new char[65536];
		for (int i = 0; i < __UpCase.length; i++)
			__UpCase[i] = (char) i;
		// Compressed table: 0xFFFF and a count skip that many characters, which stay mapped to
		// themselves.
		for (int i = 0, c = 0; i + 1 < upLength && c < __UpCase.length; i += 2)
			if (table.getChar(i) == 0xFFFF && i + 3 < upLength)
				c += table.getChar(i += 2);
			else
				__UpCase[c++] = table.getChar(i);
		if (withBitmap)
		{
			__BitmapChain = Chain(U32(d, bitmap + 20), d.getLong(bitmap + 24));
			__Bitmap = ReadChain(__BitmapChain);
		}
		return true;
	}

	private Entry ParseSet(int o, ByteBuffer d)
	{
		int count = __Dir[o + 1] & 0xFF, s = o + ENTRY, length = __Dir[s + 3] & 0xFF;
		// Needs a stream entry first, at least one name entry, room for the name in them, and the
		// whole set inside the directory read.
		if (count < 2 || o + (count + 1) * ENTRY > __Dir.length || (__Dir[s] & 0xFF) != 0xC0 || length > 15 * (count - 1))
			return null;
		char[] name = new char[length];
		for (int i = 0; i < length; i++)
		{
			int n = s + ENTRY * (1 + i / 15);
			if ((__Dir[n] & 0xFF) != 0xC1)
				return null;
			name[i] = d.getChar(n + 2 + 2 * (i % 15));
		}
		Entry e = new Entry();
		e.Name = new String(name);
		e.Offset = o;
		e.Count = count;
		// 0x10 marks a directory.
		e.Attributes = d.getShort(o + 4);
		// NoFatChain: the data is one run of clusters.
		e.Contiguous = (__Dir[s + 1] & 2) != 0;
		e.FirstCluster = U32(d, s + 20);
		e.Length = d.getLong(s + 24);
		__Files.add(e);
		return e;
	}

	private Entry Find(String name)
	{
		for (Entry e : __Files)
			if (Upper(e.Name).equals(Upper(name)))
				return e;
		return null;
	}

	private Entry File(String name)
	{
		Entry e = name == null ? null : Find(name);
		return e == null || (e.Attributes & 0x10) != 0 ? null : e;
	}

	private String Upper(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
			c[i] = __UpCase[c[i]];
		return new String(c);
	}

	private short NameHash(String name)
	{
		int sum = 0;
		for (char c : Upper(name).toCharArray())
			sum = Add16(Add16(sum, c & 0xFF), c >>> 8);
		return (short) sum;
	}

	private static short SetChecksum(byte[] d, int off, int length)
	{
		int sum = 0;
		for (int i = 0; i < length; i++)
			if (i != 2 && i != 3)
				sum = Add16(sum, d[off + i] & 0xFF);
		return (short) sum;
	}

	private static int Add16(int sum, int value)
	{
		// Rotate the 16-bit sum right by one, then add; sum 3 with value 1 gives 0x8002.
		return ((sum & 1) << 15 | sum >>> 1) + value & 0xFFFF;
	}

	/** The 32-bit checksum of the boot region (without VolumeFlags and PercentInUse) or of the up-case table. */
	private static int Checksum32(byte[] d, int off, int length, boolean boot)
	{
		int sum = 0;
		for (int i = 0; i < length; i++)
			if (!boot || i != 106 && i != 107 && i != 112)
				sum = Integer.rotateRight(sum, 1) + (d[off + i] & 0xFF);
		return sum;
	}

	private long FreeClusters()
	{
		long used = 0;
		for (int i = 0; i < (__ClusterCount + 7) / 8; i++)
			used += Integer.bitCount(__Bitmap[i] & 0xFF);
		return __ClusterCount - used;
	}

	/** The first cluster of n free clusters in a row, or -1. */
	private long FindRun(long n)
	{
		long start = 0, run = 0;
		for (long i = 0; i < __ClusterCount; i++)
			if ((i & 7) == 0 && __Bitmap[(int) (i >> 3)] == -1)
			{
				run = 0;
				i += 7;
			}
			else if ((__Bitmap[(int) (i >> 3)] & 1 << (i & 7)) != 0)
				run = 0;
			else
			{
				if (run++ == 0)
					start = i;
				if (run == n)
					return start + 2;
			}
		return -1;
	}

	private void Mark(long first, long n)
	{
		for (long c = first - 2; c < first - 2 + n; c++)
			__Bitmap[(int) (c >> 3)] |= 1 << (c & 7);
	}

	private int FreeSlots(int k)
	{
		for (int o = 0, run = 0; o < __Dir.length; o += ENTRY)
			if ((__Dir[o] & 0x80) != 0)
				run = 0;
			else if (++run == k)
				return o - (k - 1) * ENTRY;
		return -1;
	}

	/** The clusters of a FAT chain holding length bytes (all up to the end of the chain when -1). */
	private long[] Chain(long first, long length)
	{
		// With no length the count is bounded by ClusterCount, so a looping chain still ends.
		long n = length < 0 ? __ClusterCount : (length + __ClusterBytes - 1) / __ClusterBytes;
		long[] chain = new long[16];
		int k = 0;
		// Stops at the first FAT value that is not a heap cluster, as end-of-chain is not.
		for (long c = first; k < n && c >= 2 && c < __ClusterCount + 2; k++, c = Fat(c))
		{
			if (k == chain.length)
				chain = Arrays.copyOf(chain, k * 2);
			chain[k] = c;
		}
		return Arrays.copyOf(chain, k);
	}

	private long Fat(long c)
	{
		// Four bytes per entry: cluster 300 is at FAT sector 2, byte 176.
		long lba = __FatStart + c * 4 / SECTOR;
		if (lba != __FatLba)
		{
			__FatSector = Read(lba, 1);
			__FatLba = lba;
		}
		return U32(Le(__FatSector), (int) (c * 4 % SECTOR));
	}

	private void SetFat(long c, long value)
	{
		// Loads the sector into the cache; the whole sector is then written back.
		Fat(c);
		Le(__FatSector).putInt((int) (c * 4 % SECTOR), (int) value);
		// Only the FAT that Mount chose as active is changed.
		Write(__FatLba, __FatSector, 0, 1);
	}

	private long Lba(long cluster)
	{
		return __Heap + (cluster - 2) * __Spc;
	}

	private byte[] ReadChain(long[] chain)
	{
		byte[] data = new byte[chain.length * __ClusterBytes];
		for (int i = 0, j; i < chain.length; i = j)
		{
			// Adjacent clusters are read in one run.
			for (j = i + 1; j < chain.length && chain[j] == chain[j - 1] + 1; j++);
			Read(Lba(chain[i]), data, i * __ClusterBytes, (j - i) * __Spc);
		}
		return data;
	}

	/** Writes the sectors of a chain's data that hold bytes from..to-1. */
	private void WriteChain(long[] chain, byte[] data, int from, int to)
	{
		// Split at cluster ends, since chain clusters need not be adjacent. With 8 sectors a
		// cluster, bytes 3000..3099 are sectors 5 and 6 of the first cluster.
		for (int s = from / SECTOR, end = (to + SECTOR - 1) / SECTOR, n; s < end; s += n)
		{
			n = Math.min(__Spc - s % __Spc, end - s);
			Write(Lba(chain[s / __Spc]) + s % __Spc, data, s * SECTOR, n);
		}
	}

	private byte[] Read(long lba, int sectors)
	{
		byte[] data = new byte[sectors * SECTOR];
		Read(lba, data, 0, sectors);
		return data;
	}

	private void Read(long lba, byte[] data, int off, int sectors)
	{
		for (int done = 0, n; done < sectors; done += n)
		{
			n = Math.min(CHUNK, sectors - done);
			CopyBuffer buffer = null;
			try
			{
				buffer = __Disk.ReadSectors(lba + done, n, IOMode.DMA, TIMEOUT);
				if (buffer.DiskResult() != DiskResult.Ok)
					throw new IllegalStateException("exFAT: reading LBA " + (lba + done) + ": " + buffer.DiskResult());
				buffer.Buffer().get(0, data, off + done * SECTOR, n * SECTOR);
			}
			catch (ATADeviceException e)
			{
				throw new IllegalStateException("exFAT: reading LBA " + (lba + done), e);
			}
			finally
			{
				// Freed on every path; buffer is still null here when ReadSectors threw.
				CopyBufferManager.Instance().Free(buffer);
			}
		}
	}

	private void Write(long lba, byte[] data, int off, int sectors)
	{
		for (int done = 0, n; done < sectors; done += n)
		{
			n = Math.min(CHUNK, sectors - done);
			// WriteSectors takes data from index 0, so each chunk is copied out.
			DiskResultWithData r = __Disk.WriteSectors(Arrays.copyOfRange(data, off + done * SECTOR, off + (done + n) * SECTOR), lba + done, n);
			if (r == null || r.DiskResult() != DiskResult.Ok)
				throw new IllegalStateException("exFAT: writing LBA " + (lba + done) + ": " + (r == null ? null : r.DiskResult()));
		}
	}

	private static ByteBuffer Le(byte[] data)
	{
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static long U32(ByteBuffer b, int index)
	{
		return b.getInt(index) & 0xFFFFFFFFL;
	}
}
