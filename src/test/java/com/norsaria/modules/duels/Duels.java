package com.norsaria.modules.duels;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** The steps the duels tests share: arena setup by command, challenges through the menus, fights. */
final class Duels {

    final TestServer server;
    final DuelsModule module;

    Duels(TestServer server) {
        this.server = server;
        this.module = server.plugin().modules().get(DuelsModule.class);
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
        return server.slot(player, "\"" + name + "\"");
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

    void assertSaw(Player player, String text) {
        assertTrue(saw(server.seen(player), text), () -> player.getName() + " never saw \"" + text + "\"");
    }

}
