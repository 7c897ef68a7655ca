package com.norsaria.modules.pwarps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Warps, their visits (written behind) and ratings are kept in the database across a restart. */
class PlayerWarpsRestartTest {

    @TempDir
    Path dir;

    private static Player join(TestServer on, String name) {
        Player player = on.join(name);
        on.tick(40);
        return player;
    }

    @Test
    void warpsVisitsAndRatingsAreKeptAcrossARestart() {
        TestServer first = TestServer.start(dir);
        TestServer again = null;
        try {
            Player ola = join(first, "Ola");
            first.console("eco give Ola 5000");
            first.host.players.move(ola, new Location(ola.getWorld(), 40.5, 65, 40.5));
            first.run(ola, "pwarp set olaspot");
            Player pia = join(first, "Pia");
            first.run(pia, "pwarp olaspot");
            first.tick(65);
            first.run(pia, "pwarp rate olaspot 4");

            again = first.restart();
            Player back = join(again, "Ola");
            List<String> info = again.run(back, "pwarp info olaspot");
            assertTrue(info.stream().anyMatch(l -> l.contains("visits: 1") && l.contains("rating: 4.0 (1)")), info.toString());
            again.run(back, "pwarp olaspot");
            again.tick(65);
            assertEquals(40.5, back.getLocation().getX());
        } finally {
            (again != null ? again : first).close();
        }
    }
}
