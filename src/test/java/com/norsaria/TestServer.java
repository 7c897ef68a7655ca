package com.norsaria;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

import standin.Host;
import standin.Players;

/**
 * Starts the stand-in server in a folder with NorsaRia loaded from the test class path, the way a
 * server loads it (plugin.yml, data folder, onEnable), and acts as its players and console do. The
 * calling thread is the server's main thread. Every action lets one tick pass and answers what the
 * player (or the console) was sent meanwhile, small caps folded back to plain letters.
 */
public final class TestServer implements AutoCloseable {

    private static final String NORMAL = "abcdefghijklmnopqrstuvwxyz";
    private static final String SMALL = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    public final Path dir;
    public final Host host;
    private final String[] with;

    private TestServer(Path dir, String... with) {
        this.dir = dir;
        this.with = with;
        this.host = Host.start(dir.toFile(), with);
    }

    /** A server in {@code dir}; {@code with} names stand-in plug-ins to load too, e.g. "Vault". */
    public static TestServer start(Path dir, String... with) {
        return new TestServer(dir, with);
    }

    /** Stops this server and starts a new one in the same folder. */
    public TestServer restart() {
        close();
        return new TestServer(dir, with);
    }

    public NorsaRia plugin() {
        return NorsaRia.get();
    }

    public Player join(String name) {
        Player player = host.players.join(name);
        tick(1);
        return player;
    }

    public Player op(String name) {
        Player player = join(name);
        player.setOp(true);
        return player;
    }

    public void quit(Player player) {
        host.players.quit(player);
        tick(1);
    }

    /** Runs a command line (the slash may be left out) as the player. */
    public List<String> run(Player player, String line) {
        int from = seen(player).size();
        host.commands.dispatch(player, line.startsWith("/") ? line : "/" + line);
        tick(1);
        return since(player, from);
    }

    /** Runs a command line as the console and answers what the console was sent. */
    public List<String> console(String line) {
        int from = host.commands.consoleMessages().size();
        host.commands.dispatch(host.server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
        tick(1);
        List<String> all = host.commands.consoleMessages();
        return all.subList(from, all.size()).stream().map(TestServer::plain).toList();
    }

    public List<String> chat(Player player, String message) {
        int from = seen(player).size();
        host.players.chat(player, message);
        tick(1);
        return since(player, from);
    }

    public List<String> click(Player player, int slot, ClickType click) {
        int from = seen(player).size();
        host.items.click(player, slot, click);
        tick(1);
        return since(player, from);
    }

    /** The open menu's title and slots, then the player's inventory. */
    public String menu(Player player) {
        return plain(host.items.describe(player));
    }

    /** Every line the player was sent so far, small caps folded back. */
    public List<String> seen(Player player) {
        return Players.of(player).received().stream().map(TestServer::plain).toList();
    }

    public void tick(int ticks) {
        host.scheduler.tick(ticks);
    }

    /** The text with small-caps letters turned back into plain lower-case letters. */
    public static String plain(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int i = SMALL.indexOf(c);
            out.append(i >= 0 ? NORMAL.charAt(i) : c);
        }
        return out.toString();
    }

    private List<String> since(Player player, int from) {
        List<String> all = seen(player);
        return all.subList(Math.min(from, all.size()), all.size());
    }

    @Override
    public void close() {
        host.stop();
    }
}
