/*
 * Runs on its own thread: fetches "menu/<type>" through ApiRequest and parses it with Menu.parse.
 * It then saves the raw response in the site preferences under the hash and passes the menu to
 * Site. Any type other than "navigation" is treated as the user menu.
 */
package app.core.tasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.core.menu.model.Menu;
import app.site.Site;

/**
 * Fetches the "navigation" or "user" menu, stores it under the menu's current hash and hands it
 * to Site.
 */
public class MenuFetchTask extends Thread {
    private final String type;

    public MenuFetchTask(String type) {
        super("MenuFetchTask-" + type);
        this.type = type;
    }

    @Override
    public void run() {
        boolean navigation = "navigation".equals(type);
        // The hash the menu is stored under is taken before the fetch, so the menu is never older
        // than its key; a newer hash seen during the fetch starts a fetch of its own.
        String hash = navigation ? Site.navigationMenuHash : Site.userMenuHash;
        JsonNode result = ApiRequest.get("menu/" + type);
        Menu menu = Menu.parse(result);
        if (menu == null) {
            return;
        }
        // With no hash known, the menu is still shown but not saved.
        if (hash != null) {
            ObjectNode saved = new ObjectMapper().createObjectNode();
            // The saved form is {"<hash>": <response>}, so a stored menu can be matched to the
            // hash it was fetched under.
            saved.set(hash, result);
            Site.putPreference(navigation ? "NavigationMenu" : "UserMenu", saved.toString());
        }
        if (navigation) {
            Site.setNavigationMenu(menu);
        } else {
            Site.setUserMenu(menu);
        }
    }
}
