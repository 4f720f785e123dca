/*
 * Checked exception, separate from MatisseException, carrying a message and optionally an
 * underlying cause.
 */
package gaia.matisse.exception;

public class OutOfGridException extends Exception {
    public OutOfGridException(String msg) {
        super(msg);
    }

    public OutOfGridException(String msg, Throwable cause) {
        super(msg, cause);
    }    
}
