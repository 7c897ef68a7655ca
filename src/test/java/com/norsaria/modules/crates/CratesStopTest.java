package com.norsaria.modules.crates;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A crate written with capitals in crates.yml, and openings still running when the server stops. */
class CratesStopTest extends ServerTest {

    @Override
    @BeforeAll
    protected void start() throws Exception {
        // Its one reward is rare, so every win sets off a firework.
        TestServer.settings(dir, "crates", Map.of("crates.Gold.rewards.iron", Map.of("chance", 1, "rarity", "rare",
                "display", Map.of("material", "IRON_INGOT", "amount", 8))));
        super.start();
    }

    @Test
    void animationIsWrittenUnderTheCratesOwnKey() {
        server.console("/crate animation Gold wheel");
        assertTrue(saw(server.console("/crate list"), "(gold): 1 rewards, WHEEL"));
    }

    @Test
    void everyRunningOpeningPaysOutAtStop() {
        server.console("/crate animation gold roulette");
        List<Player> players = List.of(server.joinEmpty("Alex"), server.joinEmpty("Bob"));
        // Their keys load on another thread at join; until that lands, an opening finds no key.
        players.forEach(CratesTest::loaded);
        for (Player player : players) {
            server.console("/crate give " + player.getName() + " gold 1 virtual");
            server.run(player, "/crate use gold");
        }
        server.restart();
        for (Player player : players) assertEquals(8, server.count(player, Material.IRON_INGOT), player.getName());
    }
}
