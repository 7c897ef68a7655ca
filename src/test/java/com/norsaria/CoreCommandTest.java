package com.norsaria;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.command.CoreCommand;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /core and its aliases, and the command framework's permission, player and error answers. */
class CoreCommandTest extends ServerTest {

    @Test
    void coreGivesPlayersHelpAndAdminsThePanel() {
        Player alex = server.join("Alex");
        List<String> help = server.run(alex, "/core");
        assertTrue(saw(help, "/core version - plugin info"), help.toString());
        assertFalse(saw(help, "reload"), help.toString());
        assertTrue(server.menu(alex).startsWith("No menu"));
        assertTrue(saw(server.run(alex, "/cots"), "/cots version"));
        assertTrue(saw(server.run(alex, "/smpcore nonsense"), "/smpcore version"));

        Player boss = server.op("Boss");
        assertTrue(saw(server.run(boss, "/core help"), "/core reload - reload every config"));
        server.run(boss, "/norsaria");
        String panel = server.menu(boss);
        assertTrue(panel.startsWith("Menu \"core panel\""), panel);
        assertTrue(panel.contains("9: GOLD_INGOT x1 \"economy\""), panel);
    }

    @Test
    void versionForAnyoneModulesForAdmins() {
        Player cara = server.join("Cara");
        assertTrue(saw(server.run(cara, "/core ver"), "norsaria v1.0.0 • 38/38 modules active • by NorsaRia"));
        assertTrue(saw(server.run(cara, "/core modules"), "you don't have permission to do that."));
        assertTrue(saw(server.run(cara, "/core reload"), "you don't have permission to do that."));

        List<String> list = server.console("/core modules").stream().filter(line -> line.startsWith(" ● ")).toList();
        assertEquals(38, list.size());
        assertTrue(list.contains(" ● economy (economy)") && list.contains(" ● claims (claims)"), list.toString());

        Player dora = server.op("Dora");
        server.run(dora, "/core panel");
        assertTrue(server.menu(dora).startsWith("Menu \"core panel\""));
    }

    @Test
    void commandsAnswerNoPermissionPlayersOnlyAndErrors() {
        Player eve = server.join("Eve");
        assertTrue(saw(server.run(eve, "/eco give Eve 5"), "norsaria » you don't have permission to do that."));
        assertTrue(saw(server.console("/pay Eve 5"), "norsaria » only players can use this command."));

        new CoreCommand(null, "explode").executor((sender, label, args) -> {
            throw new IllegalStateException("boom");
        }).register();
        assertTrue(saw(server.run(eve, "/explode"), "norsaria » something went wrong running that command; see the console."));
    }

    @Test
    void anAliasTakesOverAVanillaLabel() {
        Command vanilla = new Command("hush") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage("vanilla hush");
                return true;
            }
        };
        Map<String, Command> known = Bukkit.getCommandMap().getKnownCommands();
        known.put("hush", vanilla);
        known.put("minecraft:hush", vanilla);
        new CoreCommand(null, "quiet").aliases("hush")
                .executor((sender, label, args) -> sender.sendMessage("plugin hush")).register();
        assertTrue(saw(server.run(server.join("Finn"), "/hush"), "plugin hush"));
    }
}
