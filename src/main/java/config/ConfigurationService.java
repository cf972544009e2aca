/*
 * Loads node.properties from the classpath, then lays the node's own map over it, so its keys win.
 * Values are read by key, with typed parsing for ints and longs.
 */
package config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

/**
 * A node's settings: those shipped in node.properties, overridden by the node's own values.
 */
public class ConfigurationService {

    private final Properties settings = new Properties();

    public ConfigurationService(final Map<String, String> nodeSettings) {
        try (InputStream defaults = ConfigurationService.class.getResourceAsStream("/node.properties")) {
            settings.load(defaults);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        // Runs after load, so, for example, B's cluster.port of 7801 replaces the shipped value.
        settings.putAll(nodeSettings);
    }

    public String getString(final String key) {
        return settings.getProperty(key);
    }

    public int getInt(final String key) {
        // Throws NumberFormatException when the key is absent, since the property is then null, or
        // when the value is not a number.
        return Integer.parseInt(getString(key));
    }

    public long getLong(final String key) {
        return Long.parseLong(getString(key));
    }

    /**
     * Returns the live Properties, not a copy. The dispatcher reads it to fill the stack
     * placeholders.
     */
    public Map<Object, Object> getAll() {
        return settings;
    }
}
