/*
 * Checks that a player warp, a visit counted on arrival and a rating are still there after a
 * restart. Ola sets a warp and Pia visits and rates it, then the server restarts. The test reads
 * the counts from pwarp info and warps again to the saved spot. Each server keeps its data in the
 * JUnit temporary folder, so the restarted server reads the same database.
 */
package com.norsaria.modules.pwarps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Warps, their visits (written behind) and ratings are kept in the database across a restart. */
class PlayerWarpsRestartTest {

    /**
     * A fresh folder per test keeps the database separate from other runs.
     */
    @TempDir
    Path dir;

    /**
     * Waits 40 ticks after joining so spawn handling is done before the player is moved.
     */
    private static Player join(TestServer on, String name) {
        Player player = on.join(name);
        on.tick(40);
        return player;
    }

    @Test
    void warpsVisitsAndRatingsAreKeptAcrossARestart() {
        try (TestServer server = TestServer.start(dir)) {
            Player ola = join(server, "Ola");
            // Ola's starting money plus 5000 covers the $1,000 cost of a warp.
            server.console("eco give Ola 5000");
            server.walk(ola, 40.5, 40.5);
            server.run(ola, "pwarp set olaspot");
            Player pia = join(server, "Pia");
            server.run(pia, "pwarp olaspot");
            // 65 ticks lets the teleport delay finish, because the visit is only counted on
            // arrival.
            server.tick(65);
            // A 4-star rating from someone who is not the owner, which is later shown as "4.0
            // (1)".
            server.run(pia, "pwarp rate olaspot 4");

            // The visit is written behind, so it must be flushed to the database before the stop
            // for the count to survive.
            server.restart();
            Player back = join(server, "Ola");
            List<String> info = server.run(back, "pwarp info olaspot");
            // Both counts must sit on one info line.
            assertTrue(info.stream().anyMatch(l -> l.contains("visits: 1") && l.contains("rating: 4.0 (1)")), info.toString());
            server.run(back, "pwarp olaspot");
            server.tick(65);
            // Ola arrives back at x 40.5, so the saved location survived.
            assertEquals(40.5, back.getLocation().getX());
        }
    }
}
