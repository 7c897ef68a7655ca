/*
 * Exercises the regions module on the test server's main world through /rg commands, wand clicks,
 * menu clicks and simulated block, movement, combat, spawn and explosion events. A single op
 * admin, shared by the whole class, builds regions with the region helper. That helper selects two
 * corners, expands them to full height, creates and flags the region, then moves the admin back to
 * 0, 0. Each test works in its own coordinate range, from the 100s up to the 700s. Visitors are
 * joined players without bypass, at least at first, so they meet the flags as ordinary players do.
 */
package com.norsaria.modules.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /region: the wand, regions and their flags, the menus, protection, entry and exit, saving. */
class RegionsTest extends ServerTest {

    /**
     * Created once and shared, so a corner selection or position left by one test carries into the
     * next unless it is reset.
     */
    static Player admin;

    @BeforeAll
    static void setUp() {
        admin = server.op("Admin");
        server.tick(5);
        // Every denial is told, however quickly they follow each other.
        module().config().set("protection.deny-message-cooldown-ms", 0);
    }

    static RegionsModule module() {
        return server.plugin().modules().get(RegionsModule.class);
    }

    static World world() {
        return server.host.worlds.main();
    }

    static Block ground(int x, int z) {
        return world().getBlockAt(x, 64, z);
    }

    static Player visitor(String name) {
        Player player = server.join(name);
        server.tick(5);
        return player;
    }

    static void put(Player player, int x, int z) {
        // The +0.5 puts the player in the middle of the block column, standing at y 65 on the y 64
        // ground block that ground() returns.
        player.teleport(new Location(world(), x + 0.5, 65, z + 0.5));
        server.tick(2);
    }

    static void walk(Player player, int x, int z) {
        // Walking, unlike put, is what the entry and exit flags are shown to stop in the tests
        // below.
        server.walk(player, x + 0.5, z + 0.5);
    }

    static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    /** A full-height region between two corners, made with /rg pos1, pos2, expand and create, then flagged. */
    static void region(String name, int x1, int z1, int x2, int z2, String... flags) {
        put(admin, x1, z1);
        server.run(admin, "rg pos1");
        put(admin, x2, z2);
        server.run(admin, "rg pos2");
        // Expanding vertically makes the region full height; rg info later shows such a region
        // running from y -64 to 319.
        server.run(admin, "rg expand vert");
        String created = text(server.run(admin, "rg create " + name));
        assertTrue(created.contains("region " + name + " created"), created);
        for (String flag : flags) server.run(admin, "rg flag " + name + " " + flag);
        // Sending the admin back to 0, 0 keeps it out of the new region for the rest of the test.
        put(admin, 0, 0);
    }

    @Test
    void wandClicksSetTheCornersAndCreateMakesTheRegion() {
        admin.getInventory().clear();
        server.run(admin, "rg wand");
        assertEquals(Material.BLAZE_ROD, admin.getInventory().getItemInMainHand().getType());
        // Hitting a block sets position 1 and using one sets position 2, as the messages below
        // show.
        server.host.worlds.hit(admin, ground(100, 100));
        server.host.worlds.use(admin, ground(110, 104));
        List<String> seen = server.seen(admin);
        assertTrue(text(seen).contains("position 1 set to 100, 64, 100"), text(seen));
        // 55 blocks is 11 x 1 x 5: x 100 to 110, one layer at y 64, z 100 to 104, both ends
        // counted.
        assertTrue(text(seen).contains("position 2 set to 110, 64, 104 (55 blocks)"), text(seen));

        assertTrue(text(server.run(admin, "rg create __gate")).contains("is not a valid name"));
        assertTrue(text(server.run(admin, "rg create gate nosuch")).contains("no template nosuch. templates: spawn, arena"));
        assertTrue(text(server.run(admin, "rg create gate")).contains("region gate created: 11x1x5 (55 blocks)"));
        // Names clash regardless of case: Gate is refused because gate exists.
        assertTrue(text(server.run(admin, "rg create Gate")).contains("a region named Gate exists already"));
        Region gate = module().region("gate");
        assertEquals(List.of(100, 64, 100, 110, 64, 104),
                List.of(gate.minX(), gate.minY(), gate.minZ(), gate.maxX(), gate.maxY(), gate.maxZ()));

        // The spawn template gives the new region priority 10 and pvp deny.
        server.run(admin, "rg create town spawn");
        assertEquals(10, module().region("town").priority());
        assertEquals("deny", module().region("town").flag(RegionFlag.PVP));

        Player other = server.op("Other");
        // Selections belong to each player, and the second op has made none.
        assertTrue(text(server.run(other, "rg create lonely")).contains("select two corners first"));
        assertTrue(text(server.console("rg wand")).contains("only players can use this command"));
    }

    @Test
    void flagsDecideWhatVisitorsMayDoByPriorityAndBypass() {
        region("keep", 200, 200, 220, 220, "block-break deny", "block-place deny");
        // yard covers the 210-220 corner of keep, so blocks there fall under both regions.
        region("yard", 210, 210, 220, 220, "block-break allow");
        Player vic = visitor("Vic");
        put(vic, 205, 205);

        assertFalse(server.host.worlds.breakBlock(vic, ground(205, 205)));
        // The cancelled break leaves the grass in place.
        assertEquals(Material.GRASS_BLOCK, ground(205, 205).getType());
        assertTrue(text(server.seen(vic)).contains("[Vic actionbar] you can't break blocks here."));
        server.host.worlds.place(vic, world().getBlockAt(205, 65, 206), Material.STONE);
        assertEquals(Material.AIR, world().getBlockAt(205, 65, 206).getType());

        // Equal priorities: deny wins; a higher priority decides.
        assertFalse(server.host.worlds.breakBlock(vic, ground(215, 215)));
        // At priority 5 against keep's 0, yard's allow decides.
        server.run(admin, "rg priority yard 5");
        assertTrue(server.host.worlds.breakBlock(vic, ground(215, 215)));
        assertTrue(text(server.run(admin, "rg priority yard high")).contains("high is not a usable number"));

        server.grant(vic, RegionsModule.PERM_BYPASS);
        // Permissions are recalculated after the grant, before the bypass is relied on.
        vic.recalculatePermissions();
        assertTrue(server.host.worlds.breakBlock(vic, ground(205, 205)));

        assertTrue(text(server.run(admin, "rg flag keep nope allow")).contains("no flag named nope"));
        assertTrue(text(server.run(admin, "rg flag keep pvp maybe")).contains("maybe is not allow, deny or unset"));
        // greeting-sound values must parse as sound keys, and Not!A:Key does not.
        assertTrue(text(server.run(admin, "rg flag keep greeting-sound Not!A:Key")).contains("is not a sound key"));

        Location inKeep = new Location(world(), 201, 65, 201);
        // Asked directly with no player: deny inside keep, but allow for an unknown flag, for the
        // text flag greeting, and at 199, 199 just outside keep.
        assertFalse(module().isAllowed(inKeep, "block-place", null));
        assertTrue(module().isAllowed(inKeep, "no-such-flag", null));
        assertTrue(module().isAllowed(inKeep, "greeting", null));
        assertTrue(module().isAllowed(new Location(world(), 199, 65, 199), "block-place", null));
    }

    @Test
    void entryAndExitFlagsHoldPlayersBackAndGreetingsShow() {
        region("vault", 300, 300, 310, 310, "entry deny");
        region("hall", 320, 300, 330, 310, "exit deny", "greeting Welcome to the hall");
        Player eve = visitor("Eve");
        put(eve, 295, 305);

        walk(eve, 301, 305);
        // Entry deny leaves Eve at x 295, where she started, instead of inside the vault at
        // 300-310.
        assertEquals(295, eve.getLocation().getBlockX());
        assertTrue(text(server.seen(eve)).contains("[Eve actionbar] you can't go in there."));

        put(eve, 316, 305);
        walk(eve, 321, 305);
        assertEquals(321, eve.getLocation().getBlockX());
        // The greeting shows as the subtitle under an empty main title.
        assertTrue(text(server.seen(eve)).contains("[Eve title]  | welcome to the hall"), text(server.seen(eve)));
        walk(eve, 316, 305);
        // Exit deny keeps her at 321, inside the hall.
        assertEquals(321, eve.getLocation().getBlockX());
        assertTrue(text(server.seen(eve)).contains("[Eve actionbar] you can't leave this area."));
    }

    @Test
    void flagsStopPvpMobSpawnsExplosionsAndContainers() {
        region("arena", 400, 400, 420, 420, "pvp deny", "mob-spawn deny", "explosions deny", "use-containers deny");
        Player ann = visitor("Ann");
        Player ben = visitor("Ben");
        // Both players turn their own pvp on first, so the refusal checked below comes from the
        // region.
        server.run(ann, "pvp enable confirm");
        server.run(ben, "pvp enable confirm");
        put(ann, 405, 405);
        put(ben, 406, 405);
        server.host.players.attack(ann, ben);
        // 20.0 is full health: the hit did no damage.
        assertEquals(20.0, ben.getHealth());
        assertTrue(text(server.seen(ann)).contains("[Ann actionbar] pvp is off here."));

        Entity zombie = world().spawnEntity(new Location(world(), 410, 65, 410), EntityType.ZOMBIE,
                CreatureSpawnEvent.SpawnReason.NATURAL);
        // The natural spawn inside arena leaves no entity the server can find, while the one at
        // 430, 430 outside stays.
        assertNull(server.host.players.getEntity(zombie.getUniqueId()));
        Entity outside = world().spawnEntity(new Location(world(), 430, 65, 430), EntityType.ZOMBIE,
                CreatureSpawnEvent.SpawnReason.NATURAL);
        assertEquals(outside, server.host.players.getEntity(outside.getUniqueId()));

        List<Block> blocks = new ArrayList<>(List.of(ground(419, 419), ground(421, 421)));
        server.host.events.call(new EntityExplodeEvent(outside, outside.getLocation(), blocks, 1f));
        // The explosion's block list is edited in place: 419, 419 inside arena is dropped and 421,
        // 421 outside is kept.
        assertEquals(List.of(ground(421, 421)), blocks);

        // The admin places the chest; Ann's use of it must open no menu.
        server.host.worlds.place(admin, world().getBlockAt(407, 65, 407), Material.CHEST);
        server.host.worlds.use(ann, world().getBlockAt(407, 65, 407));
        assertTrue(server.menu(ann).startsWith("No menu open"), server.menu(ann));
        assertTrue(text(server.seen(ann)).contains("you can't do that here (use-containers)"));
    }

    @Test
    void flagMenuCyclesStatesAndAsksTextInChat() {
        region("garden", 500, 500, 510, 510);
        server.run(admin, "rg flags garden");
        assertTrue(server.menu(admin).contains("flags: garden"), server.menu(admin));
        // Left clicks on slot 10 step block-break from unset to allow to deny, and a right click
        // clears it back to unset (null).
        server.click(admin, 10, ClickType.LEFT);
        assertEquals("allow", module().region("garden").flag(RegionFlag.BLOCK_BREAK));
        server.click(admin, 10, ClickType.LEFT);
        assertEquals("deny", module().region("garden").flag(RegionFlag.BLOCK_BREAK));
        server.click(admin, 10, ClickType.RIGHT);
        assertNull(module().region("garden").flag(RegionFlag.BLOCK_BREAK));

        // Slot 50 leads to the menu that holds text flags such as greeting.
        server.click(admin, 50, ClickType.LEFT);
        assertTrue(server.menu(admin).contains("greeting"), server.menu(admin));
        assertTrue(text(server.click(admin, 14, ClickType.LEFT)).contains("type the text in chat"));
        server.chat(admin, "Roses here");
        assertEquals("Roses here", module().region("garden").flag(RegionFlag.GREETING));
        // After the chat answer, the flags menu is shown again.
        assertTrue(server.menu(admin).contains("flags: garden"), "the menu comes back");
    }

    @Test
    void listInfoHereTeleportShowRedefineAndDelete() {
        region("mill", 600, 600, 610, 620, "fall-damage deny");
        server.run(admin, "rg list");
        // The region's paper item is found by its text, not by a fixed slot.
        assertTrue(text(server.click(admin, server.slot(admin, "PAPER x1 \"mill\""), ClickType.LEFT)).contains("region mill"));

        put(admin, 605, 605);
        String here = text(server.run(admin, "rg here"));
        assertTrue(here.contains("regions here (1)") && here.contains("mill priority 0, 1 flags"), here);
        String info = text(server.run(admin, "rg info"));
        // Expanded to full height, mill runs from y -64 to 319, and 11 x 384 x 21 gives 88,704
        // blocks.
        assertTrue(info.contains("from 600, -64, 600 to 610, 319, 620") && info.contains("fall-damage: deny"), info);
        assertTrue(text(server.console("rg info mill")).contains("size: 11x384x21 (88,704 blocks)"));
        assertTrue(text(server.run(admin, "rg show mill")).contains("showing the edges of mill for 8 seconds"));

        put(admin, 0, 0);
        // The teleport lands at 605, 65, 610, the middle of x 600-610 and z 600-620.
        server.run(admin, "rg tp mill");
        assertEquals(List.of(605, 65, 610), List.of(admin.getLocation().getBlockX(),
                admin.getLocation().getBlockY(), admin.getLocation().getBlockZ()));

        // pos1 is taken where tp left the admin (605, 65, 610) and pos2 at 600, 65, 600, so
        // redefine gives 6 x 1 x 11 = 66 blocks and minX 600.
        server.run(admin, "rg pos1");
        put(admin, 600, 600);
        server.run(admin, "rg pos2");
        assertTrue(text(server.run(admin, "rg redefine mill")).contains("mill now spans 6x1x11 (66 blocks)"));
        assertEquals(600, module().region("mill").minX());

        World nether = server.host.worlds.create("nether_test", World.Environment.NETHER);
        admin.teleport(new Location(nether, 0, 65, 0));
        server.tick(2);
        // Showing from another world is refused, and the reply names the world the region lies in.
        assertTrue(text(server.run(admin, "rg show mill")).contains("mill lies in world"));
        put(admin, 0, 0);

        assertTrue(text(server.run(admin, "rg delete mill")).contains("region mill deleted"));
        assertTrue(text(server.run(admin, "rg info mill")).contains("no region named mill"));
    }

    @Test
    void globalFlagsHoldWorldWideUntilARegionSaysOtherwise() {
        region("plot", 700, 700, 705, 705, "block-place allow");
        Player gil = visitor("Gil");
        // The world-wide deny stops placing at 690, 690 outside plot, while plot's own allow wins
        // at 701, 701.
        assertTrue(text(server.run(admin, "rg global world block-place deny")).contains("flag block-place of __global__ (world) set to deny"));
        server.host.worlds.place(gil, world().getBlockAt(690, 65, 690), Material.STONE);
        assertEquals(Material.AIR, world().getBlockAt(690, 65, 690).getType());
        server.host.worlds.place(gil, world().getBlockAt(701, 65, 701), Material.STONE);
        assertEquals(Material.STONE, world().getBlockAt(701, 65, 701).getType());
        assertTrue(text(server.console("rg global world")).contains("block-place: deny"));

        // Deleting __global__ clears the world's global flags, so placing at 690, 690 works again.
        assertTrue(text(server.run(admin, "rg delete __global__")).contains("the global flags of world were cleared"));
        server.host.worlds.place(gil, world().getBlockAt(690, 65, 690), Material.STONE);
        assertEquals(Material.STONE, world().getBlockAt(690, 65, 690).getType());
        assertTrue(text(server.run(admin, "rg global nowhere")).contains("no world named nowhere"));
    }
}
