/*
 * Tracks a named script method's progress as a percentage that can only rise within 0 to 100. Two
 * instances count as equal when their names match.
 */
package ScriptEngine;

public final class ScriptMethod
{
	private final String __Name;
	
	private int __Progress;
	
	
	public ScriptMethod(String name)
	{
		if (name == null || name.isEmpty())
		{
			throw new IllegalArgumentException("name");
		}
		
		__Name = name;
		__Progress = 0;
	}

	
	public void UpdateProgress(int value)
	{
		if (value < 0 || value > 100)
		{
			throw new IllegalArgumentException("value < 0 || value > 100");
		}
		
		// Lower values are ignored, so 40 followed by 30 stays at 40.
		if (value < __Progress)
		{
			return;
		}
		
		__Progress = value;
	}
	

	public int Progress()
	{
		return __Progress;
	}
	
	
	public String Name()
	{
		return __Name;
	}
	
	
	@Override
	public int hashCode()
	{
		// Uses only the name, in line with equals.
		return __Name.hashCode() * 33;
	}

	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ScriptMethod))
		{
			return false;
		}
		
		// Methods are equal when their names are.
		return ((ScriptMethod) obj).__Name.equals(__Name);
	}
	
}
