/*
 * Holds an error's code, title and detail, and turns them into the JSON object that
 * ModuleActivity.sendBridgeResponse passes to the page as the third argument of handleResponse.
 * The subclasses only add constructors or factories.
 */
package app.core.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answered to the page in place of data.
 */
public class BridgeError {
    public final int code;
    public final String title;
    /**
     * Only readable through getDetail, and sent to the page under the key "message".
     */
    private final String detail;

    public BridgeError(int code, String title, String detail) {
        this.code = code;
        this.title = title;
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The page's form: {"code": .., "title": .., "message": ..}; a null title or message is left
     * out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("title", title);
            json.put("message", detail);
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }
}
