/*
 * Extends pf4j's default manager so that, once Spring has built the bean, it loads and then starts
 * every plugin in its roots, and can map a plugin id back to its file.
 */
package cn.com.velravia.common.plugin;

import java.nio.file.Path;

import jakarta.annotation.PostConstruct;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginRuntimeException;

public class SpringPluginManager extends DefaultPluginManager {

    public SpringPluginManager(Path... pluginsRoots) {
        super(pluginsRoots);
    }

    @PostConstruct
    public void init() {
        loadPlugins();
        startPlugins();
    }

    /** The path in the plug-in folder whose descriptor holds this id, or null. */
    public Path findPluginPath(String pluginId) {
        for (Path path : pluginRepository.getPluginPaths()) {
            try {
                // Each repository path is parsed for a descriptor and the first whose id matches
                // is returned; pluginId must not be null, or equals throws.
                if (pluginId.equals(getPluginDescriptorFinder().find(path).getPluginId())) {
                    return path;
                }
            } catch (PluginRuntimeException e) {
                // not a plug-in: look at the next path
            }
        }
        return null;
    }
}
