/*
 * Serialize walks the packet and calls Write for each value. Write recurses through arrays, maps
 * and object fields, appending to an Output that grows as needed. Deserialize mirrors this: Read
 * dispatches on each tag and ReadObject fills a new instance field by field. Two concurrent
 * caches, class name to Class and Class to fields, are shared by every call on one formatter and
 * emptied by Reinitialize.
 */
package Communication;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes a DataPacket as bytes and reads it back. Little-endian. A packet is its command name (int length,
 * UTF-8), controller, channel and device index (a byte each), the exception flag (a byte), the parameter count
 * (int) and the parameters. A value is a tag byte and its content: null; a boxed primitive; a String; byte[] as
 * raw bytes; any other array as its element class name and its elements; a Map as its count and pairs; an enum
 * as its class name and constant name; any other object as its class name and its fields (count, then name and
 * value each). Class names go through CommunicationClassMapping both ways.
 */
public class BinaryDataFormatter
{
	/**
	 * These values are part of the byte format, so Write and Read must use the same ones.
	 */
	private static final byte NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, INT = 4, LONG = 5, FLOAT = 6, DOUBLE = 7,
			CHAR = 8, STRING = 9, BYTES = 10, ARRAY = 11, MAP = 12, ENUM = 13, OBJECT = 14;

	/**
	 * Array component names that Class.forName cannot load: an int[] writes its component as
	 * "int", which ClassOf resolves through this table.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", boolean.class, "byte", byte.class,
			"short", short.class, "int", int.class, "long", long.class, "float", float.class, "double", double.class,
			"char", char.class);

	private final ConcurrentHashMap<String, Class<?>> __Classes = new ConcurrentHashMap<String, Class<?>>();
	private final ConcurrentHashMap<Class<?>, Field[]> __Fields = new ConcurrentHashMap<Class<?>, Field[]>();

	public byte[] Serialize(DataPacket packet)
	{
		Output out = new Output();
		out.String(packet.__CommandName);
		// Room(4) reserves space once for the four one-byte header fields put in one chain.
		out.Room(4).put(packet.__ControllerIndex).put(packet.__ChannelIndex).put(packet.__DeviceIndex)
				.put((byte) (packet.__IsException ? 1 : 0));
		out.Room(4).putInt(packet.__Parameters.length);
		for (Object value : packet.__Parameters)
			Write(out, value);
		return out.ToArray();
	}

	public String DeserializeCommandName(byte[] data)
	{
		// Reads only the leading name, so the command can be known without resolving any class
		// named in the parameters.
		return ReadString(Input(data));
	}

	/**
	 * @throws ClassNotFoundException when the data names a class this side does not have
	 */
	public DataPacket Deserialize(byte[] data) throws ClassNotFoundException
	{
		ByteBuffer in = Input(data);
		try
		{
			String name = ReadString(in);
			// Read in the order Serialize writes them: controller, channel, device, then the
			// exception flag.
			byte ctrl = in.get(), chan = in.get(), dev = in.get();
			boolean isException = in.get() != 0;
			// A negative count from bad data raises NegativeArraySizeException, which the catch
			// below turns into IllegalArgumentException.
			Object[] parameters = new Object[in.getInt()];
			for (int i = 0; i < parameters.length; i++)
				parameters[i] = Read(in);
			return new DataPacket(name, ctrl, chan, dev, isException, parameters);
		}
		catch (java.nio.BufferUnderflowException | NegativeArraySizeException e)
		{
			// Only underflow and negative sizes are rewrapped; ClassNotFoundException and the
			// reflection errors propagate as thrown.
			throw new IllegalArgumentException("Truncated or malformed packet", e);
		}
	}

	/**
	 * Drops the classes and fields found so far, so that the next packets look them up again
	 * (after a change of the class mapping).
	 */
	public void Reinitialize()
	{
		__Classes.clear();
		__Fields.clear();
	}

	private void Write(Output out, Object value)
	{
		// Any Collection is written as an array of its elements. toArray gives Object[], so a List
		// is read back as Object[], not as a List.
		if (value instanceof Collection)
			value = ((Collection<?>) value).toArray();

		// The order of checks matters: byte[] comes before the generic array case so it gets the
		// compact BYTES form, and the Map and Enum cases come before the field-by-field fallback.
		if (value == null)
			out.Room(1).put(NULL);
		else if (value instanceof Boolean)
			out.Room(2).put(BOOLEAN).put((byte) ((Boolean) value ? 1 : 0));
		else if (value instanceof Byte)
			out.Room(2).put(BYTE).put((Byte) value);
		else if (value instanceof Short)
			out.Room(3).put(SHORT).putShort((Short) value);
		else if (value instanceof Integer)
			out.Room(5).put(INT).putInt((Integer) value);
		else if (value instanceof Long)
			out.Room(9).put(LONG).putLong((Long) value);
		else if (value instanceof Float)
			out.Room(5).put(FLOAT).putFloat((Float) value);
		else if (value instanceof Double)
			out.Room(9).put(DOUBLE).putDouble((Double) value);
		else if (value instanceof Character)
			out.Room(3).put(CHAR).putChar((Character) value);
		else if (value instanceof String)
		{
			out.Room(1).put(STRING);
			out.String((String) value);
		}
		else if (value instanceof byte[])
		{
			byte[] bytes = (byte[]) value;
			// Tag, 4-byte length, then raw bytes: 5 + length in all, so 3 bytes take 8.
			out.Room(5 + bytes.length).put(BYTES).putInt(bytes.length).put(bytes);
		}
		else if (value.getClass().isArray())
		{
			out.Room(1).put(ARRAY);
			// Writes the element class name, not the array's. Each element then carries its own
			// tag: an int[] of 2 writes two INT values of 5 bytes each.
			out.String(CommunicationClassMapping.ClientName(value.getClass().getComponentType().getName()));
			int length = Array.getLength(value);
			out.Room(4).putInt(length);
			for (int i = 0; i < length; i++)
				Write(out, Array.get(value, i));
		}
		else if (value instanceof Map)
		{
			Map<?, ?> map = (Map<?, ?>) value;
			// Pairs follow the map's iteration order. Read rebuilds them into a HashMap, so
			// neither the map's type nor its order is kept.
			out.Room(5).put(MAP).putInt(map.size());
			for (Map.Entry<?, ?> entry : map.entrySet())
			{
				Write(out, entry.getKey());
				Write(out, entry.getValue());
			}
		}
		else if (value instanceof Enum)
		{
			out.Room(1).put(ENUM);
			// getDeclaringClass rather than getClass, so a constant with a body, whose class is an
			// anonymous subclass, still names its enum type.
			out.String(CommunicationClassMapping.ClientName(((Enum<?>) value).getDeclaringClass().getName()));
			out.String(((Enum<?>) value).name());
		}
		else
		{
			// Includes private and inherited fields; static, transient and synthetic fields are
			// never written.
			Field[] fields = Fields(value.getClass());
			out.Room(1).put(OBJECT);
			out.String(CommunicationClassMapping.ClientName(value.getClass().getName()));
			out.Room(4).putInt(fields.length);
			try
			{
				for (Field field : fields)
				{
					out.String(field.getName());
					// Each field's value is written recursively with its own tag, so a nested
					// object carries its whole content.
					Write(out, field.get(value));
				}
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalArgumentException("Cannot write " + value.getClass().getName(), e);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object Read(ByteBuffer in) throws ClassNotFoundException
	{
		// Each case reads exactly the layout Write produces for that tag; an unknown tag stops
		// decoding.
		byte tag = in.get();
		switch (tag)
		{
			case NULL:
				return null;
			case BOOLEAN:
				// Any nonzero byte reads as true.
				return in.get() != 0;
			case BYTE:
				return in.get();
			case SHORT:
				return in.getShort();
			case INT:
				return in.getInt();
			case LONG:
				return in.getLong();
			case FLOAT:
				return in.getFloat();
			case DOUBLE:
				return in.getDouble();
			case CHAR:
				return in.getChar();
			case STRING:
				return ReadString(in);
			case BYTES:
				// Length comes first. A length longer than the remaining data makes get throw
				// BufferUnderflowException.
				byte[] bytes = new byte[in.getInt()];
				in.get(bytes);
				return bytes;
			case ARRAY:
				Class<?> component = ClassOf(ReadString(in));
				// Builds a typed array: component int gives int[], and Array.set unboxes each
				// Integer that is read. An element of the wrong type throws
				// IllegalArgumentException.
				Object array = Array.newInstance(component, in.getInt());
				for (int i = 0; i < Array.getLength(array); i++)
					Array.set(array, i, Read(in));
				return array;
			case MAP:
				int count = in.getInt();
				Map<Object, Object> map = new HashMap<Object, Object>();
				for (int i = 0; i < count; i++)
					map.put(Read(in), Read(in));
				return map;
			case ENUM:
				Class enumClass = ClassOf(ReadString(in));
				// The class name comes first, then the constant name, as Write puts them.
				return Enum.valueOf(enumClass, ReadString(in));
			case OBJECT:
				return ReadObject(in, ClassOf(ReadString(in)));
			default:
				throw new IllegalArgumentException("Unknown value tag " + tag);
		}
	}

	private Object ReadObject(ByteBuffer in, Class<?> type) throws ClassNotFoundException
	{
		// Made without a constructor, so fields absent from the data keep 0, false or null rather
		// than initializer values.
		Object result = NewInstance(type);
		int count = in.getInt();
		for (int i = 0; i < count; i++)
		{
			String name = ReadString(in);
			Object value = Read(in);
			// Matched by name, so field order may differ between the two sides. A name with no
			// matching field has its value read and dropped.
			for (Field field : Fields(type))
			{
				if (field.getName().equals(name))
				{
					try
					{
						field.set(result, value);
					}
					catch (IllegalAccessException | IllegalArgumentException e)
					{
						throw new IllegalArgumentException("Cannot set " + type.getName() + "." + name, e);
					}
					break;
				}
			}
		}
		return result;
	}

	private Class<?> ClassOf(String clientName) throws ClassNotFoundException
	{
		// Cached by client name, so the mapping and class loading run once per name until
		// Reinitialize.
		Class<?> type = __Classes.get(clientName);
		if (type == null)
		{
			String name = CommunicationClassMapping.ServerName(clientName);
			// A failed load throws ClassNotFoundException and caches nothing.
			type = PRIMITIVES.containsKey(name) ? PRIMITIVES.get(name) : Class.forName(name);
			__Classes.put(clientName, type);
		}
		return type;
	}

	/**
	 * The instance fields of the class and its superclasses, superclass first.
	 */
	private Field[] Fields(Class<?> type)
	{
		Field[] fields = __Fields.get(type);
		if (fields == null)
		{
			List<Field> list = new ArrayList<Field>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
			{
				// at restarts at 0 for each class, so each superclass's fields go ahead of those
				// already listed, with declared order kept within a class. For B extends A, A's
				// fields come first, then B's.
				int at = 0;
				for (Field field : c.getDeclaredFields())
				{
					// Static and transient fields are skipped, as are synthetic ones such as an
					// inner class's reference to its outer instance.
					if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic())
					{
						// Needed so private fields can be read in Write and set in ReadObject.
						field.setAccessible(true);
						list.add(at++, field);
					}
				}
			}
			fields = list.toArray(new Field[0]);
			__Fields.put(type, fields);
		}
		return fields;
	}

	/**
	 * Looked up once, on first use, under the class lock that NewInstance holds.
	 */
	private static Object __Unsafe;
	private static Method __AllocateInstance;

	/**
	 * An instance made without running a constructor, as the fields come from the data.
	 */
	private static synchronized Object NewInstance(Class<?> type)
	{
		try
		{
			if (__AllocateInstance == null)
			{
				Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
				Field field = unsafeClass.getDeclaredField("theUnsafe");
				field.setAccessible(true);
				__Unsafe = field.get(null);
				__AllocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
			}
			// allocateInstance returns a zeroed object; no constructor or field initializer runs.
			return __AllocateInstance.invoke(__Unsafe, type);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Cannot create " + type.getName(), e);
		}
	}

	private static ByteBuffer Input(byte[] data)
	{
		// Little-endian, matching Output.
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String ReadString(ByteBuffer in)
	{
		// Int length prefix, then that many UTF-8 bytes, as Output.String writes them.
		byte[] bytes = new byte[in.getInt()];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A growing little-endian buffer.
	 */
	private static final class Output
	{
		/**
		 * Starts at 256 bytes and is replaced by a larger buffer whenever Room finds too little
		 * space.
		 */
		private ByteBuffer __Buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

		ByteBuffer Room(int bytes)
		{
			if (__Buffer.remaining() < bytes)
			{
				// Grows to double the capacity, or to exactly what is needed if more: capacity 256
				// at position 250 with Room(1000) gives max(512, 1250) = 1250.
				ByteBuffer bigger = ByteBuffer.allocate(Math.max(__Buffer.capacity() * 2, __Buffer.position() + bytes))
						.order(ByteOrder.LITTLE_ENDIAN);
				// flip limits the copy to the bytes already written and leaves the new buffer
				// positioned just after them.
				__Buffer.flip();
				__Buffer = bigger.put(__Buffer);
			}
			return __Buffer;
		}

		void String(String value)
		{
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			// The length counts bytes, not characters: "é" takes 2.
			Room(4 + bytes.length).putInt(bytes.length).put(bytes);
		}

		byte[] ToArray()
		{
			// Copies up to the position only; the rest of the backing array is unused room.
			return java.util.Arrays.copyOf(__Buffer.array(), __Buffer.position());
		}
	}
}
