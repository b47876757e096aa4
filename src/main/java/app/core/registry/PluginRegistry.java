/*
 * Keeps the registered plugins in one static list shared by all callers. register and find both
 * synchronize on the class, so they can be called from any thread.
 */
package app.core.registry;

import java.util.ArrayList;
import java.util.List;

import app.core.plugin.WebBridgePlugin;

public final class PluginRegistry {
    private static final List<WebBridgePlugin> plugins = new ArrayList<WebBridgePlugin>();

    private PluginRegistry() {}

    public static synchronized void register(WebBridgePlugin plugin) {
        plugins.add(plugin);
    }

    /**
     * The plugin with exactly this name and version, else null.
     */
    public static synchronized WebBridgePlugin find(String name, String version) {
        for (WebBridgePlugin plugin : plugins) {
            // The earliest registered match wins, so a later duplicate is never returned.
            if (plugin.name.equals(name) && plugin.version.equals(version)) {
                return plugin;
            }
        }
        return null;
    }
}
