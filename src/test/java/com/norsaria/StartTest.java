package com.norsaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void startsWithEveryModuleAndAnswersCoreVersion() {
        try (TestServer server = TestServer.start(dir)) {
            assertEquals(38, server.plugin().modules().all().stream().filter(m -> m.isEnabled()).count());
            Player alex = server.join("Alex");
            assertTrue(server.run(alex, "/core version").stream().anyMatch(l -> l.contains("38/38")));
        }
    }
}
