package standin;

/** The host's part for plug-ins: loading from plugin.yml, the plugin manager, the event bus, permissions and services. */
public final class Plugins {

    private final Host host;

    Plugins(Host host) {
        this.host = host;
    }
}
