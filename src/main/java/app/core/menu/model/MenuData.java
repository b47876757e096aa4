/*
 * Holds a menu's links: the list reference is final, and Menu.parse adds to its contents.
 */
package app.core.menu.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a menu, in the order the server gives them.
 */
public class MenuData {
    public final List<NavigationGroupLink> items = new ArrayList<NavigationGroupLink>();
}
