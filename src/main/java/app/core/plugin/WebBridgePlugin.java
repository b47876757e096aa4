/*
 * Describes a plugin by name and version plus the class to start; PluginRegistry.find matches
 * requests against the name and version.
 */
package app.core.plugin;

/**
 * An activity that the page can start through "webbridge://plugin/<name>", registered by the
 * app's integrator with PluginRegistry.
 */
public class WebBridgePlugin {
    public final String name;
    public final String version;
    public final Class<?> pluginClass;

    public WebBridgePlugin(String name, String version, Class<?> pluginClass) {
        this.name = name;
        this.version = version;
        this.pluginClass = pluginClass;
    }
}
