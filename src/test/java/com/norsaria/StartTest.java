package com.norsaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.database.Database;
import com.norsaria.user.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop: the banner, the files written, users saved on quit and on stop, the database closed. */
class StartTest {

    @TempDir
    Path dir;

    @Test
    void startsEveryModuleWritesItsFilesAndLogsNoError() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        TestServer server;
        try {
            System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
            server = TestServer.start(dir);
        } finally {
            System.setOut(out);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        out.print(text);
        try (server) {
            assertTrue(text.contains("[console] CORE OF THE SMP v1.0.0 enabled with 38/38 modules"), text);
            assertFalse(text.contains("SEVERE") || text.contains("Exception") || text.contains("\tat "), text);
            Path data = dir.resolve("plugins/NorsaRia");
            assertTrue(Files.isRegularFile(data.resolve("config.yml")));
            assertEquals(List.of("cots", "smpcore", "norsaria"), YamlConfiguration.loadConfiguration(
                    data.resolve("commands.yml").toFile()).getStringList("commands.core.aliases"));
            YamlConfiguration modules = YamlConfiguration.loadConfiguration(data.resolve("modules.yml").toFile());
            assertEquals(38, modules.getKeys(false).size());
            assertTrue(modules.getBoolean("claims"));
        }
    }

    @Test
    void usersKeepBalanceStatsAndPlaytimeOverQuitAndRestart() throws InterruptedException {
        try (TestServer server = TestServer.start(dir)) {
            Player alex = server.join("Alex");
            User user = server.plugin().users().get(alex);
            assertEquals(100.0, user.balance()); // economy.starting-balance
            server.plugin().economy().deposit(alex.getUniqueId(), 150);
            user.addKill();
            user.addKill();
            user.addDeath();
            Thread.sleep(1100);
            server.quit(alex);
            Database db = server.plugin().database();
            assertEquals(List.of(250.0), db.query("SELECT balance FROM users WHERE name = ?", rs -> rs.getDouble(1), "Alex"));

            Player bob = server.join("Bob");
            server.plugin().users().get(bob).addKill();
            server.restart();
            assertTrue(db.query("SELECT 1", rs -> 1).isEmpty(), "the old database is closed");

            User alexAgain = server.plugin().users().get(server.join("Alex"));
            assertEquals(250.0, alexAgain.balance());
            assertEquals(2, alexAgain.kills());
            assertEquals(1, alexAgain.deaths());
            assertTrue(alexAgain.playtime() >= 1);
            assertEquals(1, server.plugin().users().get(server.join("Bob")).kills());
        }
    }
}
