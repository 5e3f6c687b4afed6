package net.belralia.shared;

/**
 * An error of the client, identified by one of the ErrorCodes values.
 */
public class BiNuException extends Exception
{
	private int code;

	public BiNuException(int aCode)
	{
		super("Error " + aCode);
		code = aCode;
	}

	public BiNuException(int aCode, String aMessage)
	{
		super(aMessage);
		code = aCode;
	}

	public int getCode()
	{
		return code;
	}
}
