package standin;

import java.io.File;

import org.bukkit.Server;

/**
 * The stand-in server: one in-memory Minecraft server with no game simulation. Its parts each
 * hold one side of the server (plug-ins, ticks, commands, worlds, players and entities, items);
 * the {@link Server} face that {@code Bukkit} hands out is answered by those parts in turn.
 */
public final class Host {

    private static volatile Host current;

    /** The server folder; plug-ins get their data folders under {@code plugins/}. */
    public final File root;
    public final Plugins plugins;
    public final Scheduler scheduler;
    public final Commands commands;
    public final Worlds worlds;
    public final Players players;
    public final Items items;
    public final Server server;

    public Host(File root) {
        this.root = root;
        current = this;
        plugins = new Plugins(this);
        scheduler = new Scheduler(this);
        commands = new Commands(this);
        worlds = new Worlds(this);
        players = new Players(this);
        items = new Items(this);
        server = Stand.of(Server.class, plugins, scheduler, commands, worlds, players, items);
    }

    /** The running host; null before one is made. */
    public static Host current() {
        return current;
    }
}
