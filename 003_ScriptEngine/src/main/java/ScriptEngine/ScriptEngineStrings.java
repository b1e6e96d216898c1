package ScriptEngine;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds and returns resource file strings
 */
public class ScriptEngineStrings
{
	private static final String STRING_CONSTANTS_FILE_NAME = "ScriptEngine.StringConstants";

	private static final ResourceBundle __ResourceBundle;
	
	
	static
	{
		// The bundle is always loaded with the English locale, not the default locale. A missing
		// bundle makes getBundle throw MissingResourceException and fail class initialisation.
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
		
		// Throws MissingResourceException when the key is absent from the bundle.
		return __ResourceBundle.getString(key);
	}
}
