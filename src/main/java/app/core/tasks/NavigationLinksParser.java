/*
 * Runs on its own thread and fetches "siteconfig", then applies whichever parts are present. The
 * theme is loaded, set on Site, saved and applied to the toolbar. The group links object is
 * parsed, set and saved, and the home navigation flag is passed on as text. A part that is missing
 * or of the wrong type leaves Site's current value.
 */
package app.core.tasks;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.menu.model.NavigationGroupLink;
import app.site.Site;
import app.site.SiteTheme;

/**
 * Fetches the site config (theme, navigation group links, home navigation flag) and hands it to
 * Site.
 */
public class NavigationLinksParser extends Thread {

    public NavigationLinksParser() {
        super("NavigationLinksParser");
    }

    /**
     * Reads the modern form {"<id>": {"title": .., "url": ..}}, keeping the server's order.
     */
    public static Map<String, NavigationGroupLink> parseGroupLinks(JsonNode node) {
        Map<String, NavigationGroupLink> links = new LinkedHashMap<String, NavigationGroupLink>();
        // Unlike NavigationGroupParser, the ids are the object's field names, e.g. {"a": {"title":
        // "A", "url": "/a"}} gives the key "a".
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode link = field.getValue();
            links.put(field.getKey(), new NavigationGroupLink(link.path("title").asText(), link.path("url").asText()));
        }
        return links;
    }

    @Override
    public void run() {
        JsonNode result = ApiRequest.get("siteconfig");
        if (result == null) {
            return;
        }
        JsonNode theme = result.get("theme");
        if (theme != null && theme.isObject()) {
            SiteTheme siteTheme = new SiteTheme();
            siteTheme.load(theme);
            Site.setSiteTheme(siteTheme);
            Site.saveSiteTheme(theme);
            // apply posts its work to the current activity's UI thread, since this code runs off
            // it.
            siteTheme.apply();
        }
        JsonNode links = result.get("navigationGroupLinks");
        if (links != null && links.isObject()) {
            Site.setNavigationGroupLinks(parseGroupLinks(links));
            Site.saveNavigationGroupLinks(links);
        }
        if (result.hasNonNull("homeHasNavigation")) {
            // The flag is kept as text, and ModuleActivity compares it with "true".
            Site.setSiteHasHomeNavigation(result.get("homeHasNavigation").asText());
        }
    }
}
