/*
 * Resolves text by key, first from strings the client added at runtime and then from the English
 * "ScriptEngine.StringConstants" bundle loaded once at class initialisation. Add fills the
 * override map, and Get reads it before the bundle.
 */
package ScriptEngine;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds and returns resource file strings
 */
public class ScriptEngineStrings
{
	private static final String STRING_CONSTANTS_FILE_NAME = "ScriptEngine.StringConstants";

	private static final ResourceBundle __ResourceBundle;

	/**
	 * Concurrent map, so Add and Get may run on different threads.
	 */
	private static final ConcurrentHashMap<String, String> __LoadedStrings = new ConcurrentHashMap<String, String>();
	
	
	static
	{
		__ResourceBundle = ResourceBundle.getBundle(STRING_CONSTANTS_FILE_NAME, Locale.ENGLISH);
		
		if (__ResourceBundle == null)
		{
			throw new UnsupportedOperationException("Resource file '"+STRING_CONSTANTS_FILE_NAME
					+"' was not loaded for current locale");
		}
	}
	
	public static String Get(String key)
	{
		if (key == null || key.length() == 0)
		{
			throw new IllegalArgumentException("key");
		}
		
		// A key in neither source makes getString throw MissingResourceException.
		String loaded = __LoadedStrings.get(key);
		if (loaded != null)
		{
			return loaded;
		}
		
		return __ResourceBundle.getString(key);
	}
	
	/**
	 * Strings the client loads; they take precedence over the bundle's
	 */
	public static void Add(String[] keys, String[] values)
	{
		// Lengths are checked before any put, so mismatched arrays add nothing.
		if (keys == null || values == null || keys.length != values.length)
		{
			throw new IllegalArgumentException("keys, values");
		}
		
		for (int i = 0; i < keys.length; i++)
		{
			// A repeated key keeps the value given last.
			__LoadedStrings.put(keys[i], values[i]);
		}
	}
}
