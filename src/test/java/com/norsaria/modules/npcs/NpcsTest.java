/*
 * Tests the /npc command against a running test server: creation and its errors, name lines, body
 * settings, click actions, crate NPCs, listing and moving, and protection. Tests share one server
 * through ServerTest, so each one joins its own players and works at its own x coordinate (100.5,
 * 200.5, 300.5 and on) to keep NPCs from overlapping. Helpers join a player and walk them to a
 * spot, fetch an NPC's live entity from NpcModule storage, and send a right click then return only
 * the chat lines it caused. Most checks run a command and match a fragment of the reply with saw.
 */
package com.norsaria.modules.npcs;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.compat.Compat;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /npc: making and shaping NPCs, what a click on one does, and that nothing hurts them. */
class NpcsTest extends ServerTest {

    /**
     * Joins the player and sets op before the 40-tick wait, then walks to the spot. Commands that
     * place an NPC use this spot, and look checks search around it.
     */
    private static Player join(String name, boolean op, double x, double z) {
        Player player = server.join(name);
        player.setOp(op);
        server.tick(40);
        server.walk(player, x, z);
        return player;
    }

    /**
     * Returns the entity currently recorded for the id. It is fetched again on every call because
     * the body can be replaced, as the respawn test shows.
     */
    private static LivingEntity body(String id) {
        return server.plugin().modules().get(NpcModule.class).storage().get(id).entity;
    }

    /** A right click on the NPC, as the console's use verb does it. */
    private static List<String> rightClick(Player player, String id) {
        // Counts the chat lines already seen, so only the lines after this index are returned.
        int from = server.seen(player).size();
        server.host.players.interact(player, body(id));
        // Actions run on the next tick, so one tick must pass before reading.
        server.tick(1);
        return server.since(player, from);
    }

    @Test
    void createPutsAMannequinWithItsNameWhereThePlayerStands() {
        Player ana = join("Ana", true, 100.5, 100.5);
        // A bare /npc prints the help list.
        assertTrue(saw(server.run(ana, "npc"), "/npc create <id> [skin] make one where you stand"));
        assertTrue(saw(server.run(ana, "npc foo"), "unknown subcommand. see /npc help."));
        assertTrue(saw(server.run(ana, "npc create"), "usage: /npc create <id> [skin]"));
        // Ids are checked before anything is spawned: "Bad!" fails on the "!" alone.
        assertTrue(saw(server.run(ana, "npc create Bad!"), "ids are 1 to 32 letters, digits, _ or -."));
        // The reply shows the id lower-cased: "Guide" becomes guide, and later lookups use the
        // lower-case id.
        assertTrue(saw(server.run(ana, "npc create Guide"), "npc guide created."));
        String seen = server.look(ana, 4);
        // The text display sits 2.1 blocks above the body (65.0 to 67.1). Its default text is the
        // id followed by a right-click hint.
        assertTrue(seen.contains("MANNEQUIN 100.5 65.0 100.5")
                && seen.contains("TEXT_DISPLAY 100.5 67.1 100.5: guide / right-click me"), seen);
        assertTrue(Compat.mannequins().isMannequin(body("guide")));
        assertTrue(saw(server.run(ana, "npc create guide"), "an npc named guide already exists."));
        assertTrue(saw(server.run(ana, "npc tp nobody"), "no npc named nobody."));
        // The console has no position to place an NPC at, so create is refused there.
        assertTrue(saw(server.console("npc create other"), "only players can use this command."));
        // Ari is joined without op, so create is refused for lack of permission.
        assertTrue(saw(server.run(join("Ari", false, 0.5, 0.5), "npc create mine"), "you don't have permission"));
    }

    @Test
    void nameLinesSetTheTextAboveTheNpc() {
        Player bea = join("Bea", true, 200.5, 100.5);
        server.run(bea, "npc create bob");
        // A "|" splits the name into lines: "<gold>Bob|<gray>Shop" gives two lines, and the reply
        // counts them.
        assertTrue(saw(server.run(bea, "npc name bob <gold>Bob|<gray>Shop"), "bob shows 2 lines."));
        assertTrue(saw(server.run(bea, "npc addline bob <red>Open"), "line 3 added to bob."));
        // removeline takes a 1-based index up to the current count, here 3 after addline.
        assertTrue(saw(server.run(bea, "npc removeline bob 9"), "9 is not a number from 1 to 3."));
        assertTrue(saw(server.run(bea, "npc removeline bob 1"), "line 1 of bob removed."));
        assertTrue(server.look(bea, 4).contains(": shop / open"), server.look(bea, 4));
        // The word none clears every line, and then no text display is left in the world.
        assertTrue(saw(server.run(bea, "npc name bob none"), "bob shows 0 lines."));
        assertFalse(server.look(bea, 4).contains("TEXT_DISPLAY"), server.look(bea, 4));
    }

    @Test
    void theBodyTakesSkinGearSizeTypePoseEffectAndAnimation() {
        Player cal = join("Cal", true, 300.5, 100.5);
        server.run(cal, "npc create smith");
        assertTrue(saw(server.run(cal, "npc skin smith bad-name!"), "a skin is a player name or a texture value."));
        assertTrue(saw(server.run(cal, "npc skin smith Notch"), "skin of smith set to Notch."));
        cal.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        cal.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET)); // and the starter chestplate
        // The count covers the hand item and the armour the player wears.
        assertTrue(saw(server.run(cal, "npc equip smith"), "smith wears your gear (3 items)."));
        assertEquals(Material.DIAMOND_SWORD, body("smith").getEquipment().getItem(EquipmentSlot.HAND).getType());
        // A scale of 0 falls outside 0.1 to 8 and gets the usage line.
        assertTrue(saw(server.run(cal, "npc scale smith 0"), "usage: /npc scale <id> <0.1 - 8>"));
        // 12 is not refused but capped at 8.0, and the SCALE attribute of the body reads 8.0.
        assertTrue(saw(server.run(cal, "npc scale smith 12"), "scale of smith: 8.0."));
        assertEquals(8.0, Compat.attribute(body("smith"), Compat.SCALE).getValue());
        assertTrue(saw(server.run(cal, "npc pose smith sneaking"), "smith is now sneaking."));
        assertTrue(saw(server.run(cal, "npc pose smith flying"), "usage: /npc pose <id> <"));
        assertTrue(saw(server.run(cal, "npc effect smith ring nope"), "no particle nope."));
        assertTrue(saw(server.run(cal, "npc effect smith ring flame"), "effect of smith: ring (flame)."));
        // Tab completion offers particle names after the effect shape.
        assertTrue(server.host.commands.complete(cal, "/npc effect smith ring ").contains("flame"));
        assertTrue(server.host.commands.complete(cal, "/npc type smith ").contains("creeper"));
        assertTrue(saw(server.run(cal, "npc lookclose smith maybe"), "usage: /npc lookclose <id> <true|false>"));
        assertTrue(saw(server.run(cal, "npc lookclose smith false"), "look-close of smith is off."));
        assertTrue(saw(server.run(cal, "npc type smith dragon"), "dragon is not a living entity type."));
        // Changing the type replaces the body with a creeper at the same spot.
        assertTrue(saw(server.run(cal, "npc type smith creeper"), "smith is now a creeper."));
        assertTrue(server.look(cal, 4).contains("CREEPER 300.5 65.0 100.5"), server.look(cal, 4));
        List<String> swell = server.run(cal, "npc animation smith swell");
        // Because the body is now a creeper, the swell animation is set without the hint that it
        // suits creepers best.
        assertTrue(saw(swell, "animation of smith: swell.") && !saw(swell, "swell looks best on a creeper"), swell.toString());
        assertTrue(saw(server.run(cal, "npc animation smith wobble"), "usage: /npc animation <id> <none|spin|"));
        List<String> info = server.run(cal, "npc info smith");
        // info repeats every setting made above in one view, so the test covers that each one was
        // kept.
        assertTrue(saw(info, "npc smith (creeper)") && saw(info, "skin: Notch, scale 8.0, pose sneaking")
                && saw(info, "look-close: off, effect: ring (flame), animation: swell"), info.toString());
    }

    /**
     * Seven actions are added, one of them with an unknown [bogus] tag. The test checks that a
     * click runs them for the clicking player, and that a second click inside the cooldown does
     * nothing.
     */
    @Test
    void aRightClickRunsTheActionsForTheClickingPlayerOnceInTheCooldown() {
        Player dee = join("Dee", true, 400.5, 100.5);
        server.run(dee, "npc create host");
        server.run(dee, "npc action add host [message] Hi {player}!");
        server.run(dee, "npc action add host [console] eco give {player} 5");
        // An unknown tag is still accepted and stored as action 3. It does nothing on a click and
        // does not stop the actions around it.
        server.run(dee, "npc action add host [bogus] nothing");
        // An action with no tag is a command run as the clicking player. It runs after the console
        // gave $5, so Vic's $100 shows as $105.
        server.run(dee, "npc action add host balance");
        server.run(dee, "npc action add host [actionbar] <green>Welcome");
        server.run(dee, "npc action add host [title] Hello|{player}");
        assertTrue(saw(server.run(dee, "npc action add host [broadcast] {player} met the host"), "action 7 of host:"));
        // Indexes run from 1 to the count, so 9 is refused while there are 7 actions.
        assertTrue(saw(server.run(dee, "npc action remove host 9"), "9 is not a number from 1 to 7."));
        List<String> list = server.run(dee, "npc action list host");
        assertTrue(saw(list, "actions of host (7):") && saw(list, "3. [bogus] nothing"), list.toString());

        Player vic = join("Vic", false, 402.5, 100.5);
        List<String> got = rightClick(vic, "host");
        // {player} becomes the clicker's name in every action, and the title action splits on "|"
        // into a title and a subtitle.
        assertTrue(saw(got, "[Vic] hi vic!") && saw(got, "your balance: $105") && saw(got, "[Vic actionbar] welcome")
                && saw(got, "[Vic title] hello | vic") && saw(got, "vic met the host"), got.toString());
        assertTrue(saw(server.seen(dee), "vic met the host"), "a broadcast reaches everyone");
        // A second click straight after the first returns no new lines at all.
        assertTrue(rightClick(vic, "host").isEmpty(), "a second click inside the cooldown is dropped");

        Player wes = join("Wes", false, 398.5, 100.5);
        // The health is read before the left click so it can be compared afterwards.
        double health = body("host").getHealth();
        server.host.players.attack(wes, body("host"));
        server.tick(1);
        assertTrue(saw(server.seen(wes), "[Wes] hi wes!"), "a left click runs the actions too");
        // The attack cancels the damage but still counts as a click on the NPC.
        assertEquals(health, body("host").getHealth(), "and does no harm");
        assertTrue(saw(server.run(dee, "npc action remove host 3"), "removed [bogus] nothing from host."));
    }

    @Test
    void aCrateNpcPreviewsOnLeftClickAndOpensOnRightClickHidingItsText() {
        Player eli = join("Eli", true, 500.5, 100.5);
        server.run(eli, "npc create box");
        // When the crate name is unknown, the reply lists the crates that exist, here only basic.
        assertTrue(saw(server.run(eli, "npc crate box nope"), "no crate nope. crates: basic."));
        assertTrue(saw(server.run(eli, "npc crate box basic"), "crate of box: basic."));
        server.run(eli, "crate animation basic world");

        Player fox = join("Fox", false, 502.5, 100.5);
        server.host.players.attack(fox, body("box"));
        server.tick(1);
        // A left click from a player without a key opens the reward preview menu.
        assertTrue(server.menu(fox).contains("Menu \"basic » rewards (1/1)\""), server.menu(fox));
        Player gem = join("Gem", false, 498.5, 100.5);
        // A right click without a key refuses to open the crate.
        assertTrue(saw(rightClick(gem, "box"), "you need a basic key to open this crate."));

        // The console gives Eli one basic key, so Eli's right click opens the crate.
        server.console("crate give Eli basic 1");
        rightClick(eli, "box");
        // While the crate animation runs, the NPC's text is hidden.
        assertTrue(server.look(eli, 4).contains("box / right-click me (hidden)"), server.look(eli, 4));
        // 300 ticks is 15 seconds at 20 ticks a second, enough for the reward to be given and the
        // text to come back.
        server.tick(300);
        assertTrue(saw(server.seen(eli), "from basic!"));
        assertFalse(server.look(eli, 4).contains("(hidden)"), "shown again once the crate is done");
    }

    @Test
    void theListTeleportsAndShowsInfoAndNpcsMoveCopyAndGo() {
        Player hal = join("Hal", true, 600.5, 100.5);
        server.run(hal, "npc create clerk");
        server.walk(hal, 610.5, 100.5);
        // The copy is placed at Hal's current spot, x 610.5, not at the original.
        assertTrue(saw(server.run(hal, "npc copy clerk clerk2"), "copied clerk to clerk2."));
        // The console gets the list as chat text, while a player gets a menu.
        assertTrue(saw(server.console("npc list"), "npcs: ") && saw(server.console("npc list"), "clerk, clerk2"));
        server.run(hal, "npc list");
        // The slot is found once and reused after the list is reopened, so this relies on the list
        // keeping its layout.
        int slot = server.slot(hal, "\"clerk\"");
        assertTrue(saw(server.click(hal, slot, ClickType.RIGHT), "npc clerk (mannequin)"));
        server.run(hal, "npc list");
        server.click(hal, slot, ClickType.LEFT);
        // A left click on the card teleports Hal to clerk at x 600.5.
        assertEquals(600.5, hal.getLocation().getX(), "a left click goes there");

        server.walk(hal, 620.5, 100.5);
        assertTrue(saw(server.run(hal, "npc movehere clerk"), "clerk moved to you."));
        // movehere moves the existing body to x 620.5 instead of making a new one.
        assertEquals(620.5, body("clerk").getLocation().getX());
        assertTrue(saw(server.console("npc remove clerk2"), "npc clerk2 removed."));
        server.walk(hal, 610.5, 100.5);
        // At x 610.5 with radius 3, clerk (now at 620.5) is out of range. So no mannequin proves
        // that clerk2, which stood here, is gone.
        assertFalse(server.look(hal, 3).contains("MANNEQUIN"), server.look(hal, 3));
        server.run(hal, "npc tp clerk");
        assertEquals(620.5, hal.getLocation().getX());
    }

    @Test
    void npcsTakeNoHarmComeBackWhenTheirBodyIsGoneAndMoveOnlyForPlayersNearby() {
        Player ivy = join("Ivy", true, 700.5, 100.5);
        server.run(ivy, "npc create guard");
        LivingEntity guard = body("guard");
        EntityDamageEvent fall = new EntityDamageEvent(guard, EntityDamageEvent.DamageCause.FALL, 5);
        // A fall damage event of 5 on the NPC comes back cancelled from the event bus.
        assertTrue(server.host.events.call(fall).isCancelled());
        assertTrue(server.host.events.call(new EntityCombustEvent(guard)).isCancelled());

        server.walk(ivy, 703.5, 100.5);
        server.tick(40);
        // Ivy stands 3 blocks east, along +x, and a yaw of -90 faces +x, with 2 degrees allowed
        // for rounding.
        assertEquals(-90, body("guard").getLocation().getYaw(), 2, "it turns to the player standing east of it");

        // The body is removed behind the module's back to see whether it is rebuilt.
        guard.remove();
        server.tick(40);
        // Within 40 ticks storage holds a new entity at the same spot, not the removed one.
        assertNotSame(guard, body("guard"));
        assertTrue(body("guard").isValid() && server.look(ivy, 5).contains("MANNEQUIN 700.5 65.0 100.5"), server.look(ivy, 5));

        server.run(ivy, "npc animation guard float");
        server.tick(10);
        // After 10 ticks with a player near, the float animation has lifted the body above 65.1.
        assertTrue(body("guard").getLocation().getY() > 65.1, "it floats while a player is near");
        // Moving Ivy 60 blocks away leaves no player near the NPC.
        server.walk(ivy, 760.5, 100.5);
        double y = body("guard").getLocation().getY();
        server.tick(10);
        // With no one near, the height stays the same over 10 ticks, so the animation is not
        // running.
        assertEquals(y, body("guard").getLocation().getY(), "with nobody in range it is left alone");
    }
}
