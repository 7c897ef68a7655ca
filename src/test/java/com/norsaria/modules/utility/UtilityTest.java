/*
 * Runs the utility module's commands as real players, ops or players granted single permission
 * nodes, and checks both the reply lines and the resulting game state, such as flight, health,
 * potion effects, game mode, location, world time and weather. The helper with joins a player and
 * grants only the nodes a test needs, so permission refusals can be shown next to success. Several
 * tests quit and rejoin to show that a toggle is stored per player and restored on join. Two tests
 * answer a lookup later, so they wait for the line instead of reading the command's output.
 */
package com.norsaria.modules.utility;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Fly, god, vanish, heal and the other player tools, teleports, world commands, menus and sudo. */
class UtilityTest extends ServerTest {

    static Player with(String name, String... nodes) {
        // Grants exactly the nodes passed, so the player lacks everything else, such as the
        // .others variants.
        Player player = server.join(name);
        server.grant(player, nodes);
        return player;
    }

    static Location at(Player player, double x, double y, double z) {
        // Builds a location in the player's current world, used to place players before distance
        // and teleport checks.
        return new Location(player.getWorld(), x, y, z);
    }

    @Test
    void flyTogglesAndComesBackOnJoin() {
        Player ada = with("Ada", "core.fly");
        assertTrue(saw(server.run(ada, "fly"), "flight on."));
        assertTrue(ada.getAllowFlight());
        server.quit(ada);
        // Quitting and joining again gives a new player object, and flight is on again for it.
        assertTrue(server.join("Ada").getAllowFlight());
        Player ben = with("Ben", "core.fly");
        assertTrue(saw(server.run(ben, "fly Ada"), "you don't have permission"));
        // The console has no self to target, so it must name a player.
        assertTrue(saw(server.console("fly"), "usage: /fly <player>"));
    }

    @Test
    void godModeCancelsDamage() {
        Player ace = server.op("Ace");
        Player foe = server.join("Foe");
        // Both players turn PvP on, with its confirmation, so the attacks can land at all.
        for (Player player : List.of(ace, foe)) server.run(player, "pvp enable confirm");
        server.run(ace, "god");
        server.host.players.attack(foe, ace);
        // With god on, a hit leaves health at the full 20. The second /god turns it off and the
        // next hit lowers it.
        assertEquals(20, ace.getHealth());
        server.run(ace, "god");
        server.host.players.attack(foe, ace);
        assertTrue(ace.getHealth() < 20);
    }

    @Test
    void vanishHidesFromPlayersWithoutSeePermission() {
        Player val = server.op("Val");
        Player ned = server.join("Ned");
        assertTrue(saw(server.run(val, "vanish"), "you vanished."));
        assertFalse(ned.canSee(val));
        assertTrue(val.hasMetadata("vanished"));
        // /list run by another player leaves the vanished name out.
        assertFalse(saw(server.run(ned, "list"), "Val"));
        // The actionbar reminder is checked only after 40 ticks.
        server.tick(40);
        assertTrue(saw(server.seen(val), "[Val actionbar] you are vanished"));
        assertTrue(saw(server.run(val, "vanish"), "you are visible again."));
        assertTrue(ned.canSee(val));
    }

    @Test
    void nightVisionStaysOnAcrossLogins() {
        Player nox = server.op("Nox");
        assertTrue(saw(server.run(nox, "nv"), "night vision on."));
        server.quit(nox);
        nox = server.join("Nox");
        assertTrue(nox.hasPotionEffect(PotionEffectType.NIGHT_VISION));
        assertTrue(saw(server.run(nox, "nv"), "night vision off."));
        assertFalse(nox.hasPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void healAndFeedRestoreAndCoolDown() {
        // A 60-second cooldown makes the second /heal answer "1m". It is set back to 0 at the end
        // because the config is shared.
        server.plugin().modules().get(UtilityModule.class).config().set("heal.cooldown", 60);
        Player hue = with("Hue", "core.heal", "core.feed", "core.feed.others");
        Player ivo = server.join("Ivo");
        hue.setHealth(5);
        assertTrue(saw(server.run(hue, "heal"), "you were healed."));
        assertEquals(20, hue.getHealth());
        assertTrue(saw(server.run(hue, "heal"), "wait 1m before doing that again."));
        ivo.setFoodLevel(3);
        // Feeding Ivo needs core.feed.others; Ivo's food goes from 3 to the full 20.
        assertTrue(saw(server.run(hue, "feed Ivo"), "fed Ivo."));
        assertEquals(20, ivo.getFoodLevel());
        server.plugin().modules().get(UtilityModule.class).config().set("heal.cooldown", 0);
    }

    @Test
    void gamemodeAndItsShortFormsChangeTheMode() {
        Player gil = server.op("Gil");
        Player pat = server.join("Pat");
        assertTrue(saw(server.run(gil, "gamemode creative"), "game mode: Creative."));
        assertEquals(GameMode.CREATIVE, gil.getGameMode());
        assertTrue(saw(server.run(gil, "gamemode blah"), "blah is not a game mode."));
        // gmsp is the short form for spectator and takes a target player.
        assertTrue(saw(server.run(gil, "gmsp Pat"), "Pat's game mode: Spectator."));
        assertEquals(GameMode.SPECTATOR, pat.getGameMode());
        assertTrue(saw(server.console("gmc"), "usage: /gmc <player>"));
    }

    @Test
    void speedMapsOneToTenOntoTheGameSpeeds() {
        Player sid = server.op("Sid");
        assertTrue(saw(server.run(sid, "speed 10"), "your walk speed is 10."));
        // The speed range is 1 to 10, so 11 is refused. "reset" sets both walk and fly speed to 1.
        assertTrue(saw(server.run(sid, "speed 11"), "speed goes from 1 to 10."));
        assertTrue(saw(server.run(sid, "speed 3 fly"), "your fly speed is 3."));
        assertTrue(saw(server.run(sid, "speed reset"), "your walk and fly speed is 1."));
    }

    @Test
    void invseeIsReadOnlyWithoutModifyAndEnderchestOpens() {
        Player eli = with("Eli", "core.invsee", "core.enderchest", "core.enderchest.others");
        Player tia = server.join("Tia");
        tia.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
        assertTrue(saw(server.run(eli, "invsee Eli"), "that is your own inventory."));
        assertTrue(saw(server.run(eli, "invsee Tia"), "viewing Tia's inventory (read only)."));
        // Clicking raw slot 0 of the read-only view must leave Tia's three diamonds in place.
        server.click(eli, 0, ClickType.LEFT);
        assertEquals(3, tia.getInventory().getItem(0).getAmount());
        assertTrue(saw(server.run(eli, "enderchest Tia"), "opened Tia's ender chest."));
        assertTrue(server.menu(eli).startsWith("Menu \"Ender Chest\""), server.menu(eli));
    }

    @Test
    void hatWearsTheHeldItemAndRepairFixesIt() {
        Player hal = server.op("Hal");
        hal.getInventory().clear();
        // /hat with an empty hand is refused; the inventory is cleared just before.
        assertTrue(saw(server.run(hal, "hat"), "hold the item you want to wear."));
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        Damageable meta = (Damageable) sword.getItemMeta();
        // Damage 100 makes the sword count as damaged, so /repair has something to fix. The second
        // /repair then finds no damage.
        meta.setDamage(100);
        sword.setItemMeta(meta);
        hal.getInventory().setItemInMainHand(sword);
        assertTrue(saw(server.run(hal, "repair"), "your item was repaired."));
        assertFalse(((Damageable) hal.getInventory().getItemInMainHand().getItemMeta()).hasDamage());
        assertTrue(saw(server.run(hal, "repair"), "your item isn't damaged."));
        server.run(hal, "hat");
        assertEquals(Material.DIAMOND_SWORD, hal.getInventory().getHelmet().getType());
    }

    @Test
    void pingPlaytimeAndSeenAnswer() {
        Player pim = server.join("Pim");
        Player old = server.join("Oldie");
        // The test server reports a ping of 0ms.
        assertTrue(saw(server.run(pim, "ping"), "your ping: 0ms"));
        assertTrue(saw(server.run(pim, "playtime"), "you have played"));
        assertTrue(saw(server.run(pim, "seen Oldie"), "Oldie is online now"));
        server.quit(old);
        // Once Oldie is offline, the lookup is answered later, so the test waits for the line.
        server.run(pim, "seen Oldie");
        assertTrue(server.await(pim, "Oldie was last seen"));
        server.run(pim, "seen Nobody");
        assertTrue(server.await(pim, "Nobody has never joined."));
    }

    @Test
    void nearListsPlayersAroundAndTopClimbs() {
        Player nia = server.op("Nia");
        Player rob = server.join("Rob");
        nia.teleport(at(nia, 300.5, 65, 300.5));
        rob.teleport(at(nia, 304.5, 65, 300.5));
        // Rob stands 4 blocks away on x, from 300.5 to 304.5, so a radius of 10 lists him at 4m.
        assertTrue(saw(server.run(nia, "near 10"), "within 10 blocks (1): Rob (4m)"));
        assertTrue(saw(server.run(nia, "near 9999"), "the radius goes from 1 to 500."));
        assertTrue(saw(server.run(nia, "top"), "you are already on top."));
        // A stone placed at y 70 above Nia makes /top climb onto it, and Nia lands at y 71, the
        // block above the stone.
        server.host.worlds.place(nia, nia.getWorld().getBlockAt(300, 70, 300), Material.STONE);
        assertTrue(saw(server.run(nia, "top"), "you climbed to the top."));
        assertEquals(71, nia.getLocation().getBlockY());
    }

    @Test
    void tpAndTphereMovePlayers() {
        Player tim = server.op("Tim");
        Player una = server.join("Una");
        una.teleport(at(una, 40.5, 65, 40.5));
        assertTrue(saw(server.run(tim, "tp Una"), "teleported to Una."));
        assertEquals(40, tim.getLocation().getBlockX());
        server.run(tim, "tp 10 70 -3");
        // Block coordinates are centred: x 10 becomes 10.5 and z −3 becomes −2.5, the middle of
        // the block that runs from −3 to −2.
        assertEquals(10.5, tim.getLocation().getX());
        assertEquals(-2.5, tim.getLocation().getZ());
        assertTrue(saw(server.run(tim, "tphere Una"), "teleported Una to you."));
        assertEquals(10, una.getLocation().getBlockX());
        // Targeting yourself with /tphere is refused.
        assertTrue(saw(server.run(tim, "tphere Tim"), "you can't teleport yourself to yourself."));
    }

    @Test
    void suicideKillsAndTellsEveryone() {
        Player sal = with("Sal", "core.suicide");
        Player wit = server.join("Wit");
        server.run(sal, "suicide");
        assertEquals(0, sal.getHealth());
        assertTrue(saw(server.seen(wit), "Sal took their own life."));
    }

    @Test
    void dayNightSunAndRainChangeTheWorld() {
        Player wes = server.op("Wes");
        assertTrue(saw(server.run(wes, "night"), "it is now night in world."));
        // /night sets the world time to 13000.
        assertEquals(13000, wes.getWorld().getTime());
        server.run(wes, "rain");
        assertTrue(wes.getWorld().hasStorm());
        server.run(wes, "sun");
        assertFalse(wes.getWorld().hasStorm());
        assertTrue(saw(server.run(wes, "day nowhere"), "there is no world named nowhere."));
        // From the console, /day needs a world name.
        assertTrue(saw(server.console("day"), "usage: /day <world>"));
    }

    @Test
    void stationsOpenAndTrashDestroysWhatIsLeft() {
        Player sam = server.op("Samo");
        server.run(sam, "craft");
        assertTrue(server.menu(sam).startsWith("Menu \"Crafting\""), server.menu(sam));
        sam.getInventory().clear();
        sam.getInventory().setItem(0, new ItemStack(Material.DIRT, 10));
        server.run(sam, "trash");
        // The two clicks move the ten dirt into the trash window. Closing it and waiting one tick
        // destroys them, and the player has no dirt left.
        server.click(sam, 63, ClickType.LEFT);
        server.click(sam, 0, ClickType.LEFT);
        server.host.items.close(sam);
        server.tick(1);
        assertTrue(saw(server.seen(sam), "destroyed 10 items."));
        assertFalse(sam.getInventory().contains(Material.DIRT));
    }

    @Test
    void linksStatsAndSettingsServePlayers() {
        Player lia = server.join("Lia");
        assertTrue(saw(server.run(lia, "discord"), "join our discord: discord.gg/example"));
        server.run(lia, "stats");
        assertTrue(server.menu(lia).contains("kills: 0"), server.menu(lia));
        assertTrue(saw(server.run(lia, "stats Ada"), "you don't have permission"));
        server.run(lia, "settings");
        // Slot 13 of the settings menu toggles mention sounds, stored as the user flag
        // chat.mentions. The flag reads false afterwards, even though its default is true.
        assertTrue(saw(server.click(lia, 13, ClickType.LEFT), "mention sounds: off"));
        assertFalse(server.plugin().users().get(lia).flag("chat.mentions", true));
    }

    @Test
    void sudoRunsAsAnotherPlayer() {
        Player boss = server.op("Boss");
        Player kit = server.join("Kitt");
        // A "c:" prefix makes Kitt say the rest in chat, which others see as "Kitt » hello all".
        server.run(boss, "sudo Kitt c:hello all");
        assertTrue(saw(server.seen(kit), "Kitt » hello all"));
        assertTrue(saw(server.run(boss, "sudo Nobody list"), "no player named Nobody was found."));
        Player sub = with("Sub", "core.sudo");
        Player vip = with("Vip", "core.sudo.exempt");
        // Sub holds only core.sudo, so Vip's core.sudo.exempt blocks the command and Vip never
        // sees the message.
        assertTrue(saw(server.run(sub, "sudo Vip c:owned"), "you don't have permission"));
        assertFalse(saw(server.seen(vip), "Vip » owned"));
    }
}
