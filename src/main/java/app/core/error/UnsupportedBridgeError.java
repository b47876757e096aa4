/*
 * A BridgeError subtype with the same fields and JSON form.
 */
package app.core.error;

public class UnsupportedBridgeError extends BridgeError {

    public UnsupportedBridgeError(int code, String title, String detail) {
        super(code, title, detail);
    }
}
