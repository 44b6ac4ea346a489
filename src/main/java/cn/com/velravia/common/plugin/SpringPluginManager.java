package cn.com.velravia.common.plugin;

import java.nio.file.Path;

import jakarta.annotation.PostConstruct;
import org.pf4j.DefaultPluginManager;

public class SpringPluginManager extends DefaultPluginManager {

    public SpringPluginManager(Path... pluginsRoots) {
        super(pluginsRoots);
    }

    @PostConstruct
    public void init() {
        loadPlugins();
        startPlugins();
    }
}
