/*
 * Runs on its own thread: fetches "userconfig" and passes the unread count and the messaging
 * module id to Site as text, each only when present and non-null.
 */
package app.core.tasks;

import com.fasterxml.jackson.databind.JsonNode;

import app.site.Site;

/**
 * Fetches the user's configuration: the unread message count and the messaging module.
 */
public class UserConfigTask extends Thread {

    public UserConfigTask() {
        super("UserConfigTask");
    }

    @Override
    public void run() {
        JsonNode result = ApiRequest.get("userconfig");
        if (result == null) {
            return;
        }
        if (result.hasNonNull("unreadMessageCount")) {
            // The count is passed on as text, e.g. 3 becomes "3".
            Site.setUnreadMessageCount(result.get("unreadMessageCount").asText());
        }
        if (result.hasNonNull("messagingModuleId")) {
            Site.setMessagingModuleId(result.get("messagingModuleId").asText());
        }
    }
}
