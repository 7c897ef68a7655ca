/*
 * Runs mob, item and spawner stacking through the shared test server; each test places its op at
 * its own spot, 100 blocks from the next, so entities from one test can't merge with another's.
 * Spawners are handed out with /stacker givespawner, placed or right-clicked through the host's
 * world helpers, and their stacked count is read from the module's spawner data. Sneaking is
 * switched through the Stand props map to choose between single and whole-stack actions.
 */
package com.norsaria.modules.stacker;

import static com.norsaria.TestServer.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsaria.ServerTest;
import com.norsaria.TestServer;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Stand;

/** Mob, item and spawner stacking, the spawner menu and /stacker, as a server and its players meet them. */
class StackerTest extends ServerTest {

    /**
     * Set once in setUp from the host's main world; every helper here looks up blocks and entities
     * in it.
     */
    static World world;

    @BeforeAll
    static void setUp() {
        world = server.host.worlds.main();
    }

    /** An op with an empty inventory, standing at x 65 z. */
    private static Player join(String name, double x, double z) {
        // Made op so the stacker commands and spawner actions are allowed; the ten ticks let join
        // handling finish before the inventory is cleared, so nothing given on join stays behind.
        Player player = server.op(name);
        server.tick(10);
        player.getInventory().clear();
        server.walk(player, x, z);
        return player;
    }

    /**
     * Looks within 12 blocks of the point at y 65 and filters by type, so each test counts only
     * the mobs in its own area.
     */
    private static List<LivingEntity> mobs(EntityType type, double x, double z) {
        return world.getNearbyLivingEntities(new Location(world, x, 65, z), 12, e -> e.getType() == type)
                .stream().toList();
    }

    private static String name(Entity entity) {
        // Entities without a custom name give null; otherwise the name is flattened to plain text,
        // where stack counts such as "3x zombie" show up.
        return entity.customName() == null ? null
                : TestServer.plain(PlainTextComponentSerializer.plainText().serialize(entity.customName()));
    }

    private static Block block(int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }

    private static void sneak(Player player, boolean on) {
        // Setting the sneaking property switches the player into sneak-only behaviour for the next
        // action.
        Stand.of(player).props().put("sneaking", on);
    }

    /** Gives the player typed spawners with /stacker and places one at the block. */
    private static void placeSpawner(Player player, String type, int amount, Block at) {
        server.run(player, "stacker givespawner " + player.getName() + " " + type + " " + amount);
        // Selects hotbar slot 0, where the given spawners land in the cleared inventory, before
        // placing.
        server.host.items.hold(player, 0);
        server.host.worlds.place(player, at, Material.SPAWNER);
        // Two ticks let the placed block be registered in the module's spawner data.
        server.tick(2);
    }

    private static int amount(Block spawner) {
        SpawnerData data = server.plugin().modules().get(StackerModule.class).spawners().get(spawner);
        // A block the module doesn't track counts as 0.
        return data == null ? 0 : data.amount();
    }

    @Test
    void naturalSpawnsJoinOneStackAndAKillTakesOneOff() {
        Player hunter = join("Hunter", 100.5, 100.5);
        // Three natural spawns a block apart merge into one entity whose name carries the count.
        for (int i = 0; i < 3; i++) world.spawnEntity(new Location(world, 101 + i, 65, 101), EntityType.ZOMBIE, SpawnReason.NATURAL);
        List<LivingEntity> zombies = mobs(EntityType.ZOMBIE, 101, 101);
        assertEquals(1, zombies.size());
        assertEquals("3x zombie", name(zombies.get(0)));

        world.spawnEntity(new Location(world, 101, 65, 101), EntityType.ZOMBIE, SpawnReason.COMMAND);
        // A command spawn is not in spawn-reasons, so it stays separate: the stack and the new
        // zombie make two.
        assertEquals(2, mobs(EntityType.ZOMBIE, 101, 101).size(), "a reason not in spawn-reasons does not stack");

        hunter.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        LivingEntity stack = zombies.get(0);
        // Killing the stack takes one off: the entity dies and a named entity carrying "2x zombie"
        // holds the rest.
        for (int i = 0; i < 3; i++) server.host.players.attack(hunter, stack);
        assertTrue(stack.isDead());
        LivingEntity rest = mobs(EntityType.ZOMBIE, 101, 101).stream().filter(e -> e.customName() != null).findFirst().orElseThrow();
        assertEquals("2x zombie", name(rest));

        // A radius of 0 is below the allowed range of 1 to 256.
        assertTrue(saw(server.run(hunter, "stacker clear 0"), "the radius must be between 1 and 256"));
        // Only mobs are cleared here, so the pile count is 0 and the 2x stack is removed.
        assertTrue(saw(server.run(hunter, "stacker clear 20 mobs"), "cleared 2 stacked mobs and 0 piled items within 20 blocks"));
        assertFalse(rest.isValid());
    }

    @Test
    void droppedItemsPileUpAndArePickedUpAFewStacksAtATime() {
        Player picker = join("Picker", 200.5, 200.5);
        Location at = new Location(world, 200.5, 65, 200.5);
        // Five stacks of 64 merge into one pile of 5 x 64 = 320.
        for (int i = 0; i < 5; i++) world.dropItemNaturally(at, new ItemStack(Material.COBBLESTONE, 64));
        List<Item> piles = world.getNearbyEntitiesByType(Item.class, at, 3).stream().toList();
        assertEquals(1, piles.size());
        assertEquals("320x cobblestone", name(piles.get(0)));

        // One pickup takes 256, four stacks of 64, leaving 64 on the pile, which stays valid.
        server.host.items.pickup(picker);
        assertEquals(256, server.count(picker, Material.COBBLESTONE));
        assertTrue(piles.get(0).isValid());
        assertEquals("64x cobblestone", name(piles.get(0)));
        // The second pickup takes the last 64 and the pile entity is removed.
        server.host.items.pickup(picker);
        assertFalse(piles.get(0).isValid());
    }

    @Test
    void placedSpawnersStackNearbyAndSpawnWholeBatches() {
        Player builder = join("Builder", 300.5, 300.5);
        Block first = block(302, 65, 300);
        // Three spawners are given and one placed, so the block holds 1 and two items remain in
        // hand.
        placeSpawner(builder, "skeleton", 3, first);
        assertEquals(1, amount(first));
        Block second = block(304, 65, 300);
        // A spawner placed two blocks away joins the first: the new block stays air and the count
        // rises to 2.
        server.host.worlds.place(builder, second, Material.SPAWNER);
        server.tick(2);
        assertEquals(Material.AIR, second.getType(), "folded into the spawner nearby");
        assertEquals(2, amount(first));
        // 16 is the stack limit shown in the message.
        assertTrue(saw(server.seen(builder), "+1 skeleton spawner: 2/16 stacked."));
        // Right-clicking the stacked block with the last spawner item adds it, making 3 and
        // emptying the hand.
        server.host.worlds.use(builder, first);
        assertEquals(3, amount(first), "right-clicking with a spawner item adds it");
        assertTrue(builder.getInventory().getItemInMainHand().isEmpty(), "the item is used up");

        // A spawn cycle with 3 stacked spawners makes one entity counting 3 skeletons; the next
        // cycle adds 3 more to that same entity, 6 in all.
        server.host.worlds.spawnerSpawn(first);
        List<LivingEntity> skeletons = mobs(EntityType.SKELETON, 302, 300);
        assertEquals(1, skeletons.size());
        assertEquals("3x skeleton", name(skeletons.get(0)));
        server.host.worlds.spawnerSpawn(first);
        assertEquals(1, mobs(EntityType.SKELETON, 302, 300).size());
        assertEquals("6x skeleton", name(skeletons.get(0)));
    }

    @Test
    void theSpawnerMenuTakesOutAndPutsBack() {
        Player keeper = join("Keeper", 400.5, 400.5);
        Block spawner = block(401, 65, 400);
        placeSpawner(keeper, "cow", 4, spawner);
        server.host.worlds.use(keeper, spawner);
        // Four given, one placed and two added by right-clicking: the block holds 3 and one item
        // stays in hand.
        server.host.worlds.use(keeper, spawner);
        assertEquals(3, amount(spawner));
        sneak(keeper, true);
        // Hotbar slot 5 is empty, and a sneaking right-click with it opens the spawner menu.
        server.host.items.hold(keeper, 5);
        server.host.worlds.use(keeper, spawner);
        sneak(keeper, false);
        String menu = server.menu(keeper);
        // The room left is 16 - 3 = 13.
        assertTrue(menu.contains("13: SPAWNER x1 \"cow spawner\" [stacked: 3/16 / room for 13 more.]"), menu);

        // Slot 11 takes one spawner out, leaving 2 in the block and a second item in the player's
        // inventory.
        assertTrue(saw(server.click(keeper, 11, ClickType.LEFT), "took 1x cow spawner out. (2 left)"));
        assertEquals(2, amount(spawner));
        // Shift-clicking slot 15 adds every carried spawner: the 2 carried go in, 2 + 2 = 4, so
        // the next plain click finds none.
        assertTrue(saw(server.click(keeper, 15, ClickType.SHIFT_LEFT), "added 2: 4/16 cow spawners."));
        assertTrue(saw(server.click(keeper, 15, ClickType.LEFT), "you carry no cow spawners"));

        server.walk(keeper, 420.5, 400.5);
        // Twenty blocks away the menu refuses to act and the count stays at 4.
        assertTrue(saw(server.click(keeper, 11, ClickType.LEFT), "you are too far from the spawner"));
        assertEquals(4, amount(spawner));
    }

    @Test
    void miningNeedsSilkTouchAndTakesOneOrTheWholeStack() {
        Player miner = join("Miner", 500.5, 500.5);
        Block spawner = block(501, 65, 500);
        // Three given, one placed and two added: the block holds 3 and nothing is left in hand.
        placeSpawner(miner, "pig", 3, spawner);
        server.host.worlds.use(miner, spawner);
        server.host.worlds.use(miner, spawner);
        assertEquals(3, amount(spawner));
        miner.setOp(false);

        miner.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE));
        // Without silk touch the break is cancelled and the count is untouched.
        assertFalse(server.host.worlds.breakBlock(miner, spawner));
        assertTrue(saw(server.seen(miner), "you need a silk touch pickaxe to mine spawners"));
        assertEquals(3, amount(spawner));

        ItemStack silk = new ItemStack(Material.DIAMOND_PICKAXE);
        silk.addUnsafeEnchantment(Enchantment.SILK_TOUCH, 1);
        miner.getInventory().setItemInMainHand(silk);
        // A plain break with silk touch mines one spawner, leaving 2 and the block in place.
        server.host.worlds.breakBlock(miner, spawner);
        assertTrue(saw(server.seen(miner), "you mined 1x pig spawner. (2 left)"));
        assertEquals(Material.SPAWNER, spawner.getType());
        sneak(miner, true);
        // A sneaking break mines the remaining 2 and the block becomes air; all 3 items end up in
        // the inventory.
        server.host.worlds.breakBlock(miner, spawner);
        sneak(miner, false);
        assertTrue(saw(server.seen(miner), "you mined 2x pig spawner. (0 left)"));
        assertEquals(Material.AIR, spawner.getType());
        assertEquals(3, server.count(miner, Material.SPAWNER));
    }

    @Test
    void stackerCommandChecksItsArguments() {
        Player admin = join("Admin", 600.5, 600.5);
        assertTrue(saw(server.run(admin, "stacker"), "usage: /stacker reload | info"));
        assertTrue(saw(server.run(admin, "stacker givespawner Nobody zombie"), "no player named Nobody was found"));
        assertTrue(saw(server.run(admin, "stacker givespawner Admin stone"), "stone is not a mob a spawner can hold"));
        assertTrue(saw(server.run(admin, "stacker givespawner Admin wither"), "wither is not a mob a spawner can hold"));
        // The amount range 1 to 2304 equals 36 slots of 64.
        assertTrue(saw(server.run(admin, "stacker givespawner Admin zombie 0"), "the amount must be between 1 and 2304"));
        // give with a minecraft: namespaced type is accepted as well as givespawner with a plain
        // name.
        assertTrue(saw(server.run(admin, "stacker give Admin minecraft:zombie 70"), "gave 70x zombie spawner to Admin"));
        assertEquals(70, server.count(admin, Material.SPAWNER));
        assertTrue(saw(server.run(admin, "stacker reload"), "stacker reloaded in"));
        // Guest is not made op, so /stacker info is refused for lack of permission.
        Player guest = server.join("Guest");
        assertTrue(saw(server.run(guest, "stacker info"), "you don't have permission"));
    }
}
