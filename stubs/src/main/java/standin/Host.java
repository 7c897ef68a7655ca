// Part of the stand-in server's host, which runs NorsaRia in place of a Minecraft server (see README.md).
package standin;

import java.io.File;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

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
    public final Events events;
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
        events = new Events();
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

    /**
     * Starts a server in {@code root} for a test, on the calling thread (which is then the main
     * thread): loads the stand-in plug-ins named in {@code with} (e.g. "Vault"), then the plug-in
     * whose plugin.yml and classes are on the test class path, and enables them.
     * <pre>
     * Host host = Host.start(tempDir, "Vault");
     * Player alex = host.players.join("Alex");
     * host.commands.dispatch(alex, "/balance");
     * host.scheduler.tick(1);
     * host.stop();
     * </pre>
     */
    public static Host start(File root, String... with) {
        return start(root, null, with);
    }

    /** As {@link #start(File, String...)}, with the plug-in loaded from its jar (null: from the class path). */
    public static Host start(File root, File jar, String... with) {
        Host host = new Host(root);
        try {
            for (String name : with) host.plugins.loadBare(name);
            if (jar == null) host.plugins.load(Thread.currentThread().getContextClassLoader());
            else host.plugins.load(jar);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load " + (jar == null ? "the plug-in" : jar), e);
        }
        host.plugins.enableAll();
        return host;
    }

    /**
     * Stops the server as Paper does: the plug-ins are disabled (last first), then the players
     * leave (no plug-in hears it any more), then the scheduler stops.
     */
    public void stop() {
        plugins.disableAll();
        for (Player player : List.copyOf(server.getOnlinePlayers())) players.quit(player);
        scheduler.shutdown();
    }
}
