/*
 * Exposes HTTP endpoints that manage PF4J plugins at runtime through the shared
 * SpringPluginManager. They cover uploading a jar or zip into the configured plugin directory,
 * reloading all plugins, acting on one plugin by id (load, unload, start, stop, enable, disable,
 * delete) and listing descriptor details. An upload only puts the file on disk; the plugin becomes
 * active after a later reload or load call. Most endpoints return the manager's own result
 * directly, while upload and info wrap their replies in R.
 */
package cn.com.velravia.common.plugin.controller;

import cn.com.velravia.common.plugin.SpringPluginManager;
import cn.com.velravia.common.plugin.autoconfigure.PluginProperties;

import com.ruoyi.common.core.domain.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.PluginState;
import org.pf4j.PluginWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/cn/com/velravia/common/plugin")
public class PluginController {

    private PluginProperties pluginProperties;
    @Autowired
    private SpringPluginManager pluginManager;

    @Autowired
    public void setPluginProperties(PluginProperties pluginProperties) {
        this.pluginProperties = pluginProperties;
    }

    @Autowired
    public void setPluginManager(SpringPluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Rejects any file whose suffix is not jar or zip, ignoring case, before anything is written
     * to disk.
     */
    @PostMapping("upload")
    public R<Void> uploadPlugin(@RequestParam("file") MultipartFile file) throws IOException {
        String path = pluginProperties.getPath();
        String fileName = file.getOriginalFilename();
        // Takes the text after the last dot, so "demo.jar" gives "jar". A name with no dot gives
        // the whole name (index -1 plus 1 is 0), which then fails the type check. A name ending in
        // a dot gives an empty suffix.
        String suffixName = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (StringUtils.isEmpty(suffixName)) {
            return R.fail("文件格式不合格，请上传jar或zip文件");
        }
        if (!"jar".equalsIgnoreCase(suffixName) && !"zip".equalsIgnoreCase(suffixName)) {
            return R.fail("文件格式不合格，请上传jar或zip文件");
        }

        // Files.copy is called without replace options, so uploading a name that already exists
        // throws FileAlreadyExistsException, an IOException that is returned here as a failure
        // message.
        try (InputStream in = file.getInputStream()) {
            // keep only the file name part so the upload stays inside the plugin directory
            Files.copy(in, Paths.get(path).resolve(Paths.get(fileName).getFileName()));
        } catch (IOException e) {
            return R.fail(e.getMessage());
        }
        return R.ok();
    }

    @GetMapping("reload")
    public void reloadPlugins() {
        System.out.println("Reloading plugins...");

        // Every plugin is unloaded first so that loadPlugins scans the directory again and picks
        // up uploaded files; all loaded plugins are then started.
        pluginManager.unloadPlugins();
        pluginManager.loadPlugins();
        pluginManager.startPlugins();
        System.out.println("Reloading plugins success.");
    }

    @GetMapping("load/{pluginId}")
    public String loadPlugin(@PathVariable String pluginId) {
        // A plugin the manager already holds is unloaded and loaded again from its own path.
        // Otherwise the path comes from findPluginPath. In both cases the value returned by
        // loadPlugin becomes the response body.
        PluginWrapper plugin = pluginManager.getPlugin(pluginId);
        if (plugin != null) {
            pluginManager.unloadPlugin(pluginId);
            return pluginManager.loadPlugin(plugin.getPluginPath());
        }
        Path path = pluginManager.findPluginPath(pluginId);
        if (path != null) {
            return pluginManager.loadPlugin(path);
        }
        return "Plugin not found";
    }

    @GetMapping("unload/{pluginId}")
    public boolean unloadPlugin(@PathVariable String pluginId) {
        return pluginManager.unloadPlugin(pluginId);
    }

    @GetMapping("start/{pluginId}")
    public PluginState startPlugin(@PathVariable String pluginId) {
        return pluginManager.startPlugin(pluginId);
    }


    @GetMapping("stop/{pluginId}")
    public PluginState stopPlugin(@PathVariable String pluginId) {
        return pluginManager.stopPlugin(pluginId);
    }

    @GetMapping("disable/{pluginId}")
    public boolean disablePlugin(@PathVariable String pluginId) {
        return pluginManager.disablePlugin(pluginId);
    }

    @GetMapping("enable/{pluginId}")
    public boolean enablePlugin(@PathVariable String pluginId) {
        return pluginManager.enablePlugin(pluginId);
    }

    @GetMapping("delete/{pluginId}")
    public boolean deletePlugin(@PathVariable String pluginId) {
        return pluginManager.deletePlugin(pluginId);
    }

    @GetMapping("/list")
    public List<Map<String, Object>> listPlugin() {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        List<PluginWrapper> plugins = pluginManager.getPlugins();
        // Each entry has the same keys as info: the path is converted to a string, and the state
        // and dependency objects are left for the JSON serializer.
        for (PluginWrapper plugin : plugins) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", plugin.getPluginId());
            map.put("version", plugin.getDescriptor().getVersion());
            map.put("path", plugin.getPluginPath().toString());
            map.put("state", plugin.getPluginState());
            map.put("class", plugin.getDescriptor().getPluginClass());
            map.put("requires", plugin.getDescriptor().getRequires());
            map.put("provider", plugin.getDescriptor().getProvider());
            map.put("license", plugin.getDescriptor().getLicense());
            map.put("dependencies", plugin.getDescriptor().getDependencies());
            list.add(map);
        }
        String path = pluginProperties.getPath();
        System.out.println("plugin work path = " + path);
        return list;
    }

    @GetMapping("/info/{pluginId}")
    public R<Map> info(@PathVariable String pluginId) {
        System.out.println("pluginId = " + pluginId);
        PluginWrapper plugin = pluginManager.getPlugin(pluginId);
        // An unknown id still gets a reply through R.ok, carrying a message instead of plugin
        // details.
        if (plugin == null) {
            return R.ok("未获取到插件信息。");
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", plugin.getPluginId());
        map.put("version", plugin.getDescriptor().getVersion());
        map.put("path", plugin.getPluginPath().toString());
        map.put("state", plugin.getPluginState());
        map.put("class", plugin.getDescriptor().getPluginClass());
        map.put("requires", plugin.getDescriptor().getRequires());
        map.put("provider", plugin.getDescriptor().getProvider());
        map.put("license", plugin.getDescriptor().getLicense());
        map.put("dependencies", plugin.getDescriptor().getDependencies());
        return R.ok(map);
    }
}
