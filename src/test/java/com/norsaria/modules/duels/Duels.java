package com.norsaria.modules.duels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** The steps the duels tests share: players, arena setup by command, challenges through the menus, fights. */
final class Duels {

    private static final Pattern SLOT = Pattern.compile("^\\s*(\\d+): \\w+ x\\d+ \"([^\"]*)\"", Pattern.MULTILINE);

    final TestServer server;
    final DuelsModule module;

    Duels(TestServer server) {
        this.server = server;
        this.module = server.plugin().modules().get(DuelsModule.class);
    }

    /** A player who joined, got the first-join kit and then emptied the inventory. */
    Player player(String name) {
        Player player = server.join(name);
        server.tick(10);
        player.getInventory().clear();
        return player;
    }

    Location at(double x, double y, double z) {
        return new Location(server.host.server.getWorld("world"), x, y, z);
    }

    /** The admin stands at the point and runs {@code /duel arena <arena> <setting>}. */
    List<String> set(Player admin, String arena, String setting, double x, double y, double z) {
        admin.teleport(at(x, y, z));
        return server.run(admin, "/duel arena " + arena + " " + setting);
    }

    /** An arena with its two spawns ten blocks apart on x, from {@code x} on. */
    void arena(Player admin, String name, double x) {
        server.run(admin, "/duel arena create " + name);
        set(admin, name, "spawn1", x, 65, 0);
        set(admin, name, "spawn2", x + 10, 65, 0);
        set(admin, name, "spectate", x + 5, 70, 5);
    }

    /** The slot of the open menu whose item has this name. */
    int slot(Player player, String name) {
        Matcher matcher = SLOT.matcher(server.menu(player));
        while (matcher.find()) if (matcher.group(2).equals(name)) return Integer.parseInt(matcher.group(1));
        throw new AssertionError("no \"" + name + "\" in\n" + server.menu(player));
    }

    /** /duel &lt;to&gt;, the kit, then the rounds menu's confirm; answers what the challenger saw last. */
    List<String> challenge(Player from, Player to, String kit) {
        server.run(from, "/duel " + to.getName());
        server.click(from, slot(from, kit), ClickType.LEFT);
        return server.click(from, 22, ClickType.LEFT);
    }

    /** A challenge, its accept and the countdown: the match is fighting. */
    Match fight(Player from, Player to, String kit) {
        challenge(from, to, kit);
        server.run(to, "/duel accept");
        server.tick(160);
        Match match = module.manager().match(from);
        assertNotNull(match);
        assertEquals(Match.State.FIGHTING, match.state);
        return match;
    }

    /** The killer lands the last hit. */
    void kill(Player killer, Player victim) {
        victim.setHealth(1);
        server.host.players.attack(killer, victim);
        server.tick(1);
    }

    /** Ticks until a line with the text arrives (stats come from the database thread); answers all lines. */
    List<String> await(java.util.function.Supplier<List<String>> lines, String text) {
        for (int i = 0; i < 200 && !saw(lines.get(), text); i++) {
            server.tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<String> all = lines.get().stream().map(TestServer::plain).toList();
        assertTrue(saw(all, text), () -> "never saw \"" + text + "\"");
        return all;
    }

    static boolean saw(List<String> lines, String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    void assertSaw(Player player, String text) {
        assertTrue(saw(server.seen(player), text), () -> player.getName() + " never saw \"" + text + "\"");
    }

    /** Lines the player was sent from {@code from} on. */
    List<String> since(Player player, int from) {
        List<String> all = server.seen(player);
        return all.subList(Math.min(from, all.size()), all.size());
    }
}
