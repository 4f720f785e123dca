/*
 * MatisseException subtype for extractor failures, built from a message, a cause, or both.
 */
package gaia.matisse.exception;

public class ExtractorException extends MatisseException {
    public ExtractorException(String msg) {
        super(msg);
    }

    public ExtractorException(Throwable cause) {
        super(cause);
    }

    public ExtractorException(String msg, Throwable cause) {
        super(msg,cause);
    }
}
