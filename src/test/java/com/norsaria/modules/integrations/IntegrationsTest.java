/*
 * Tests the PlaceholderAPI, Vault and NuVotifier hooks and the Discord webhook relay on a server
 * started with those plug-ins and a local Discord webhook receiver. start writes the integrations
 * settings first, then starts the server itself with the extra plug-ins rather than through
 * super.start. stop closes the server before the receiver. posted polls the receiver, since
 * messages arrive some time after the action that causes them. Some tests change module config at
 * runtime and set it back afterwards, so later tests see the usual values.
 */
package com.norsaria.modules.integrations;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.services.Discord;

/** The PlaceholderAPI, Vault and Votifier hooks and the Discord relay, with those plug-ins and a Discord stand-in. */
class IntegrationsTest extends ServerTest {

    static Discord discord;
    static Player admin;

    @BeforeAll
    @Override
    protected void start() throws Exception {
        discord = new Discord(0);
        // Discord is on with a default webhook url, a 100 ms rate limit and a 1 second poll for
        // punishments.
        TestServer.settings(dir, "integrations", Map.of("discord.enabled", true, "discord.default-url", discord.webhook("1"),
                "discord.rate-limit-ms", 100, "discord.punishment-poll-seconds", 1));
        server = TestServer.start(dir, "Vault", "PlaceholderAPI", "NuVotifier");
        admin = server.op("Admin");
    }

    @AfterAll
    @Override
    protected void stop() {
        super.stop();
        discord.close();
    }

    /** Waits for a Discord message containing the text. */
    static boolean posted(String text) {
        // until returns whether a match showed up in time, and callers assert on that result.
        return server.until(() -> discord.received().stream().anyMatch(m -> m.text().contains(text)));
    }

    static <T> T provider(Class<T> type) {
        // getProvider is read straight off the registration, so an unregistered type fails the
        // test with an exception.
        return Bukkit.getServicesManager().getRegistration(type).getProvider();
    }

    static IntegrationsModule module() {
        return server.plugin().modules().get(IntegrationsModule.class);
    }

    @Test
    void statusShowsEachHookAndNeedsTheAdminNode() {
        List<String> status = server.run(admin, "/core integrations");
        assertTrue(saw(status, "PlaceholderAPI: on (%core_...% placeholders)"), status.toString());
        assertTrue(saw(status, "Votifier: on (nuvotifier 1.0)"), status.toString());
        assertTrue(saw(status, "Vault: on (permission + chat)"), status.toString());
        assertTrue(saw(status, "Discord: on (13 channel(s))"), status.toString());
        Player ivy = server.join("Ivy");
        // Without the admin node the command is refused.
        assertTrue(saw(server.run(ivy, "/core integrations"), "you don't have permission"));
    }

    @Test
    void testPostsTheTemplateToTheChannelsWebhook() {
        assertTrue(saw(server.run(admin, "/core integrations test join"), "test message queued for the join channel."));
        assertTrue(posted("Test message from NorsaRia for the join channel."));
        assertTrue(saw(server.run(admin, "/core integrations test"), "usage: /core integrations test (channel)"));
        module().config().set("discord.channels.vote.enabled", false);
        // A disabled channel cannot be tested; the flag is set back right after.
        assertTrue(saw(server.run(admin, "/core integrations test vote"), "could not send to vote"));
        module().config().set("discord.channels.vote.enabled", true);
    }

    @Test
    void placeholdersAnswerForOnlineAndOfflinePlayers() {
        Player amy = server.join("Amy");
        // Unknown placeholders are left as written. A new player starts with a balance of 100.00,
        // the rank member and 0 kills.
        assertEquals("100.00 member 0 %core_nope%", PlaceholderAPI.setPlaceholders(amy, "%core_balance% %core_rank% %core_kills% %core_nope%"));
        Player ned = server.join("Ned");
        server.console("eco give Ned 1000");
        server.run(ned, "team create Pack PCK");
        // The tag comes back with its colour codes and is compared as a whole.
        assertEquals("§8[§x§c§0§8§4§f§cᴘᴄᴋ§8]§r ", PlaceholderAPI.setPlaceholders(ned, "%core_team_tag%"));
        server.console("eco give Amy 50");
        OfflinePlayer offline = Bukkit.getOfflinePlayer(amy.getUniqueId());
        server.quit(amy);
        // Once Amy is offline, the placeholder is polled until the 50 she was given shows up: 100
        // + 50 = $150.
        server.until(() -> PlaceholderAPI.setPlaceholders(offline, "%core_balance_formatted%").equals("$150"));
        assertEquals("$150 member", PlaceholderAPI.setPlaceholders(offline, "%core_balance_formatted% %core_rank%"));
    }

    @Test
    void vaultPermissionNodesAreKeptAndAppliedOnJoin() {
        Permission permission = provider(Permission.class);
        Player ben = server.join("Ben");
        // playerAdd works on an online player, and the node is kept and applied again when Ben
        // rejoins.
        assertTrue(permission.playerAdd(null, ben, "fly.use"));
        assertTrue(ben.hasPermission("fly.use"));
        server.quit(ben);
        // Changes to an offline player are refused.
        assertFalse(permission.playerAdd(null, Bukkit.getOfflinePlayer("Ben"), "home.set"), "only online players change");
        ben = server.join("Ben");
        assertTrue(ben.hasPermission("fly.use"), "applied again on join");
        assertTrue(permission.playerRemove(null, ben, "fly.use"));
        assertFalse(ben.hasPermission("fly.use"));
        // Removing a node that is not there returns false.
        assertFalse(permission.playerRemove(null, ben, "fly.use"));

        assertEquals("member", permission.getPrimaryGroup(null, ben));
        assertFalse(permission.playerAddGroup(null, ben, "no-such-rank"));
        // A name that is not a plain player name is refused.
        assertFalse(permission.playerAddGroup(null, "Ben;op", "member"));
        // The console message count grows, showing that playerAddGroup runs rank set as a console
        // command.
        int from = server.host.commands.consoleMessages().size();
        assertTrue(permission.playerAddGroup(null, ben, "member"));
        assertTrue(server.host.commands.consoleMessages().size() > from, "rank set ran on the console");
    }

    @Test
    void vaultChatAnswersFromRanks() {
        Chat chat = provider(Chat.class);
        Player cal = server.join("Cal");
        assertEquals("member", chat.getPlayerInfoString(null, "Cal", "rank", "?"));
        // An unknown player gets the default value passed in.
        assertEquals("?", chat.getPlayerInfoString(null, "Nobody", "rank", "?"));
        assertEquals("", chat.getPlayerPrefix(null, Bukkit.getOfflinePlayer("Nobody")));
        // A player's prefix is the prefix of their rank, member here.
        assertEquals(chat.getGroupPrefix(null, "member"), chat.getPlayerPrefix(null, cal));
    }

    @Test
    void votesGoToTheNetworkRewardsAndAreAnnounced() {
        Player dee = server.join("Dee");
        List<String> seen = server.console("testvote Dee TopSite");
        // testvote feeds a vote through the Votifier hook. In network mode Dee is paid and told
        // the count, and the vote is announced in chat and on Discord.
        assertTrue(saw(seen, "gave Dee the rewards of 1 vote(s)."), seen.toString());
        assertTrue(saw(server.seen(dee), "thanks for voting! you have voted 1 time(s)."));
        assertTrue(saw(server.seen(admin), "Dee voted on TopSite - thank you!"));
        assertTrue(posted("**Dee** voted on TopSite."));

        int before = server.seen(admin).size();
        // A name with characters outside player names is dropped, so the admin sees no new line.
        server.console("testvote bad-name! TopSite");
        assertEquals(before, server.seen(admin).size(), "a bad name is ignored");
    }

    @Test
    void localVotesForOfflinePlayersArePaidOnJoin() {
        // Local mode pays votes for a player who is offline when they join, so after two votes
        // Fay's balance shows $200.
        module().config().set("votifier.mode", "local");
        try {
            server.quit(server.join("Fay"));
            server.console("testvote Fay SiteA");
            server.console("testvote Fay SiteB");
            Player fay = server.join("Fay");
            assertTrue(server.await(fay, "balance: $200"), server.seen(fay).toString());
        } finally {
            // Set back so other tests run in network mode.
            module().config().set("votifier.mode", "network");
        }
    }

    @Test
    void discordRelaysGameEvents() {
        // The startup message was posted when start booted the server.
        assertTrue(posted(":green_circle: NorsaRia has started."));
        Player eve = server.join("Eve");
        assertTrue(posted("**Eve** joined for the first time, welcome!"));
        server.chat(eve, "hello *world*");
        // Markdown characters in chat are escaped before relaying.
        assertTrue(posted("hello \\*world\\*"));
        Player gus = server.join("Gus");
        // Both players turn pvp on, and health 1 lets a single attack kill Eve.
        server.run(gus, "/pvp enable confirm");
        server.run(eve, "/pvp enable confirm");
        eve.setHealth(1);
        server.host.players.attack(gus, eve);
        server.tick(1);
        assertTrue(posted(":skull: Eve"));
        server.quit(gus);
        assertTrue(posted("**Gus** left the server"));
    }

    @Test
    void reportsHelpopStoreAndPunishmentsReachDiscord() {
        Player hal = server.join("Hal");
        server.tick(60);
        server.run(hal, "/report Admin flying around");
        assertTrue(posted("Report #1 **Hal** reported **Admin**: flying around"));
        server.run(hal, "/helpop how do I claim land");
        assertTrue(posted(":sos: **Hal** needs help: how do I claim land"));
        server.console("store test Hal coins");
        // Store order ids begin with test-, so only that prefix is matched.
        assertTrue(posted(":shopping_cart: **Hal** received order test-"));
        server.tick(40);
        server.run(admin, "/mute Hal spam");
        assertTrue(posted("Mute #"));
        server.run(admin, "/unmute Hal");
        assertTrue(posted("of **Hal** was revoked by Admin."));
    }
}
