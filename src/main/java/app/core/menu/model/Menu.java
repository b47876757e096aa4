/*
 * Builds a MenuData from the server's menu JSON, with one NavigationGroupLink per item.
 */
package app.core.menu.model;

import com.fasterxml.jackson.databind.JsonNode;

public class Menu extends MenuData {

    /**
     * Reads {"items": [{"title": .., "url": ..}]}; null when there is no items array.
     */
    public static Menu parse(JsonNode node) {
        JsonNode items = node == null ? null : node.get("items");
        if (items == null || !items.isArray()) {
            return null;
        }
        Menu menu = new Menu();
        for (JsonNode item : items) {
            // path returns a missing node for an absent key, so a missing title or url becomes an
            // empty string rather than null.
            menu.items.add(new NavigationGroupLink(item.path("title").asText(), item.path("url").asText()));
        }
        return menu;
    }
}
