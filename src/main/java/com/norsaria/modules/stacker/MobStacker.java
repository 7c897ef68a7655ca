/*
 * Keeps a stack count on mobs in their persistent data and folds new or nearby mobs of the same
 * kind into existing stacks, shown through a formatted custom name. Spawn events and spawner
 * batches go through absorb, which fills nearby stacks largest first and then, once a chunk holds
 * the configured number of stacks, fills those smallest first. A periodic mergeTask groups
 * eligible mobs by chunk and stack key and merges them. On death a stack either dies whole, with
 * XP and drops multiplied, or loses one mob and respawns the rest as a new entity; the wholeDeaths
 * map carries a whole death's count to a later split until the corpse leaves the world. Spawn
 * handling and merging check enabled, which stays false until load runs.
 */
package com.norsaria.modules.stacker;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import com.norsaria.compat.Compat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Stacks nearby mobs of the same kind into one entity whose custom name
 * shows the count, e.g. "20x Zombie".
 */
final class MobStacker implements Listener {

    /** Mob types that never stack. */
    private static final Set<EntityType> NEVER = EnumSet.of(
            EntityType.VILLAGER, EntityType.WANDERING_TRADER, EntityType.ENDER_DRAGON,
            EntityType.WITHER, EntityType.ELDER_GUARDIAN, EntityType.WARDEN,
            EntityType.PLAYER, EntityType.ARMOR_STAND, EntityType.ALLAY);

    /**
     * Owning module, used here for keys, config, naming, particles, the merge counter and the item
     * and spawner stackers.
     */
    private final StackerModule module;
    /**
     * Persistent data key holding the stack size as an INTEGER; its presence is what managed
     * tests, and a missing value is read as 1 by count.
     */
    private final NamespacedKey countKey;
    /** Marks mobs that came from a spawner. */
    private final NamespacedKey spawnerKey;
    /** Stack sizes of mobs that just died whole, kept until the corpse is removed so a split can inherit them. */
    private final Map<UUID, Integer> wholeDeaths = new HashMap<>();

    private boolean enabled;
    /**
     * Search radius in blocks for absorb and mergeTask; load keeps it at 0.5 or more.
     */
    private double radius;
    /**
     * Ceiling on one stack's count, at least 2 after load.
     */
    private int maxStack;
    /**
     * When non-empty, only these types stack; empty means every type not excluded some other way.
     */
    private Set<EntityType> onlyTypes = Set.of();
    private Set<EntityType> disabledTypes = Set.of();
    /**
     * Spawn reasons whose mobs are absorbed on spawn and count as merge eligible; SPAWNER in this
     * set is also what lets handleSpawnerSpawn take part.
     */
    private Set<CreatureSpawnEvent.SpawnReason> reasons = Set.of();
    /**
     * Causes of the last damage that make a stack die whole even while killWholeStack is off.
     */
    private Set<EntityDamageEvent.DamageCause> wholeCauses = Set.of();
    private boolean stackBabies;
    private boolean separateBabies;
    private boolean matchSheepColor;
    private boolean matchSlimeSize;
    private boolean mergeSpawnerWithNatural;
    private boolean killWholeStack;
    private boolean stackedAi;
    private boolean nameVisible;
    private boolean nameSingle;
    private boolean preventDespawn;
    private boolean hideNameBeforeDeath;
    /**
     * Limit on stacks sharing one stack key per chunk; 0 turns the limit off in both absorb and
     * mergeGroup.
     */
    private int maxStacksPerChunk;
    private boolean cancelWhenChunkFull;
    /**
     * Budget of item stacks one whole death may put into the drop list, shared by all drop types
     * of that death.
     */
    private int maxDropStacks;
    private String nameFormat;

    MobStacker(final StackerModule module) {
        this.module = module;
        this.countKey = module.key("mob_count");
        this.spawnerKey = module.key("spawner_mob");
    }

    /**
     * Reads every setting from the module config and clamps the numbers: radius at least 0.5,
     * max-stack at least 2, the per-chunk limit not negative and max-drop-stacks at least 1. Enum
     * names are upper-cased with Locale.ROOT so the config may use any case; an unknown name is
     * skipped, with a warning unless Compat.newerContent accepts it.
     */
    void load() {
        FileConfiguration c = module.config();
        this.enabled = c.getBoolean("mobs.enabled", true);
        this.radius = Math.max(0.5, c.getDouble("mobs.radius", 6.0));
        this.maxStack = Math.max(2, c.getInt("mobs.max-stack", 100));
        this.onlyTypes = types(c.getStringList("mobs.only-types"));
        this.disabledTypes = types(c.getStringList("mobs.disabled-types"));
        // Built as a new set and assigned only after the loop, so a reload replaces the previous
        // reasons instead of adding to them.
        Set<CreatureSpawnEvent.SpawnReason> r = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        for (String name : c.getStringList("mobs.spawn-reasons")) {
            try {
                r.add(CreatureSpawnEvent.SpawnReason.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (final IllegalArgumentException e) {
                if (!Compat.newerContent(name)) module.plugin().getLogger().warning("[stacker] Unknown spawn reason in mobs.spawn-reasons: " + name);
            }
        }
        this.reasons = r;
        Set<EntityDamageEvent.DamageCause> causes = EnumSet.noneOf(EntityDamageEvent.DamageCause.class);
        for (String name : c.getStringList("mobs.whole-stack-causes")) {
            try {
                causes.add(EntityDamageEvent.DamageCause.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (final IllegalArgumentException e) {
                if (!Compat.newerContent(name)) module.plugin().getLogger().warning("[stacker] Unknown damage cause in mobs.whole-stack-causes: " + name);
            }
        }
        this.wholeCauses = causes;
        this.stackBabies = c.getBoolean("mobs.stack-babies", true);
        this.separateBabies = c.getBoolean("mobs.separate-babies", true);
        this.matchSheepColor = c.getBoolean("mobs.match-sheep-color", true);
        this.matchSlimeSize = c.getBoolean("mobs.match-slime-size", true);
        this.mergeSpawnerWithNatural = c.getBoolean("mobs.merge-spawner-with-natural", false);
        this.killWholeStack = c.getBoolean("mobs.kill-whole-stack", false);
        this.stackedAi = c.getBoolean("mobs.stacked-mobs-ai", true);
        this.nameVisible = c.getBoolean("mobs.name-always-visible", true);
        this.nameSingle = c.getBoolean("mobs.name-single", false);
        this.preventDespawn = c.getBoolean("mobs.prevent-despawn", false);
        this.hideNameBeforeDeath = c.getBoolean("mobs.hide-name-before-death", true);
        this.maxStacksPerChunk = Math.max(0, c.getInt("mobs.max-stacks-per-chunk", 4));
        this.cancelWhenChunkFull = c.getBoolean("mobs.cancel-spawns-when-chunk-full", false);
        this.maxDropStacks = Math.max(1, c.getInt("mobs.max-drop-stacks", 16));
        this.nameFormat = c.getString("mobs.name-format", "<yellow><b><count>x</b></yellow> <white><mob>");
    }

    /**
     * Parses type names the same way load parses its enum lists; used for both only-types and
     * disabled-types.
     */
    private Set<EntityType> types(final List<String> names) {
        Set<EntityType> set = EnumSet.noneOf(EntityType.class);
        for (String name : names) {
            try {
                set.add(EntityType.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (final IllegalArgumentException e) {
                if (!Compat.newerContent(name)) module.plugin().getLogger().warning("[stacker] Unknown mob type: " + name);
            }
        }
        return set;
    }

    boolean enabled() {
        return enabled;
    }

    int maxStack() {
        return maxStack;
    }

    // -- stack state ----------------------------------------------------------------

    /** Whether the entity carries a stack count. */
    boolean managed(final Entity entity) {
        return entity.getPersistentDataContainer().has(countKey, PersistentDataType.INTEGER);
    }

    /**
     * Unmanaged mobs count as one and stored values below one are raised to one, so callers can
     * add and compare counts without special cases.
     */
    int count(final Entity entity) {
        Integer value = entity.getPersistentDataContainer().get(countKey, PersistentDataType.INTEGER);
        return value == null ? 1 : Math.max(1, value);
    }

    /** Tags the entity as spawner-spawned. */
    void markSpawnerMob(final Entity entity) {
        // Stored as a one-byte flag; spawnerMob only tests that it is present.
        entity.getPersistentDataContainer().set(spawnerKey, PersistentDataType.BYTE, (byte) 1);
    }

    boolean spawnerMob(final Entity entity) {
        return entity.getPersistentDataContainer().has(spawnerKey, PersistentDataType.BYTE);
    }

    /**
     * Stores the count, at least 1, and refreshes the name. With stacked-mobs-ai off it turns
     * awareness off for stacks above one and back on for singles, but leaves spawner mobs alone
     * when the spawner stacker keeps their AI off. This method only ever turns despawning off; a
     * stack that shrinks keeps that setting.
     */
    void setCount(final LivingEntity entity, final int count) {
        int n = Math.max(1, count);
        entity.getPersistentDataContainer().set(countKey, PersistentDataType.INTEGER, n);
        updateName(entity, n);
        if (entity instanceof Mob mob && !stackedAi && !spawnerNoAi(mob)) {
            mob.setAware(n <= 1);
        }
        if (preventDespawn && n > 1) {
            entity.setRemoveWhenFarAway(false);
        }
    }

    /**
     * True for spawner mobs whose AI the spawner stacker keeps off, so setCount does not switch
     * their awareness back on.
     */
    private boolean spawnerNoAi(final Mob mob) {
        return spawnerMob(mob) && module.spawners().spawnerMobsNoAi();
    }

    // -- naming ---------------------------------------------------------------------

    private void updateName(final LivingEntity entity, final int count) {
        // A single mob loses its name unless name-single is set, so a stack that shrinks to one
        // looks like a plain mob.
        if (count <= 1 && !nameSingle) {
            entity.customName(null);
            entity.setCustomNameVisible(false);
            return;
        }
        entity.customName(module.name(nameFormat, "mob", module.mobName(entity.getType()), count));
        entity.setCustomNameVisible(nameVisible);
    }

    // -- eligibility ----------------------------------------------------------------

    boolean stackable(final LivingEntity entity) {
        // Checks the cheap flags first, then type lists and world, then entity state; any failed
        // check keeps the mob single.
        if (!enabled || !(entity instanceof Mob) || entity instanceof Boss || entity.isDead()) return false;
        EntityType type = entity.getType();
        if (NEVER.contains(type)) return false;
        if (disabledTypes.contains(type)) return false;
        if (!onlyTypes.isEmpty() && !onlyTypes.contains(type)) return false;
        if (!module.worldEnabled(entity.getWorld())) return false;
        if (module.foreign(entity)) return false;
        // A custom name without a count key was not set by this stacker, so such mobs stay out;
        // stacks keep the names this class gives them.
        if (entity.customName() != null && !managed(entity)) return false;
        if (entity instanceof Tameable tameable && tameable.isTamed()) return false;
        if (entity.isLeashed() || entity.isInsideVehicle() || !entity.getPassengers().isEmpty()) return false;
        if (entity instanceof Raider raider && raider.isPatrolLeader()) return false;
        if (!stackBabies && entity instanceof Ageable ageable && !ageable.isAdult()) return false;
        // A mob that would always drop held items stays single, since merging removes the source
        // entity along with what it carries.
        return !holdsPickedUpItems(entity);
    }

    /** Whether the mob holds inventory or equipment it would always drop, such as picked-up items. */
    private static boolean holdsPickedUpItems(final LivingEntity entity) {
        // For equipment, only a drop chance of 1.0 or more marks an item as picked up; gear with a
        // lower chance does not block stacking.
        if (entity instanceof InventoryHolder holder && !holder.getInventory().isEmpty()) return true;
        EntityEquipment equipment = entity.getEquipment();
        if (equipment == null) return false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Slots this entity type cannot use are skipped.
            if (!entity.canUseEquipmentSlot(slot)) continue;
            ItemStack item = equipment.getItem(slot);
            if (item != null && !item.isEmpty() && equipment.getDropChance(slot) >= 1.0f) return true;
        }
        return false;
    }

    /**
     * Builds the string two mobs must share to stack: the type name plus optional parts for adult
     * or baby, slime size, sheep colour and spawner origin, each switched by config. Example with
     * default settings: an adult spawner zombie gives ZOMBIE|a|sp and a baby natural one
     * ZOMBIE|b|n, so they never merge.
     */
    private String stackKey(final LivingEntity entity) {
        StringBuilder key = new StringBuilder(entity.getType().name());
        if (separateBabies && entity instanceof Ageable ageable)
            key.append(ageable.isAdult() ? "|a" : "|b");
        if (matchSlimeSize && entity instanceof Slime slime)
            key.append("|s").append(slime.getSize());
        if (matchSheepColor && entity instanceof Sheep sheep) {
            DyeColor color = sheep.getColor();
            // A null colour is written as a dash, so sheep without a colour only match each other.
            key.append("|c").append(color == null ? "-" : color.name());
        }
        if (!mergeSpawnerWithNatural) key.append(spawnerMob(entity) ? "|sp" : "|n");
        return key.toString();
    }

    /** Managed and spawner mobs always qualify; others only if their spawn reason is configured. */
    private boolean mergeEligible(final LivingEntity entity) {
        // Existing stacks and spawner mobs join merges whatever their spawn reason; any other mob
        // must have spawned for a listed reason to be picked up by the merge task.
        if (!entity.isValid() || !stackable(entity)) return false;
        if (managed(entity) || spawnerMob(entity)) return true;
        CreatureSpawnEvent.SpawnReason reason = entity.getEntitySpawnReason();
        return reasons.contains(reason);
    }

    // -- spawning -------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(final CreatureSpawnEvent event) {
        // Runs at HIGH and skips cancelled spawns. The new mob offers one unit to nearby stacks;
        // if a stack took it, or a full chunk reports nothing left, the spawn is cancelled,
        // otherwise the mob spawns as a plain single.
        if (!enabled) return;
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Spawner spawns can come as a whole batch, which handleSpawnerSpawn takes as one amount,
        // so they are not counted here one by one.
        if (reason == CreatureSpawnEvent.SpawnReason.SPAWNER) return; // handled by handleSpawnerSpawn
        if (!reasons.contains(reason)) return;
        LivingEntity entity = event.getEntity();
        // Entities that already carry a count are left as they are, so a stack spawned with a
        // count is not folded away as a single unit.
        if (managed(entity) || !stackable(entity)) return;
        int left = absorb(entity, entity.getLocation(), 1);
        if (left <= 0) {
            event.setCancelled(true);
        }
    }

    /**
     * Stacks a spawner batch of {@code amount} mobs. Returns false if the
     * stacker does not handle it.
     */
    boolean handleSpawnerSpawn(final LivingEntity entity, final int amount, final Cancellable event) {
        // Returns false when disabled, when SPAWNER is not a listed reason or when the mob cannot
        // stack, telling the caller the batch was not handled. Otherwise a full absorb cancels the
        // spawn and any rest stays on this entity, capped at maxStack. Example: maxStack 100, one
        // nearby stack of 95 and a batch of 8 leave 3, so this mob spawns as a stack of 3.
        if (!enabled || !reasons.contains(CreatureSpawnEvent.SpawnReason.SPAWNER) || !stackable(entity)) return false;
        int left = absorb(entity, entity.getLocation(), Math.max(1, amount));
        if (left <= 0) event.setCancelled(true);
        else setCount(entity, Math.min(left, maxStack));
        return true;
    }

    /**
     * Folds {@code amount} fresh units into the nearby stacks of the same
     * kind and returns what could not be absorbed.
     */
    private int absorb(final LivingEntity fresh, final Location at, final int amount) {
        // Candidates are living entities of the same type within radius, other than the fresh mob,
        // sorted largest count first so big stacks fill before small ones; fill checks eligibility
        // and stack key on each. If units remain and the per-chunk limit is on, eligible same-key
        // entities in the fresh mob's chunk are counted, and once they reach the limit the rest
        // goes into them, smallest first.
        World world = at.getWorld();
        // Without a world there is nothing to search, so the whole amount is reported as not
        // absorbed.
        if (world == null) return amount;
        String key = stackKey(fresh);
        UUID self = fresh.getUniqueId();
        List<LivingEntity> targets = new ArrayList<>(
                world.getNearbyLivingEntities(at, radius, other -> other.getType() == fresh.getType()
                        && !other.getUniqueId().equals(self)));
        targets.sort(Comparator.comparingInt(this::count).reversed());
        int left = fill(targets, key, amount);
        if (left <= 0 || maxStacksPerChunk <= 0) return left;
        // Once the chunk already holds the maximum number of stacks, fill
        // those (smallest first) instead of adding another.
        Chunk chunk = at.getChunk();
        List<LivingEntity> inChunk = new ArrayList<>();
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof LivingEntity living && living.getType() == fresh.getType()
                    && !living.getUniqueId().equals(self) && mergeEligible(living)
                    && key.equals(stackKey(living))) inChunk.add(living);
        }
        // Below the limit a new stack is still allowed, so the leftover goes back to the caller.
        // Example: limit 4 with 3 same-key stacks in the chunk returns left unchanged; with 4 it
        // tries to top those up.
        if (inChunk.size() < maxStacksPerChunk) return left;
        inChunk.sort(Comparator.comparingInt(this::count));
        left = fill(inChunk, key, left);
        // With cancel-spawns-when-chunk-full, a chunk at its limit reports nothing left even when
        // every stack there is full, so the caller cancels the spawn and the extra units are not
        // spawned.
        return left > 0 && cancelWhenChunkFull ? 0 : left;
    }

    /** Adds up to {@code amount} to the matching targets and returns what is left. */
    private int fill(final List<LivingEntity> targets, final String key, int amount) {
        for (LivingEntity target : targets) {
            if (amount <= 0) break;
            if (!target.isValid() || !stackable(target) || !key.equals(stackKey(target))) continue;
            int count = count(target);
            int room = maxStack - count;
            if (room <= 0) continue;
            int add = Math.min(room, amount);
            setCount(target, count + add);
            amount -= add;
            module.mobMerges().addAndGet(add);
            module.particles(target.getLocation().add(0, target.getHeight() / 2.0, 0), "mob-merge");
        }
        return amount;
    }

    // -- merging --------------------------------------------------------------------

    /** Merges eligible mobs, grouped by chunk and stack key, in every enabled world. */
    void mergeTask() {
        // Groups are per chunk and stack key, so mobs only merge with same-kind mobs in the same
        // chunk, even when one across the chunk border is within radius. The squared radius lets
        // mergeGroup compare distances without square roots.
        if (!enabled) return;
        double radiusSq = radius * radius;
        for (World world : Bukkit.getWorlds()) {
            if (!module.worldEnabled(world)) continue;
            Map<Long, Map<String, List<LivingEntity>>> chunks = new HashMap<>();
            for (Mob mob : world.getEntitiesByClass(Mob.class)) {
                if (!mergeEligible(mob)) continue;
                Location loc = mob.getLocation();
                // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits; the mask
                // stops a negative Z from sign-extending over X. Example: block (-20, 35) is chunk
                // (-2, 2), giving 0xFFFFFFFE00000002.
                long chunk = ((long) (loc.getBlockX() >> 4) << 32)
                        | (loc.getBlockZ() >> 4) & 0xFFFFFFFFL;
                chunks.computeIfAbsent(chunk, k -> new HashMap<>())
                        .computeIfAbsent(stackKey(mob), k -> new ArrayList<>()).add(mob);
            }
            for (Map<String, List<LivingEntity>> groups : chunks.values()) {
                for (List<LivingEntity> group : groups.values()) {
                    // A lone mob has nothing to merge with.
                    if (group.size() > 1) mergeGroup(group, radiusSq);
                }
            }
        }
    }

    /**
     * First pass: in descending count order each target that is not full pulls in later, smaller
     * entries within radius until it is full, so mobs flow toward the largest stacks. Second pass
     * ignores distance: if more valid stacks remain than maxStacksPerChunk, the smallest are
     * poured into the largest. Removed sources stay in the list, which is why each access checks
     * isValid.
     */
    private void mergeGroup(final List<LivingEntity> group, final double radiusSq) {
        // Largest stacks absorb, strays flow into them.
        group.sort(Comparator.comparingInt(this::count).reversed());
        for (int i = 0; i < group.size(); i++) {
            LivingEntity target = group.get(i);
            // A target already emptied into an earlier stack is no longer valid, and a full one
            // cannot take more.
            if (!target.isValid() || count(target) >= maxStack) continue;
            Location at = target.getLocation();
            for (int j = i + 1; j < group.size(); j++) {
                LivingEntity source = group.get(j);
                if (!source.isValid() || source.getLocation().distanceSquared(at) > radiusSq) continue;
                merge(target, source);
                // Once this target is full, the remaining sources stay for a later target in the
                // list.
                if (count(target) >= maxStack) break;
            }
        }
        // Enforce the per-chunk stack ceiling regardless of distance.
        if (maxStacksPerChunk <= 0) return;
        List<LivingEntity> alive = new ArrayList<>();
        for (LivingEntity entity : group) if (entity.isValid()) alive.add(entity);
        if (alive.size() <= maxStacksPerChunk) return;
        alive.sort(Comparator.comparingInt(this::count).reversed());
        // Walks from the smallest surplus stack up and offers it to each kept stack in turn; if
        // every kept stack is full, a partly moved source keeps its count and stays. Example:
        // limit 2, maxStack 100 and counts 50, 40, 30: the 30 moves into the 50, leaving 80 and
        // 40.
        for (int i = alive.size() - 1; i >= maxStacksPerChunk; i--) {
            LivingEntity source = alive.get(i);
            for (int t = 0; t < maxStacksPerChunk; t++) {
                if (!source.isValid()) break;
                merge(alive.get(t), source);
            }
        }
    }

    /**
     * Moves as much of the source's count as the target has room for; a fully moved source is
     * removed from the world, otherwise it keeps the rest. Example: maxStack 100, target 90,
     * source 25: the target becomes 100 and the source 15. The particle plays at the source here,
     * while fill plays it at the target.
     */
    private void merge(final LivingEntity target, final LivingEntity source) {
        if (target == source || !target.isValid() || !source.isValid()) return;
        int targetCount = count(target);
        int room = maxStack - targetCount;
        if (room <= 0) return;
        int sourceCount = count(source);
        int move = Math.min(room, sourceCount);
        setCount(target, targetCount + move);
        module.mobMerges().addAndGet(move);
        module.particles(source.getLocation().add(0, source.getHeight() / 2.0, 0), "mob-merge");
        if (move >= sourceCount) source.remove();
        else setCount(source, sourceCount - move);
    }

    // -- killing --------------------------------------------------------------------

    /**
     * Hides the stack name on a lethal hit and restores it next tick if the
     * mob is still alive.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        // Runs at MONITOR on damage that went through. A hit counts as lethal when its final
        // damage reaches health plus absorption; the name is cleared at once, and the task on the
        // next tick restores it only if the same entity is still valid and alive.
        if (!hideNameBeforeDeath || !(event.getEntity() instanceof LivingEntity living)) return;
        if (!managed(living) || living.customName() == null) return;
        // Example: 4 health and 2 absorption need at least 6 final damage before the name is
        // hidden.
        if (event.getFinalDamage() < living.getHealth() + living.getAbsorptionAmount()) return;
        living.customName(null);
        Bukkit.getScheduler().runTask(module.plugin(), () -> {
            if (living.isValid() && !living.isDead()) updateName(living, count(living));
        });
    }

    /** Whether the whole stack dies at once. */
    private boolean diesWhole(final LivingEntity entity) {
        // kill-whole-stack makes every death whole; otherwise the last damage cause decides, and a
        // death with no recorded cause is not whole.
        if (killWholeStack) return true;
        EntityDamageEvent last = entity.getLastDamageCause();
        return last != null && wholeCauses.contains(last.getCause());
    }

    /**
     * Scales XP and drops for a stack that dies whole. Drops beyond
     * max-drop-stacks go to the item stacker when it is enabled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathDrops(final EntityDeathEvent event) {
        // Runs at HIGH, before onDeath at MONITOR. XP is multiplied as a long and capped at
        // Integer.MAX_VALUE, so a large stack cannot overflow the int the event takes.
        LivingEntity dead = event.getEntity();
        int count = count(dead);
        // Single mobs and stacks that lose only one mob keep the event's drops unchanged; only a
        // whole death is scaled.
        if (count <= 1 || !managed(dead) || !diesWhole(dead)) return;
        long xp = (long) event.getDroppedExp() * count;
        event.setDroppedExp((int) Math.min(Integer.MAX_VALUE, xp));
        // The drops are copied before the event's own list is cleared and rebuilt, so the loop
        // reads the unscaled drops while writing the scaled ones.
        List<ItemStack> original = new ArrayList<>(event.getDrops());
        List<ItemStack> drops = event.getDrops();
        drops.clear();
        Location at = dead.getLocation();
        // Worn equipment drops once and is not multiplied.
        List<Material> worn = new ArrayList<>();
        EntityEquipment equipment = dead.getEquipment();
        if (equipment != null) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!dead.canUseEquipmentSlot(slot)) continue;
                ItemStack item = equipment.getItem(slot);
                if (item != null && !item.isEmpty()) worn.add(item.getType());
            }
        }
        int stacks = 0;
        for (ItemStack drop : original) {
            if (drop == null || drop.isEmpty()) continue;
            // Each worn item's material is listed once per slot; the first drop of that material
            // is taken as the worn item, passes through unscaled and uses up the entry, so a
            // second drop of the same material is multiplied.
            if (worn.remove(drop.getType())) {
                drops.add(drop);
                continue;
            }
            long total = (long) drop.getAmount() * count;
            int max = Math.max(1, drop.getMaxStackSize());
            // Each drop is split into full item stacks until its total is placed or the shared
            // maxDropStacks budget runs out. Example: 3 bones from a stack of 50 make 150, giving
            // stacks of 64, 64 and 22 when the budget allows.
            while (total > 0 && stacks < maxDropStacks) {
                int part = (int) Math.min(max, total);
                ItemStack copy = drop.clone();
                copy.setAmount(part);
                drops.add(copy);
                total -= part;
                stacks++;
            }
            // Units past the budget go to the item stacker as one stacked drop when it is on;
            // otherwise they are not dropped.
            if (total > 0 && module.items().enabled()) module.items().dropStacked(at, drop, total);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(final EntityDeathEvent event) {
        // Runs at MONITOR after other death handlers. A whole death records the count instead of
        // respawning anything; any other death of a stack leaves one mob dead and spawns a new
        // entity with the count minus one. Example: a stack of 12 killed by a cause outside the
        // whole list comes back as 11.
        LivingEntity dead = event.getEntity();
        if (!managed(dead)) return;
        int count = count(dead);
        if (count <= 1) return;
        if (diesWhole(dead)) {
            // Keep the count until the corpse is removed so a split (see onTransform) can inherit it.
            wholeDeaths.put(dead.getUniqueId(), count);
            return;
        }
        spawnRemainder(dead, count - 1);
    }

    /** Drops the kept whole-death count once the corpse leaves the world, after any split. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemoveFromWorld(final EntityRemoveFromWorldEvent event) {
        // Not limited to uncancelled events and fires for every removed entity, so a corpse's
        // entry is cleared whether or not a split used it.
        wholeDeaths.remove(event.getEntity().getUniqueId());
    }

    /**
     * Spawns a new entity of the dead mob's type at its location with reason CUSTOM and prepares
     * it in the spawn callback, copying looks, the spawner tag, awareness and the despawn setting
     * before setting the count.
     */
    private void spawnRemainder(final LivingEntity dead, final int remaining) {
        Class<? extends Entity> type = dead.getType().getEntityClass();
        World world = dead.getWorld();
        // Types without an entity class cannot be spawned this way, and then nothing is spawned.
        if (type == null) return;
        boolean fromSpawner = spawnerMob(dead);
        boolean aware = !(dead instanceof Mob mob) || mob.isAware();
        boolean removeFar = dead.getRemoveWhenFarAway();
        world.spawn(dead.getLocation(), type, CreatureSpawnEvent.SpawnReason.CUSTOM, entity -> {
            if (!(entity instanceof LivingEntity living)) return;
            copyLooks(dead, living);
            if (fromSpawner) markSpawnerMob(living);
            if (living instanceof Mob mob) mob.setAware(aware);
            living.setRemoveWhenFarAway(removeFar);
            setCount(living, remaining);
        });
    }

    /**
     * Copies age, slime size, sheep colour and shearing, and equipment, so the new entity gets the
     * same stack key parts as the dead one.
     */
    private static void copyLooks(final LivingEntity from, final LivingEntity to) {
        if (from instanceof Ageable a && to instanceof Ageable b) {
            if (a.isAdult()) b.setAdult();
            else b.setBaby();
            // setAge after setAdult or setBaby keeps the exact age, such as the time left before a
            // baby grows up.
            b.setAge(a.getAge());
        }
        if (from instanceof Slime a && to instanceof Slime b) b.setSize(a.getSize());
        if (from instanceof Sheep a && to instanceof Sheep b) {
            b.setColor(a.getColor());
            b.setSheared(a.isSheared());
        }
        // Copy equipment without letting the copy drop it.
        EntityEquipment source = from.getEquipment();
        EntityEquipment target = to.getEquipment();
        if (source == null || target == null) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Every slot both entities can use is written, even with null, so any gear the new
            // entity got on spawn is replaced.
            if (!from.canUseEquipmentSlot(slot) || !to.canUseEquipmentSlot(slot)) continue;
            ItemStack item = source.getItem(slot);
            if (source.getDropChance(slot) >= 1.0f) item = null; // already dropped
            target.setItem(slot, item == null ? null : item.clone());
            target.setDropChance(slot, 0f);
        }
    }

    // ------------------------------------------------------- despawn / pickup

    /** Stacked mobs don't pick up items. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(final EntityPickupItemEvent event) {
        // Only stacks above one are blocked, so a single managed mob can still pick up items.
        LivingEntity entity = event.getEntity();
        if (entity instanceof Mob && managed(entity) && count(entity) > 1) event.setCancelled(true);
    }

    /** Carries the stack count over to transformed or split mobs. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTransform(final EntityTransformEvent event) {
        // Runs at MONITOR after the transform went through. Each resulting entity gets the spawner
        // tag if the source had it, then either the inherited count capped at maxStack or its
        // count key and name cleared. Example: a stack of 30 that transforms for a reason other
        // than a split gives each stackable result a count of 30.
        Entity source = event.getEntity();
        if (!managed(source)) return;
        boolean split = event.getTransformReason() == EntityTransformEvent.TransformReason.SPLIT;
        Integer whole = wholeDeaths.get(source.getUniqueId());
        // A split only inherits a count when its parent died whole. After a
        // partial death, onDeath has already respawned the remainder, so each child is a single
        // mob. Any other transform keeps the live count of the source.
        int count = split ? (whole == null ? 1 : whole) : count(source);
        boolean fromSpawner = spawnerMob(source);
        for (Entity result : event.getTransformedEntities()) {
            if (!(result instanceof LivingEntity living)) continue;
            PersistentDataContainer pdc = living.getPersistentDataContainer();
            if (fromSpawner) markSpawnerMob(living);
            // If a result has no count key, withoutName clears its name first, so a name carried
            // over from the source does not make stackable refuse it.
            if (count > 1 && stackable(withoutName(living))) setCount(living, Math.min(count, maxStack));
            else {
                // Clearing the key as well as the name turns a result that cannot stack, or that
                // inherits a count of one, into a plain unmanaged mob.
                pdc.remove(countKey);
                living.customName(null); // do not inherit the previous name
                living.setCustomNameVisible(false);
            }
        }
    }

    /**
     * Changes the entity itself: the name is removed only when no count key is present, and the
     * same entity is returned so the call can feed stackable.
     */
    private LivingEntity withoutName(final LivingEntity entity) {
        if (!managed(entity)) entity.customName(null);
        return entity;
    }

    // ------------------------------------------------------------ world access

    /** Removes stacks within the radius and returns how many mobs they held. */
    long clear(final Location center, final double clearRadius) {
        // Only managed stacks above one are removed; single mobs in the radius are left. The
        // result sums their counts, so clearing stacks of 10 and 5 returns 15.
        long removed = 0;
        if (center.getWorld() == null) return 0;
        for (LivingEntity entity : center.getWorld().getNearbyLivingEntities(center, clearRadius)) {
            if (managed(entity) && count(entity) > 1) {
                removed += count(entity);
                entity.remove();
            }
        }
        return removed;
    }

    /** Current {stacks, mobs} across all worlds. */
    long[] totals() {
        // Mobs with a count of one, managed or not, are not counted, so both totals cover only
        // stacks of two or more.
        long stacks = 0;
        long mobs = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Mob mob : world.getEntitiesByClass(Mob.class)) {
                if (!managed(mob)) continue;
                int count = count(mob);
                if (count <= 1) continue;
                stacks++;
                mobs += count;
            }
        }
        return new long[] {stacks, mobs};
    }

    /** Lowercase names of spawnable living types that are not excluded from stacking. */
    Set<String> typeNames() {
        // Only NEVER is applied here, not the configured type lists, and a new set is built on
        // each call.
        Set<String> names = new HashSet<>();
        for (EntityType type : EntityType.values()) {
            if (type.isAlive() && type.isSpawnable() && !NEVER.contains(type))
                names.add(type.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }
}
