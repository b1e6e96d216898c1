/*
 * Holds a success flag with an optional text value, empty at first, and a number value, zero at
 * first. The setters return this, so calls can be chained.
 */
package Common;

/**
 * Outcome of an operation with an optional text or number value.
 */
public class Result
{
	/**
	 * A shared instance: setting a value on it changes it for every user.
	 */
	public static final Result Error = new Result(false);

	private final boolean __Success;
	private String __TextResult = "";
	private long __NumberResult;

	public Result(boolean success)
	{
		__Success = success;
	}

	public boolean IsSuccess()
	{
		return __Success;
	}

	public String TextResult()
	{
		return __TextResult;
	}

	public Result SetTextResult(String value)
	{
		__TextResult = value;
		return this;
	}

	public long NumberResult()
	{
		return __NumberResult;
	}

	public Result SetNumberResult(long value)
	{
		__NumberResult = value;
		return this;
	}
}
