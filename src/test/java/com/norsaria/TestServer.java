package com.norsaria;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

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
    public Host host;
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

    /**
     * Writes the module's shipped yml, with the values at these paths changed, into the folder of a
     * server not yet started there.
     */
    public static void settings(Path dir, String module, Map<String, Object> values) throws IOException {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(
                TestServer.class.getResourceAsStream("/modules/" + module + ".yml"), StandardCharsets.UTF_8));
        values.forEach(yml::set);
        Path file = dir.resolve("plugins/NorsaRia/modules/" + module + ".yml");
        Files.createDirectories(file.getParent());
        yml.save(file.toFile());
    }

    /** Stops this server and starts it again in the same folder. */
    public void restart() {
        close();
        host = Host.start(dir.toFile(), with);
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

    /** Joins, lets the first-join kit arrive, then empties the inventory. */
    public Player joinEmpty(String name) {
        Player player = join(name);
        tick(10);
        player.getInventory().clear();
        return player;
    }

    /** Gives the player these permission nodes. */
    public void grant(Player player, String... nodes) {
        for (String node : nodes) player.addAttachment(plugin()).setPermission(node, true);
    }

    /** Walks the player (a move, as the console's tp within a world) to x 65 z of their world. */
    public void walk(Player player, double x, double z) {
        walk(player, x, 65, z);
    }

    public void walk(Player player, double x, double y, double z) {
        host.players.move(player, new Location(player.getWorld(), x, y, z));
        tick(1);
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

    /**
     * Runs a command line as the player and lets ticks pass until an answer holds the text (answers
     * that come back from another thread); answers what the player was sent meanwhile.
     */
    public List<String> run(Player player, String line, String text) {
        int from = seen(player).size();
        run(player, line);
        until(() -> saw(since(player, from), text));
        return since(player, from);
    }

    /** Runs a command line as the console and answers what the console was sent. */
    public List<String> console(String line) {
        int from = host.commands.consoleMessages().size();
        host.commands.dispatch(host.server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
        tick(1);
        return consoleSince(from);
    }

    /** As {@link #run(Player, String, String)}, as the console. */
    public List<String> console(String line, String text) {
        int from = host.commands.consoleMessages().size();
        console(line);
        until(() -> saw(consoleSince(from), text));
        return consoleSince(from);
    }

    private List<String> consoleSince(int from) {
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

    /** The slot of the first line of the player's open menu that holds the text. */
    public int slot(Player player, String text) {
        for (String line : menu(player).split("\n")) {
            if (line.contains(text)) return Integer.parseInt(line.trim().substring(0, line.trim().indexOf(':')));
        }
        throw new AssertionError(text + " not in " + menu(player));
    }

    /** What the player sees within the radius, as the console's look verb prints it. */
    public String look(Player player, double radius) {
        return plain(host.players.look(player, radius));
    }

    /** How many items of the material the player carries. */
    public int count(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) count += item.getAmount();
        }
        return count;
    }

    public double balance(Player player) {
        return plugin().economy().balance(player.getUniqueId());
    }

    /** Every line the player was sent so far, small caps folded back. */
    public List<String> seen(Player player) {
        return Players.of(player).received().stream().map(TestServer::plain).toList();
    }

    public void tick(int ticks) {
        host.scheduler.tick(ticks);
    }

    /** Lets the ticks pass ten milliseconds apart, so that work on other threads (the database) lands meanwhile. */
    public void settle(int ticks) {
        for (int i = 0; i < ticks; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            tick(1);
        }
    }

    /** Lets ticks pass as {@link #settle} does until the condition holds, for ten seconds at most; answers it. */
    public boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(1);
        }
        return true;
    }

    /** Lets ticks pass until the player was sent a line holding the text; answers whether it came. */
    public boolean await(Player player, String text) {
        return until(() -> saw(seen(player), text));
    }

    /** Whether one of the lines holds the text. */
    public static boolean saw(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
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

    /** The lines the player was sent from index {@code from} of {@link #seen} on. */
    public List<String> since(Player player, int from) {
        List<String> all = seen(player);
        return all.subList(Math.min(from, all.size()), all.size());
    }

    @Override
    public void close() {
        host.stop();
    }
}
