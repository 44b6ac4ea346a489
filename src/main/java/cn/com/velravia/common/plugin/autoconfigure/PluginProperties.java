/*
 * Holds the plugin settings bound from properties under the golden.plugin prefix, with Lombok
 * generating the accessors; the auto-configuration reads mode and path, and the controller reads
 * path.
 */
package cn.com.velravia.common.plugin.autoconfigure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.pf4j.PluginLoader;
import org.pf4j.RuntimeMode;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = PluginProperties.PLUGIN_PREFIX)
@Data
public class PluginProperties {

    public static final String PLUGIN_PREFIX = "golden.plugin";

    /**
     * The auto-configuration compares this as text with the comma-joined active profiles to choose
     * PF4J's runtime mode, so it has to match a profile name, not a mode name.
     */
    private String mode = RuntimeMode.DEVELOPMENT.name();

    /**
     * There is no default, so this must be set: both the manager's directory and the upload target
     * are resolved from it.
     */
    private String path;

    private boolean autoStartPlugin = true;

    private String[] disabledPlugins;

    private String[] enabledPlugins;

    private boolean exactVersionAllowed = false;

    private List<String> classesDirectories = new ArrayList<>();

    private List<String> libDirectories = new ArrayList<>();

    private RuntimeMode runtimeMode = RuntimeMode.DEPLOYMENT;

    private String pluginsRoot = "plugins";

    private Class<PluginLoader> customPluginLoader;

    private String[] pluginProfiles = new String[]{
            "cn/com/velravia/common/plugin"
    };

    Map<String, Object> pluginProperties = new HashMap<>();

    private String systemVersion = "0.0.0";
}
