/*
 * Checked exception whose message says B's column count should equal nLig, not nCol.
 */
package gaia.matisse.exception;

public class MatrixProductException extends Exception
{

    public MatrixProductException ( int nLig, int nCol )
    {
        super ( "B matrix nCol should be equals to " + nLig + " instead of " + nCol );
    }
}
