/*
 * An immutable title and url pair, used both for menu items and for navigation group links.
 */
package app.core.menu.model;

/**
 * A titled link of the site's navigation.
 */
public class NavigationGroupLink {
    public final String title;
    public final String url;

    public NavigationGroupLink(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
