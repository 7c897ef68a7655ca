package standin;

/** The host's part for items: the item factory, inventories and their views, recipes. */
public final class Items {

    private final Host host;

    Items(Host host) {
        this.host = host;
    }
}
