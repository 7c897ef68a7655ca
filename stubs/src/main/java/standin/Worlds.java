package standin;

/** The host's part for worlds: the flat world "world", its blocks and chunks. */
public final class Worlds {

    private final Host host;

    Worlds(Host host) {
        this.host = host;
    }
}
