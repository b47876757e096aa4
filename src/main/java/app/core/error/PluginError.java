/*
 * A BridgeError subtype that adds nothing but its own type.
 */
package app.core.error;

public class PluginError extends BridgeError {

    public PluginError(int code, String title, String detail) {
        super(code, title, detail);
    }
}
