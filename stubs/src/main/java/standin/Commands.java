package standin;

/** The host's part for commands: the command map, dispatch from players and the console. */
public final class Commands {

    private final Host host;

    Commands(Host host) {
        this.host = host;
    }
}
