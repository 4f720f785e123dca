/*
 * Checked exception carrying only a message; it does not extend MatisseException.
 */
package gaia.matisse.exception;

public class InversionException extends Exception
{
    public InversionException (String msg)
    {
        super (msg);
    }
}
