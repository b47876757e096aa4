/*
 * Runs on its own thread and calls the given API name (ModuleActivity passes "register"). It hands
 * every hash present in the answer to its Site setter in a fixed order: deploy, state, site
 * config, navigation menu, then user menu. An absent or null hash leaves Site untouched, and a
 * failed request changes nothing.
 */
package app.core.tasks;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

import app.site.Site;

/**
 * Registers with the site's server and hands each hash it reports to Site, which starts the
 * fetches for what has changed.
 */
public class RegisterTask extends Thread {
    private final String apiName;

    public RegisterTask(Context context, String apiName) {
        super("RegisterTask");
        this.apiName = apiName;
    }

    @Override
    public void run() {
        // This call blocks on the network, which is why the task runs on its own thread and not on
        // the caller's.
        JsonNode result = ApiRequest.get(apiName);
        if (result == null) {
            return;
        }
        if (result.hasNonNull("deployHash")) {
            Site.setDeployHash(result.get("deployHash").asText());
        }
        if (result.hasNonNull("stateHash")) {
            Site.setStateHash(result.get("stateHash").asText());
        }
        if (result.hasNonNull("siteConfigApiHash")) {
            Site.setSiteConfigApiHash(result.get("siteConfigApiHash").asText());
        }
        if (result.hasNonNull("navigationMenuHash")) {
            Site.setNavigationMenuHash(result.get("navigationMenuHash").asText());
        }
        if (result.hasNonNull("userMenuHash")) {
            Site.setUserMenuHash(result.get("userMenuHash").asText());
        }
    }
}
