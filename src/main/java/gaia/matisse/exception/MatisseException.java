/*
 * Checked base for the extractor and dimension errors, holding a message, a cause, or both.
 */
package gaia.matisse.exception;

public class MatisseException extends Exception
{
	public MatisseException(String msg)
	{
		super(msg);
	}
	public MatisseException(Throwable e)
	{
		super(e);
	}
	public MatisseException(String msg, Throwable e) {
		super(msg, e);
	}	
}
