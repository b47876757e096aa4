/*
 * Turns a JSON array of links into a map keyed by each link's id, in array order.
 */
package app.core.menu.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the legacy form of the navigation group links: [{"id": .., "title": .., "url": ..}].
 */
public final class NavigationGroupParser {
    private NavigationGroupParser() {}

    public static Map<String, NavigationGroupLink> parse(JsonNode node) {
        Map<String, NavigationGroupLink> links = new LinkedHashMap<String, NavigationGroupLink>();
        // A repeated id keeps the later link in the earlier one's position, since LinkedHashMap
        // keeps the order of first insertion.
        for (JsonNode link : node) {
            links.put(link.path("id").asText(), new NavigationGroupLink(link.path("title").asText(), link.path("url").asText()));
        }
        return links;
    }
}
