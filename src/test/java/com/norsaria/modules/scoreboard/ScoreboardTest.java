package com.norsaria.modules.scoreboard;

import com.norsaria.TestServer;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostScoreboard;

class ScoreboardTest {
    @TempDir
    static Path dir;

    @Test
    void probe() {
        try (TestServer server = TestServer.start(dir)) {
            Player a = server.join("Ann");
            server.tick(40);
            System.out.println("SIDEBAR " + ((HostScoreboard) a.getScoreboard()).sidebar());
        }
    }
}
