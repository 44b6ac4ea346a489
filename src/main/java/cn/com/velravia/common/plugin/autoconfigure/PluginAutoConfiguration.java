/*
 * Builds the single plugin manager bean when PF4J is on the classpath, taking its directory and
 * mode from the bound plugin properties. Before building it, the code chooses PF4J's runtime mode
 * by comparing the configured mode text with the active Spring profiles. It stores that choice in
 * the pf4j.mode system property, so the property is already set when the manager is constructed.
 */
package cn.com.velravia.common.plugin.autoconfigure;

import cn.com.velravia.common.plugin.SpringPluginManager;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.pf4j.DefaultPluginManager;
import org.pf4j.RuntimeMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Configuration
@ConditionalOnClass({DefaultPluginManager.class})
@EnableConfigurationProperties(value = {PluginProperties.class})
public class PluginAutoConfiguration {

    @Autowired
    Environment environment;
    @Autowired
    private PluginProperties pluginProperties;

    public PluginAutoConfiguration(PluginProperties properties) {
        this.pluginProperties = properties;
    }

    @Bean
    @ConditionalOnClass(SpringPluginManager.class)
    public SpringPluginManager pluginManager() {
        String profile = StringUtils.arrayToCommaDelimitedString(environment.getActiveProfiles());
        System.out.println(">> plugin profile " + profile + " pluginProperties.getmode() " + pluginProperties.getMode());
        // The active profiles are joined by commas before the comparison, so a mode of "dev"
        // matches only when "dev" is the only active profile; with "dev,test" active, the manager
        // runs in deployment mode.
        if (pluginProperties.getMode().equals(profile)) {
            System.setProperty("pf4j.mode", RuntimeMode.DEVELOPMENT.toString());
        } else {
            System.setProperty("pf4j.mode", RuntimeMode.DEPLOYMENT.toString());
        }
        Path pluginPath = Paths.get(pluginProperties.getPath());
        try {
            return new SpringPluginManager(pluginPath);
        } catch (Exception e) {
            // Any construction failure is rethrown unchecked with the plugin path attached, which
            // makes context startup fail.
            throw new IllegalStateException("Cannot create the plugin manager for " + pluginPath, e);
        }
    }

}
