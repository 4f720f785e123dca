package gaia.matisse.exception;

/**
 * Exception occurred when a wavelength is out of the wavelength domain's chemical grid
 *
 */
public class OutOfWavelengthDomainException extends Exception
{
    /**
     * Checked and outside the MatisseException hierarchy; it takes a message only.
     */
    public OutOfWavelengthDomainException(String msg)
    {
        super(msg);
    }
}
