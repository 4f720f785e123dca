/*
 * Checked MatisseException whose message states an expected and an actual dimension.
 */
package gaia.matisse.exception;

public class DimensionException extends MatisseException
{

    public DimensionException ( int expected, int actual )
    {
        super ( "Dimension error, expected " + expected + ", got " + actual );
    }
}
