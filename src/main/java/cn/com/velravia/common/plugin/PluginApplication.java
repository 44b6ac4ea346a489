/*
 * Starts the Spring Boot application from args; @SpringBootTest in the same package finds this
 * class as its configuration.
 */
package cn.com.velravia.common.plugin;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PluginApplication {

    public static void main(String[] args) {
        SpringApplication.run(PluginApplication.class, args);
    }
}
