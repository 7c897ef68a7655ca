package com.norsaria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Players;

/** What the owner changes in the files or the admin panel and /core reload: each on a fresh server. */
class CoreReloadTest {

    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    @TempDir
    Path dir;

    private static boolean unknown(List<String> lines) {
        return lines.stream().anyMatch(line -> line.endsWith(UNKNOWN));
    }

    private void edit(String file, Consumer<YamlConfiguration> change) throws Exception {
        File path = dir.resolve("plugins/NorsaRia/" + file).toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(path);
        change.accept(yaml);
        yaml.save(path);
    }

    @Test
    void reloadRereadsConfigModuleFilesAndCommandsYml() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            Player alex = server.join("Alex");
            assertFalse(unknown(server.run(alex, "/paytoggle")));
            edit("config.yml", yaml -> yaml.set("messages.reloaded", "Reloaded after <time> ms"));
            edit("modules/economy.yml", yaml -> yaml.set("messages.balance-self", "Cash <balance>"));
            edit("commands.yml", yaml -> {
                yaml.set("commands.paytoggle.enabled", false);
                yaml.set("commands.withdraw.aliases", List.of("cheque"));
            });

            List<String> answer = server.console("/core reload");
            assertTrue(answer.size() == 1 && answer.get(0).matches("norsaria » reloaded after \\d+ ms"), answer.toString());
            assertTrue(server.run(alex, "/balance").contains("[Alex] norsaria » cash $100"));
            assertTrue(unknown(server.run(alex, "/paytoggle")));
            assertTrue(unknown(server.run(alex, "/banknote")));
            assertFalse(unknown(server.run(alex, "/cheque")));
        }
    }

    @Test
    void messagesUseMiniMessagePrefixSmallCapsAndEmojis() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            Player alex = server.join("Alex");
            edit("config.yml", yaml -> {
                yaml.set("prefix", "<gold>Srv</gold> | ");
                yaml.set("messages.no-permission", "<red>No :heart: - read https://example.com/Rules or :nope:");
            });
            server.console("/core reload");
            assertTrue(said(server, alex, "/core reload").contains("ꜱʀᴠ | ɴᴏ ❤ - ʀᴇᴀᴅ https://example.com/Rules ᴏʀ :ɴᴏᴘᴇ:"));
            assertTrue(said(server, alex, "/core version").stream().anyMatch(line -> line.endsWith("• ʙʏ NorsaRia")));

            edit("config.yml", yaml -> yaml.set("font.convert-uppercase", false));
            server.console("/core reload");
            assertTrue(said(server, alex, "/core reload").contains("Sʀᴠ | Nᴏ ❤ - ʀᴇᴀᴅ https://example.com/Rules ᴏʀ :ɴᴏᴘᴇ:"));

            edit("config.yml", yaml -> {
                yaml.set("font.small-caps", false);
                yaml.set("emojis.enabled", false);
            });
            server.console("/core reload");
            assertTrue(said(server, alex, "/core reload").contains("Srv | No :heart: - read https://example.com/Rules or :nope:"));
        }
    }

    /** The chat lines, as sent, that the command brought the player. */
    private static List<String> said(TestServer server, Player player, String command) {
        int from = Players.of(player).messages().size();
        server.run(player, command);
        List<String> chat = Players.of(player).messages();
        return chat.subList(from, chat.size());
    }

    @Test
    void panelTogglesModulesReloadsClosesAndTheToggleSurvivesARestart() throws Exception {
        try (TestServer server = TestServer.start(dir)) {
            Player boss = server.op("Boss");
            server.run(boss, "/core");
            server.click(boss, 9, ClickType.LEFT); // economy
            assertFalse(server.plugin().modules().isActive("economy"));
            assertTrue(server.menu(boss).contains("9: GOLD_INGOT x1 \"economy\" [balance, pay, baltop, banknotes and /eco /  / status: disabled"));
            assertTrue(unknown(server.run(boss, "/balance")));
            server.run(boss, "/core");
            assertTrue(server.click(boss, 48, ClickType.LEFT).stream().anyMatch(l -> l.contains("everything reloaded in")));
            assertFalse(server.plugin().modules().isActive("economy"));
            server.click(boss, 50, ClickType.LEFT);
            assertTrue(server.menu(boss).startsWith("No menu"));

            server.restart();
            assertFalse(server.plugin().modules().isActive("economy"));
            assertTrue(server.console("/core version").get(0).contains("37/38 modules active"));
            boss = server.op("Boss");
            server.run(boss, "/core");
            server.click(boss, 9, ClickType.LEFT);
            assertTrue(server.plugin().modules().isActive("economy"));
            assertFalse(unknown(server.run(boss, "/balance")));
        }
    }
}
