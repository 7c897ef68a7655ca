// Stand-in for Paper's org.bukkit.configuration.InvalidConfigurationException: only the members NorsaRia calls.
package org.bukkit.configuration;

/** A configuration text that cannot be read (bad YAML, or not a map at the top). */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
