/*
 * Tests the jump-pad module through one op player shared by all tests. pad() places an emerald
 * block at eye height in front of a standing spot and runs /jumppad set on it. Players are then
 * moved onto the pad with the host's move call, and the launch velocity is read back from the
 * player's recorded props. The three tests cover command handling, the launch rules, and fall
 * damage after a launch. Each test uses its own x column (0, 4, 8, 12, 16) so that pads placed by
 * one test do not interfere with another in the shared world.
 */
package com.norsaria.modules.jumppads;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Stand;

/** /jumppad set, remove, list and tp; launching players who walk onto a pad; fall protection after a launch. */
class JumpPadsTest extends ServerTest {

    /**
     * Set once in setUp. at() and pad() read its world, so nothing may call them before setUp has
     * run.
     */
    static Player admin;

    @BeforeAll
    static void setUp() {
        admin = server.op("Admin");
    }

    private static Location at(double x, double y, double z) {
        return new Location(admin.getWorld(), x, y, z);
    }

    /** The admin looks south at a block at eye height (x, 66, 2) and makes it a pad with these arguments. */
    private static List<String> pad(int x, String args) {
        // The pad block sits at (x, 66, 2). A player standing at y 65 has eyes at about 66.6,
        // which falls inside block y 66. With the default yaw 0 the player faces south (+z), so
        // the targeted block is this one.
        admin.getWorld().getBlockAt(x, 66, 2).setType(Material.EMERALD_BLOCK);
        admin.teleport(at(x + 0.5, 65, 0.5));
        return server.run(admin, "/jumppad set " + args);
    }

    private static Vector velocity(Player player) {
        // remove() consumes the recorded launch. A later read returns null unless a new launch
        // stored a fresh velocity, and the cooldown and sneaking checks rely on this.
        return (Vector) Stand.of(player).props().remove("velocity");
    }

    private static Player walker(String name, int x) {
        Player player = server.join(name);
        server.tick(10);
        player.teleport(at(x + 0.5, 65, 0.5));
        return player;
    }

    @Test
    void adminsSetListTeleportToAndRemovePads() {
        // A power of 9 is out of range, so the reply states the allowed ranges instead of setting
        // the pad.
        assertTrue(saw(pad(0, "9"), "power goes from 0 to 6.0, height from 0 to 4.0."));
        // A non-numeric power and an unknown mode word both fall back to the usage line.
        assertTrue(saw(pad(0, "fast"), "usage: /jumppad set [power] [height] [look|fixed]"));
        assertTrue(saw(pad(0, "2 1 sideways"), "usage: /jumppad set"));
        assertTrue(saw(pad(0, "2 1"), "jump pad set: power 2.0, height 1.0, where the player looks."));
        assertTrue(saw(pad(4, "3 1.5 fixed"), "jump pad set: power 3.0, height 1.5, fixed at 0°."));
        List<String> list = server.run(admin, "/jumppad list");
        // The first line of the list is the header, so size minus one is the number of pads. The
        // last line is therefore the pad just set at x 4. The count is computed rather than fixed
        // because the other tests in this class also add pads and may run first.
        int count = list.size() - 1;
        String line = list.get(count);
        assertTrue(line.endsWith(count + ". world, 4, 66, 2 power 3.0, height 1.5, fixed at 0° (/jumppad tp " + count + ")"), line);

        // One past the last index is rejected, and the usage line shows the valid range 1..count.
        assertTrue(saw(server.run(admin, "/jumppad tp " + (count + 1)), "usage: /jumppad tp <1-" + count + ">"));
        server.run(admin, "/jumppad tp " + count);
        server.tick(80);
        Location there = admin.getLocation();
        // The pad is the block at (4, 66, 2), fixed at 0° (south). Its top centre is (4.5, 67,
        // 2.5), and standing 1.5 blocks behind it along its direction gives z = 2.5 - 1.5 = 1.0.
        assertEquals(List.of(4.5, 67.0, 1.0), List.of(there.getX(), there.getY(), there.getZ()), "1.5 blocks behind the pad");

        // Yaw 180 faces north, away from the pad at z 2, so no pad is targeted.
        admin.teleport(at(0.5, 65, 0.5, 180));
        assertTrue(saw(server.run(admin, "/jumppad remove"), "that block is not a jump pad."));
        admin.teleport(at(0.5, 65, 0.5));
        assertTrue(saw(server.run(admin, "/jumppad remove"), "jump pad removed."));
        assertTrue(saw(server.run(admin, "/jumppad list"), "jump pads (" + (count - 1) + ")"));
        assertTrue(saw(server.run(admin, "/jumppad"), "/jumppad remove - the pad you look at"));
        // A non-op player is refused even the read-only list.
        Player nobody = walker("Nobody", 0);
        assertTrue(saw(server.run(nobody, "/jumppad list"), "you don't have permission to do that."));
    }

    /**
     * Same as at(x, y, z), but with a yaw and pitch 0. The yaw decides which way a look pad
     * launches.
     */
    private static Location at(double x, double y, double z, float yaw) {
        return new Location(admin.getWorld(), x, y, z, yaw, 0);
    }

    @Test
    void walkingOntoAPadLaunchesUnlessSneakingOrTooSoon() {
        // The x 8 pad follows the player's look direction; the x 12 pad is fixed.
        pad(8, "2 0.9");
        pad(12, "3 1.5 fixed");
        Player bob = walker("Bob", 8);
        // Yaw -90 faces east (+x). Stepping onto the look pad should therefore give x = power 2.0
        // and y = height 0.9.
        bob.teleport(at(8.5, 65, 0.5, -90));
        // Moving to y 67, z 2.5 puts the player on top of the pad block at (8, 66, 2).
        server.host.players.move(bob, at(8.5, 67, 2.5, -90));
        Vector look = velocity(bob);
        assertEquals(2.0, look.getX(), 1e-6);
        assertEquals(0.9, look.getY(), 1e-6);
        // Stepping off and back on immediately falls within the launch cooldown.
        server.host.players.move(bob, at(8.5, 67, 3.5, -90));
        server.host.players.move(bob, at(8.5, 67, 2.5, -90));
        assertNull(velocity(bob), "a second pad within the cooldown does not launch");

        Player cara = walker("Cara", 12);
        cara.teleport(at(12.5, 65, 0.5, 90));
        server.host.players.move(cara, at(12.5, 67, 2.5, 90));
        Vector fixed = velocity(cara);
        // Yaw 90 faces west, yet the fixed 0° pad pushes south along +z with its power 3.0.
        assertEquals(3.0, fixed.getZ(), 1e-6, "a fixed pad launches its own way, not where the player looks");

        Player dan = walker("Dan", 12);
        // A sneaking player crossing the same fixed pad gets no velocity.
        Stand.of(dan).props().put("sneaking", true);
        server.host.players.move(dan, at(12.5, 67, 2.5));
        assertNull(velocity(dan));
    }

    @Test
    void aLaunchCancelsTheFirstFallOnly() {
        pad(16, "2 1");
        Player eve = walker("Eve", 16);
        // The launch, a rise to y 80, and a landing at y 65: this first fall after the launch must
        // leave health at 20.
        server.host.players.move(eve, at(16.5, 67, 2.5));
        server.host.players.move(eve, at(16.5, 80, 6));
        server.host.players.move(eve, at(16.5, 65, 9));
        assertEquals(20, eve.getHealth(), 1e-6);
        // A second 10-block fall (75 down to 65) is no longer covered by the launch, so health
        // drops from 20 to 13.
        server.host.players.move(eve, at(16.5, 75, 9));
        server.host.players.move(eve, at(16.5, 65, 9));
        assertEquals(13, eve.getHealth(), 1e-6);
    }
}
