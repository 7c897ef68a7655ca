/*
 * Tests /rtp against a rtp.yml written before the server starts, with three entries. The overworld
 * entry is a 200-1000 ring, deep has a max-y of 10, below the ground players land on at y 65, and
 * nether points at a world that is not loaded. Players start with $100, as the balances after
 * paying and refunds show. The tests cover the menu, paying, the warm-up and its cancellation by
 * movement, and refunds when no spot is found or a search is cancelled. They also cover cooldowns
 * and the console or an op sending another player.
 */
package com.norsaria.modules.rtp;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /rtp: the world menu, cost and refunds, cooldowns, the safe-spot search on the flat world, /rtp player. */
class RtpTest extends ServerTest {

    @BeforeAll
    @Override
    protected void start() throws Exception {
        // The file has to exist before super.start() so that the module reads these entries when
        // the server starts.
        Path modules = Files.createDirectories(dir.resolve("plugins/NorsaRia/modules"));
        // The shipped overworld entry, a world whose height range leaves no spot, and one not loaded.
        Files.writeString(modules.resolve("rtp.yml"), """
                worlds:
                  overworld:
                    world: world
                    display-name: "<green>Overworld"
                    slot: 11
                    cost: 50
                    min-radius: 200
                    max-radius: 1000
                  deep:
                    world: world
                    display-name: "Deep"
                    slot: 13
                    cost: 20
                    max-y: 10
                    max-attempts: 5
                  nether:
                    world: world_nether
                    display-name: "<red>Nether"
                    slot: 15
                    permission: core.rtp.world.nether
                """);
        super.start();
    }

    @Test
    void theMenuStartsASearchThatLandsOnSafeGroundAfterTheWarmup() {
        Player ann = server.join("Ann");
        server.run(ann, "rtp");
        String menu = server.menu(ann);
        assertTrue(menu.contains("11: GRASS_BLOCK x1 \"overworld\" [ / distance: 200 - 1,000 / cost: $50 / click to teleport]"), menu);
        // nether sets no radius of its own yet shows 200 - 5,000, and it is marked not available
        // because world_nether isn't loaded.
        assertTrue(menu.contains("15: GRASS_BLOCK x1 \"nether\" [ / distance: 200 - 5,000 / cost: free / not available]"), menu);
        List<String> seen = server.click(ann, 11, ClickType.LEFT);
        assertTrue(saw(seen, "paid $50.") && saw(seen, "looking for a safe spot in overworld...")
                && saw(seen, "found a spot after 1 tries."), seen.toString());
        // 60 ticks cover the warm-up before the landing is checked.
        server.tick(60);
        Location at = ann.getLocation();
        double distance = Math.hypot(at.getX() - 0.5, at.getZ() - 0.5);
        // Distance is measured from 0.5, 0.5 and allows 10 blocks either side of the 200-1000
        // ring.
        assertTrue(distance >= 190 && distance <= 1010, "within the ring: " + at);
        // y 65 means standing on the grass block at y 64, which is checked next.
        assertEquals(65, at.getY());
        assertEquals(Material.GRASS_BLOCK, at.clone().add(0, -1, 0).getBlock().getType());
        assertTrue(saw(server.seen(ann), "you landed at " + at.getBlockX() + ", 65, " + at.getBlockZ() + " in overworld"));
        // $100 minus the $50 cost.
        assertEquals(50, server.balance(ann), 0.001);

        assertTrue(saw(server.run(ann, "rtp overworld"), "before teleporting again."));
        server.run(ann, "rtp");
        assertTrue(server.menu(ann).contains("cost: $50 / on cooldown]"), server.menu(ann));
        assertTrue(saw(server.click(ann, 11, ClickType.LEFT), "before teleporting again."));
    }

    @Test
    void unknownMissingAndUnaffordableWorldsAreRefused() {
        Player ben = server.join("Ben");
        // The suggestion lists overworld and deep but not nether.
        assertTrue(saw(server.run(ben, "rtp mars"), "no world mars. try: overworld, deep"));
        assertTrue(saw(server.run(ben, "rtp nether"), "nether is not loaded right now."));
        assertTrue(saw(server.run(ben, "rtp cancel"), "you are not searching."));
        assertTrue(saw(server.console("rtp"), "usage: /rtp player name [world]"));
        // Taking $90 of the $100 leaves $10, below the $50 cost.
        server.plugin().economy().withdraw(ben.getUniqueId(), 90);
        assertTrue(saw(server.run(ben, "rtp overworld"), "that costs $50; you have $10."));
        server.run(ben, "rtp");
        assertTrue(server.menu(ben).contains("cost: $50 / not enough money]"), server.menu(ben));
    }

    @Test
    void aSearchWithoutASafeSpotOrOneCancelledPaysBack() {
        Player cal = server.join("Cal");
        assertTrue(saw(server.run(cal, "rtp deep"), "paid $20."));
        server.tick(10);
        // With max-y 10, deep's 5 tries (max-attempts) find no spot, and the $20 is paid back.
        assertTrue(saw(server.seen(cal), "no safe spot found in deep after 5 tries."), server.seen(cal).toString());
        assertTrue(saw(server.seen(cal), "got $20 back."));
        assertEquals(100, server.balance(cal), 0.001);

        // A second search, cancelled before it can finish, pays back as well.
        server.run(cal, "rtp deep");
        List<String> cancel = server.run(cal, "rtp cancel");
        assertTrue(saw(cancel, "search cancelled.") && saw(cancel, "got $20 back."), cancel.toString());
        assertEquals(100, server.balance(cal), 0.001);
    }

    @Test
    void movingDuringTheWarmupPaysBackAndSetsTheShorterPenaltyCooldown() {
        Player dee = server.join("Dee");
        Location start = dee.getLocation();
        server.run(dee, "rtp overworld");
        // Moving 3 blocks during the warm-up cancels it, refunds the $50 and sets a 30s cooldown
        // instead of the full one.
        server.host.players.move(dee, start.clone().add(3, 0, 0));
        server.tick(2);
        assertTrue(saw(server.seen(dee), "teleport cancelled; try again in 30s."), server.seen(dee).toString());
        assertEquals(100, server.balance(dee), 0.001);
        assertTrue(saw(server.run(dee, "rtp overworld"), "wait 30s before teleporting again."));
    }

    @Test
    void anAdminSendsAnotherPlayerWithoutCostOrCooldown() {
        Player eve = server.join("Eve");
        Player fox = server.op("Fox");
        Location before = eve.getLocation();
        assertTrue(saw(server.console("rtp player Eve overworld"), "sending Eve to overworld..."));
        server.tick(1);
        // One tick is enough because there is no warm-up, and being at least 190 blocks from where
        // Eve stood shows she was moved into the ring.
        assertTrue(eve.getLocation().distance(before) >= 190, "teleported without a warm-up");
        assertEquals(100, server.balance(eve), 0.001);
        assertTrue(saw(server.console("rtp player Nobody"), "no player named Nobody was found."));
        server.run(fox, "rtp player Eve deep");
        // deep finds no spot, so the op who sent Eve is told she was not teleported.
        server.tick(10);
        assertTrue(saw(server.seen(fox), "Eve was not teleported."));
    }
}
