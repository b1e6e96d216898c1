package ScriptEngine;

import java.io.Serializable;

/**
 * The text a script writes, sent to the client in S_GL. Lines are appended by the script's worker.
 */
public class ScriptLog implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String __Text;

	public ScriptLog(String text)
	{
		// A null text starts the log empty, so the first Append never yields the text "null".
		__Text = text == null ? "" : text;
	}

	/**
	 * Appends one line, ended by a line feed.
	 */
	public synchronized void Append(String line)
	{
		__Text = __Text + line + "\n";
	}

	public synchronized String Text()
	{
		return __Text;
	}
}
