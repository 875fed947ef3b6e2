/*
 * Loads a Java properties file once, at construction. A missing or unreadable file throws
 * IOException unchecked, and an unknown key returns null.
 */
package org.jalrenor.mc.environment;

import java.io.Reader;
import java.nio.file.*;
import java.util.Properties;

import lombok.SneakyThrows;

public class NodeProperties {
    private final Properties properties = new Properties();

    @SneakyThrows
    public NodeProperties(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }
}
