/*
 * Finds configuration in the etc folder under the mc.home system property, or under the working
 * directory when it is unset; each getNodeProperties() call rereads etc/mc.properties.
 */
package org.jalrenor.mc.environment;

import java.nio.file.Path;

public class EnvironmentProvider {
    public static EnvironmentProvider getInstance() {
        return new EnvironmentProvider();
    }

    public Path getSysConfig() {
        return Path.of(System.getProperty("mc.home", "."), "etc");
    }

    public NodeProperties getNodeProperties() {
        return new NodeProperties(getSysConfig().resolve("mc.properties"));
    }
}
