/*
 * Turns a caught exception into a bridge error with code 0.
 */
package app.core.error;

/**
 * An exception caught while answering the page.
 */
public class ExceptionError extends BridgeError {

    public ExceptionError(int code, String title, String detail) {
        super(code, title, detail);
    }

    public static ExceptionError of(Exception e) {
        // E.g. an IOException gives the title "IOException" and its message as the detail.
        return new ExceptionError(0, e.getClass().getSimpleName(), e.getMessage());
    }
}
