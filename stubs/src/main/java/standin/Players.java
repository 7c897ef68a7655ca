package standin;

/** The host's part for players and entities: who is online, offline players, spawned entities, scoreboards. */
public final class Players {

    private final Host host;

    Players(Host host) {
        this.host = host;
    }
}
