/*
 * Checked index-range error with a message and optional cause; within this package its simple name
 * shadows the java.lang class.
 */
package gaia.matisse.exception;

/**
 *  Checked exception similar to java.lang.IndexOutOfBoundsException.
 *
 */
public class IndexOutOfBoundsException extends Exception {
    public IndexOutOfBoundsException(String msg) {
        super(msg);
    }

    public IndexOutOfBoundsException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
