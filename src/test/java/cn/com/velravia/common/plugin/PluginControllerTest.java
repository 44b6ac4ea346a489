/*
 * Boots the whole application with MockMvc and checks the plugin endpoints under BASE, reading
 * each answer as plain text or as JSON. The plugin folder is one static temp folder given to the
 * app through golden.plugin.path, so jars written by one test stay there for the rest. Before each
 * test, pluginA makes sure a.jar exists and reloads every plugin, so each test starts with plugin
 * a started. One test runs PluginAutoConfiguration alone to check start-up and runtime mode.
 */
package cn.com.velravia.common.plugin;

import cn.com.velravia.common.plugin.autoconfigure.PluginAutoConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pf4j.PluginState;
import org.pf4j.RuntimeMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
class PluginControllerTest {

    /**
     * Every request path is appended to this prefix, so call("list", ...) requests BASE + "list".
     */
    private static final String BASE = "/cn/com/velravia/common/plugin/";

    /**
     * Static because the property source below is read before any test instance exists; it is made
     * once for the class, not per test.
     */
    @TempDir
    static Path dir;

    @Autowired
    MockMvc mvc;

    @Autowired
    SpringPluginManager pluginManager;

    @DynamicPropertySource
    static void pluginPath(DynamicPropertyRegistry registry) {
        // A supplier is passed so dir is read when the property is looked up, not when it is
        // registered.
        registry.add("golden.plugin.path", dir::toString);
    }

    /**
     * Writes folder/<id>.jar holding only a manifest with Plugin-Id and Plugin-Version 1.0.0; for
     * example jar(dir, "a") gives dir/a.jar with id a and version 1.0.0, which info/a later
     * reports.
     */
    static Path jar(Path folder, String id) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Plugin-Id", id);
        manifest.getMainAttributes().putValue("Plugin-Version", "1.0.0");
        Path jar = folder.resolve(id + ".jar");
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        return jar;
    }

    @BeforeEach
    void pluginA() throws IOException {
        // deleteRemovesFile erases a.jar from the shared folder, so it is written again when
        // missing.
        if (Files.notExists(dir.resolve("a.jar"))) {
            jar(dir, "a");
        }
        // Unloading, then loading, then starting drops state left by the last test (a stopped,
        // disabled or unloaded) and picks up jars added since, such as r.jar and u.jar.
        pluginManager.unloadPlugins();
        pluginManager.loadPlugins();
        pluginManager.startPlugins();
    }

    void call(String path, ResultMatcher matcher) throws Exception {
        mvc.perform(get(BASE + path)).andExpect(matcher);
    }

    @Test
    void startLoadsAndStartsPluginsAndPicksModeFromProfile(@TempDir Path folder) throws IOException {
        jar(folder, "s");
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withUserConfiguration(PluginAutoConfiguration.class)
                .withPropertyValues("golden.plugin.path=" + folder, "golden.plugin.mode=dev");
        runner.run(context -> {
            SpringPluginManager manager = context.getBean(SpringPluginManager.class);
            // golden.plugin.mode=dev alone still gives DEPLOYMENT; only the active Spring profile
            // dev, set below, gives DEVELOPMENT.
            assertEquals(RuntimeMode.DEPLOYMENT, manager.getRuntimeMode());
            // Plugin s already STARTED shows the manager loads and starts plugins as soon as it is
            // created.
            assertEquals(PluginState.STARTED, manager.getPlugin("s").getPluginState());
        });
        runner.withPropertyValues("spring.profiles.active=dev").run(context ->
                assertEquals(RuntimeMode.DEVELOPMENT, context.getBean(SpringPluginManager.class).getRuntimeMode()));
    }

    @Test
    void uploadTakesJarOrZipOnce(@TempDir Path folder) throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "u.jar", null, Files.readAllBytes(jar(folder, "u")));
        mvc.perform(multipart(BASE + "upload").file(file)).andExpect(jsonPath("$.code").value(200));
        assertTrue(Files.exists(dir.resolve("u.jar")));
        // Sending the same name again is refused with code 500 and the target path as msg; a .txt
        // file is refused with the format message.
        mvc.perform(multipart(BASE + "upload").file(file))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value(dir.resolve("u.jar").toString()));
        mvc.perform(multipart(BASE + "upload").file(new MockMultipartFile("file", "u.txt", null, new byte[1])))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("文件格式不合格，请上传jar或zip文件"));
    }

    @Test
    void reloadLoadsNewPlugins() throws Exception {
        // r.jar is written straight into the plugin folder, so the manager sees it only after
        // reload, which answers an empty body.
        jar(dir, "r");
        call("reload", content().string(""));
        call("list", jsonPath("$[?(@.id == 'r')].state").value("STARTED"));
    }

    @Test
    void loadLoadsPluginAfreshOrAnswersNotFound() throws Exception {
        // load answers the id as text and leaves the plugin RESOLVED, not started; after unload it
        // loads again, and an unknown id answers "Plugin not found".
        call("load/a", content().string("a"));
        call("list", jsonPath("$[?(@.id == 'a')].state").value("RESOLVED"));
        call("unload/a", content().string("true"));
        call("load/a", content().string("a"));
        call("load/nope", content().string("Plugin not found"));
    }

    @Test
    void unloadRemovesPlugin() throws Exception {
        call("unload/a", content().string("true"));
        call("list", jsonPath("$[?(@.id == 'a')]").isEmpty());
    }

    @Test
    void stopAndStart() throws Exception {
        // stop and start return the new state as a JSON string, hence the quotes.
        call("stop/a", content().string("\"STOPPED\""));
        call("start/a", content().string("\"STARTED\""));
    }

    @Test
    void disableAndEnable() throws Exception {
        call("disable/a", content().string("true"));
        call("info/a", jsonPath("$.data.state").value("DISABLED"));
        call("enable/a", content().string("true"));
        call("info/a", jsonPath("$.data.state").value("CREATED"));
    }

    @Test
    void deleteRemovesFile() throws Exception {
        call("delete/a", content().string("true"));
        assertFalse(Files.exists(dir.resolve("a.jar")));
    }

    @Test
    void infoShowsPluginOrMessage() throws Exception {
        call("info/a", jsonPath("$.data.version").value("1.0.0"));
        call("info/nope", jsonPath("$.msg").value("未获取到插件信息。"));
    }
}
