/*
 * Keeps block and entity changes from duels inside each match's arena region, and snapshots every
 * cell into the match's rollback before the change takes effect. Player events (place, break,
 * buckets, interact, entity place) are judged against the player's own match through
 * manager.match, the match state, the kit rules and the region. Environmental events (flow, fire,
 * spread, pistons, explosions) are resolved by position through manager.matchAt and cancelled when
 * they would cross out of a match or into a different one. Cells marked as placed feed the PLACED
 * break rule, and tracked entities let later explosions and ignitions find their owning match
 * through manager.owner.
 */
package com.norsaria.modules.duels;

import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bed;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Arena containment - the rules that keep every change inside fights and record every fight
 * change for rollback.
 */
final class ArenaListener implements Listener {

  /**
   * Supplies player messages, sounds and config values.
   */
  private final DuelsModule module;
  /**
   * Resolves which match a player, spectator, block, location or entity belongs to, and lists the
   * running matches.
   */
  private final DuelManager manager;

  ArenaListener(DuelsModule module, DuelManager manager) {
    this.module = module;
    this.manager = manager;
  }

  /**
   * Only consulted for players who are in no match, letting them edit an arena that is in use.
   */
  private boolean bypass(Player player) {
    return player.hasPermission("core.duels.bypass-arena");
  }

  /**
   * Sends the message for the given key, then plays the "error" sound, so every refusal gives both
   * text and sound feedback.
   */
  private void deny(Player player, String key) {
    module.msg(player, key);
    module.play(player, "error");
  }

  /** Snapshots a block, the other half of a bed or two-part block, and fragile neighbours. */
  static void recordBreak(Match match, Block first) {
    // The clicked or changed block is recorded without a region check here; each caller checks the
    // region or looks the block up through matchAt first.
    match.rollback.record(first);
    BlockData data = first.getBlockData();
    if (data instanceof Bed bed) {
      // A foot half has its head one step in the facing direction; a head half has its foot one
      // step the opposite way.
      match.rollback.record(first.getRelative(bed.getPart() == Bed.Part.FOOT
          ? bed.getFacing() : bed.getFacing().getOppositeFace()));
    } else if (data instanceof Bisected bisected) {
      // A bottom half has its partner directly above it, a top half directly below.
      match.rollback.record(first.getRelative(bisected.getHalf() == Bisected.Half.BOTTOM
          ? BlockFace.UP : BlockFace.DOWN));
    }
    // Non-solid blocks next to a changed block may go with it.
    for (BlockFace face : FACES) {
      Block loose = first.getRelative(face);
      // Only non-air, non-solid neighbours inside the region are snapshotted, because they may
      // drop when the block they rest on changes.
      if (!loose.getType().isAir() && !loose.getType().isSolid() && match.region.contains(loose)) {
        match.rollback.record(loose);
      }
    }
  }

  private static final BlockFace[] FACES = {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
      BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

  /** Goal cuboids are not buildable space. */
  private static boolean inGoal(Match match, Block block) {
    // Either goal may be null, and a null goal never matches.
    Cuboid goal1 = match.arena.goal(1);
    Cuboid goal2 = match.arena.goal(2);
    return (goal1 != null && goal1.contains(block)) || (goal2 != null && goal2.contains(block));
  }

  private static boolean breakable(Match match, Block block) {
    DuelKit.Rules rules = match.kit.rules();
    // The kit's explicit breakable list wins over breakRule, so a listed type can be broken even
    // under NONE.
    if (rules.breakable.contains(block.getType())) {
      return true;
    }
    return switch (rules.breakRule) {
      case ALL -> true;
      // Relies on markPlaced from onPlace and handleBucket; unmarkPlaced clears a cell once it is
      // broken, blown up or auto-primed.
      case PLACED -> match.rollback.isPlaced(block);
      case NONE -> false;
    };
  }

  // ---- players -------------------------------------------------------------------------------

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    Player player = event.getPlayer();
    Block block = event.getBlockPlaced();
    // Spectators are refused silently.
    if (manager.spectatingMatch(player) != null) {
      event.setCancelled(true);
      return;
    }
    Match match = manager.match(player);
    if (match == null) {
      // Players outside a match may not build in an arena that is in use.
      if (manager.matchAt(block) != null && !bypass(player)) {
        event.setCancelled(true);
        deny(player, "arena-in-use");
      }
      return;
    }
    // Outside FIGHTING the placement is refused without a message; a message is sent only when a
    // fight is running and the kit forbids building.
    if (match.state != Match.State.FIGHTING || !match.kit.rules().build) {
      event.setCancelled(true);
      if (match.state == Match.State.FIGHTING) {
        deny(player, "build-disabled");
      }
      return;
    }
    // Goal cells are refused even when they lie inside the region.
    if (!match.region.contains(block) || inGoal(match, block)) {
      event.setCancelled(true);
      deny(player, "build-outside");
      return;
    }
    // Every replaced cell of a multi-block placement must lie inside the region.
    if (event instanceof BlockMultiPlaceEvent multi) {
      // All cells are checked before any is recorded, so a refused multi-block placement leaves no
      // snapshots or placed marks.
      for (BlockState state : multi.getReplacedBlockStates()) {
        if (!match.region.contains(state.getBlock())) {
          event.setCancelled(true);
          deny(player, "build-outside");
          return;
        }
      }
      for (BlockState state : multi.getReplacedBlockStates()) {
        // The event's replaced state is what rollback must restore, so it is recorded rather than
        // the block's current state.
        match.rollback.record(state.getBlock(), state);
        match.rollback.markPlaced(state.getBlock());
      }
    } else {
      match.rollback.record(block, event.getBlockReplacedState());
      match.rollback.markPlaced(block);
    }
    // Kits with auto-prime turn placed TNT into a primed TNT entity right away.
    if (block.getType() == Material.TNT && match.kit.rules().tntAutoPrime) {
      // Physics is off while clearing the cell, so removing the TNT does not update the blocks
      // around it.
      block.setType(Material.AIR, false);
      // The cell is air again, so it no longer counts as a placed block.
      match.rollback.unmarkPlaced(block);
      // Centres the entity on the block horizontally.
      Location loc = block.getLocation().add(0.5, 0, 0.5);
      TNTPrimed tnt = (TNTPrimed) block.getWorld().spawn(loc, TNTPrimed.class, primed -> {
        // Fuse defaults to 50 ticks, and a configured value of 0 or less is raised to 1.
        primed.setFuseTicks(Math.max(1, module.config().getInt("tnt.fuse-ticks", 50)));
        primed.setYield((float) module.config().getDouble("tnt.yield", 3.0));
        // The placing player becomes the TNT's source.
        primed.setSource(player);
      });
      // Tracking makes manager.owner resolve this TNT to the match, which onEntityExplode passes
      // to filter as the owner.
      manager.track(match, tnt);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event) {
    Player player = event.getPlayer();
    Block block = event.getBlock();
    if (manager.spectatingMatch(player) != null) {
      event.setCancelled(true);
      return;
    }
    Match match = manager.match(player);
    if (match == null) {
      if (manager.matchAt(block) != null && !bypass(player)) {
        event.setCancelled(true);
        deny(player, "arena-in-use");
      }
      return;
    }
    // Breaks before or after the fight, or outside the region, are refused silently.
    if (match.state != Match.State.FIGHTING || !match.region.contains(block)) {
      event.setCancelled(true);
      return;
    }
    // A value of 0 means the block is not a bed of either side, or the mode has no beds.
    int bedOwner = match.mode.beds() ? match.arena.bedSide(block) : 0;
    if (bedOwner != 0) {
      // A player may not break the bed of their own side.
      if (bedOwner == match.side(player.getUniqueId())) {
        event.setCancelled(true);
        deny(player, "own-bed");
        return;
      }
      recordBreak(match, block); // both halves of the bed
      // Enemy bed breaks skip the breakable check and return before the normal break handling, and
      // never drop the bed item.
      event.setDropItems(false);
      manager.bedDestroyed(match, bedOwner, player);
      return;
    }
    if (!breakable(match, block)) {
      event.setCancelled(true);
      // The break message is sent only in kits that allow building; in non-building kits the
      // refusal is silent.
      if (match.kit.rules().build) {
        deny(player, match.kit.rules().breakRule == DuelKit.BreakRule.PLACED
            ? "break-placed-only" : "break-disabled");
      }
      return;
    }
    recordBreak(match, block);
    match.rollback.unmarkPlaced(block);
    if (!match.kit.rules().blockDrops) {
      event.setDropItems(false);
    }
    // Block breaks inside a match never drop experience, whatever the kit.
    event.setExpToDrop(0);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBucketEmpty(PlayerBucketEmptyEvent event) {
    // Both bucket events pass the affected cell and the clicked block to the shared check.
    handleBucket(event.getPlayer(), event.getBlock(), event.getBlockClicked(), event);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBucketFill(PlayerBucketFillEvent event) {
    handleBucket(event.getPlayer(), event.getBlock(), event.getBlockClicked(), event);
  }

  private void handleBucket(Player player, Block block, Block clicked, Cancellable event) {
    if (manager.spectatingMatch(player) != null) {
      event.setCancelled(true);
      return;
    }
    Match match = manager.match(player);
    if (match == null) {
      // The block is the affected cell either way (filled source or placed liquid).
      if (manager.matchAt(block) != null && !bypass(player)) {
        event.setCancelled(true);
      }
      return;
    }
    // One message covers all refusals: with build on it is an outside or goal cell, with build off
    // building is disabled.
    if (match.state != Match.State.FIGHTING || !match.kit.rules().build
        || !match.region.contains(block) || inGoal(match, block)) {
      event.setCancelled(true);
      if (match.state == Match.State.FIGHTING) {
        deny(player, match.kit.rules().build ? "build-outside" : "build-disabled");
      }
      return;
    }
    match.rollback.record(block);
    // The clicked block is recorded as well, but only when it lies inside the region.
    if (clicked != null && match.region.contains(clicked)) {
      match.rollback.record(clicked);
    }
    // The affected cell counts as placed for fills as well as empties.
    match.rollback.markPlaced(block);
  }

  /**
   * Runs at MONITOR, after other handlers have decided, and only for match participants clicking
   * inside their region.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onInteract(PlayerInteractEvent event) {
    // Right clicks and physical interactions can change block state - snapshot the block.
    Block block = event.getClickedBlock();
    // Left clicks and clicks on air change no block here.
    if (block == null || (event.getAction() != Action.RIGHT_CLICK_BLOCK
        && event.getAction() != Action.PHYSICAL)) {
      return;
    }
    Match match = manager.match(event.getPlayer());
    if (match != null && match.region.contains(block)) {
      // recordBreak is used so the partner half of a bed or two-part block is snapshotted along
      // with it.
      recordBreak(match, block);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onEntityPlace(EntityPlaceEvent event) {
    Player player = event.getPlayer();
    // Placements with no player are not checked.
    if (player == null) {
      return;
    }
    Match match = manager.match(player);
    if (match == null) {
      // Unlike block placement, non-participants are only stopped here when they are spectators.
      if (manager.spectatingMatch(player) != null) {
        event.setCancelled(true);
      }
      return;
    }
    if (match.state != Match.State.FIGHTING || !match.region.contains(event.getBlock())) {
      event.setCancelled(true);
      return;
    }
    // Registers the placed entity with the match.
    manager.track(match, event.getEntity());
  }

  // ---- physics & environment -----------------------------------------------------------------

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onFlow(BlockFromToEvent event) {
    // With no running match nothing needs checking, which skips the matchAt lookups.
    if (manager.running().isEmpty()) {
      return;
    }
    Block to = event.getToBlock();
    Match target = manager.matchAt(to);
    Match source = manager.matchAt(event.getBlock());
    // Flow out of a match into the world or another match is cancelled; flow from the world into a
    // match is allowed and recorded in the target match.
    if (source != null && target != source) {
      event.setCancelled(true); // nothing leaves a fight
      return;
    }
    if (target != null) {
      target.rollback.record(to);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onIgnite(BlockIgniteEvent event) {
    if (manager.running().isEmpty()) {
      return;
    }
    Block block = event.getBlock();
    Match target = manager.matchAt(block);
    if (event.getPlayer() != null) {
      Match igniter = manager.match(event.getPlayer());
      // A participant may only ignite inside their own match, and only while it is FIGHTING.
      if (igniter != null && (igniter != target || igniter.state != Match.State.FIGHTING)) {
        event.setCancelled(true);
        return;
      }
    }
    // Ignitions by players in no match are not checked above and fall through to this lookup.
    if (target == null) {
      // Outside every fight, an ignition caused from inside one (by a match block or a
      // match-owned entity) is cancelled.
      if (event.getIgnitingBlock() != null && manager.matchAt(event.getIgnitingBlock()) != null
          || manager.owner(event.getIgnitingEntity()) != null) {
        event.setCancelled(true);
      }
      return;
    }
    // The cell is snapshotted before fire appears in it.
    target.rollback.record(block);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBurn(BlockBurnEvent event) {
    // Burning removes the block, so recordBreak also snapshots its partner half and fragile
    // neighbours.
    Match match = manager.matchAt(event.getBlock());
    if (match != null) {
      recordBreak(match, event.getBlock());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onSpread(BlockSpreadEvent event) {
    if (manager.running().isEmpty()) {
      return;
    }
    Match target = manager.matchAt(event.getBlock());
    Match source = manager.matchAt(event.getSource());
    // Same rule as flow: spread leaving a match is cancelled, spread into a match is allowed and
    // recorded.
    if (source != null && target != source) {
      event.setCancelled(true); // nothing spreads out of a match
      return;
    }
    if (target != null) {
      target.rollback.record(event.getBlock());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onFade(BlockFadeEvent event) {
    Match match = manager.matchAt(event.getBlock());
    if (match != null) {
      // Fade, form and decay only snapshot the cell and never cancel.
      match.rollback.record(event.getBlock());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onForm(BlockFormEvent event) {
    Match match = manager.matchAt(event.getBlock());
    if (match != null) {
      match.rollback.record(event.getBlock());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDecay(LeavesDecayEvent event) {
    Match match = manager.matchAt(event.getBlock());
    if (match != null) {
      match.rollback.record(event.getBlock());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onFertilize(BlockFertilizeEvent event) {
    Match match = manager.matchAt(event.getBlock());
    if (match == null) {
      return;
    }
    // The fertilised block itself is recorded first.
    match.rollback.record(event.getBlock());
    for (BlockState grown : event.getBlocks()) {
      // On the first grown cell outside the region the whole growth is cancelled and the remaining
      // cells are not looked at.
      if (match.region.contains(grown.getBlock())) {
        match.rollback.record(grown.getBlock());
      } else {
        // Growth reaching outside the region is cancelled.
        event.setCancelled(true);
        return;
      }
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onSponge(SpongeAbsorbEvent event) {
    // Sponges absorb nearby water - snapshot the sponge and the absorbed cells.
    Match match = manager.matchAt(event.getBlock());
    if (match == null) {
      return;
    }
    match.rollback.record(event.getBlock());
    for (BlockState soaked : event.getBlocks()) {
      // Absorbed cells outside the region are neither recorded nor cancelled.
      if (match.region.contains(soaked.getBlock())) {
        match.rollback.record(soaked.getBlock());
      }
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onChangeBlock(EntityChangeBlockEvent event) {
    Match match = manager.matchAt(event.getBlock());
    if (match != null) {
      // Whatever entity changes the block, the cell and its partner half and fragile neighbours
      // are snapshotted.
      recordBreak(match, event.getBlock());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPistonExtend(BlockPistonExtendEvent event) {
    if (!piston(event.getBlock(), event.getBlocks(), event.getDirection())) {
      event.setCancelled(true);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPistonRetract(BlockPistonRetractEvent event) {
    if (!piston(event.getBlock(), event.getBlocks(), event.getDirection())) {
      event.setCancelled(true);
    }
  }

  /**
   * Returns false when the move must be cancelled; both piston events use this one check.
   */
  private boolean piston(Block piston, List<Block> moved, BlockFace direction) {
    if (manager.running().isEmpty()) {
      return true;
    }
    Match hub = manager.matchAt(piston);
    // Every moved block and its destination must share one owner, which must be the piston's
    // match if the piston is in one; otherwise the move is cancelled.
    for (Block from : moved) {
      Block to = from.getRelative(direction);
      Match source = manager.matchAt(from);
      Match destination = manager.matchAt(to);
      // Example: a block in match A pushed into the open world has destination null, which differs
      // from A, so the move is cancelled.
      if (source != destination || (hub != null && source != hub)) {
        return false;
      }
    }
    if (hub == null) {
      // A piston outside every match may move blocks whose origin and destination share one match,
      // but nothing is recorded for them.
      return true;
    }
    // The piston, its head cell, and each moved block's origin and destination are snapshotted.
    hub.rollback.record(piston);
    hub.rollback.record(piston.getRelative(direction));
    for (Block from : moved) {
      hub.rollback.record(from);
      hub.rollback.record(from.getRelative(direction));
    }
    return true;
  }

  // ---- explosions ----------------------------------------------------------------------------

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onEntityExplode(EntityExplodeEvent event) {
    if (manager.running().isEmpty()) {
      return;
    }
    // The owner is the match that tracks the exploding entity, for example auto-primed TNT, and is
    // used when the blast centre lies outside every arena.
    Match match = filter(event.blockList(), event.getLocation(), manager.owner(event.getEntity()));
    if (match != null && !match.kit.rules().blockDrops) {
      // Blast breakage in kits without block drops drops nothing, like breaking by hand.
      event.setYield(0f);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBlockExplode(BlockExplodeEvent event) {
    if (manager.running().isEmpty()) {
      return;
    }
    // Block explosions carry no owning entity, so only the blast position decides the match.
    Match match = filter(event.blockList(), event.getBlock().getLocation(), null);
    if (match != null) {
      // The exploding block itself is snapshotted too.
      match.rollback.record(event.getBlock());
      if (!match.kit.rules().blockDrops) {
        event.setYield(0f);
      }
    }
  }

  /** Strips block damage outside breakable cells and snapshots the rest; returns the affected match. */
  private Match filter(List<Block> list, Location origin, Match owner) {
    // The blast centre decides first; the owner's match is only the fallback.
    Match affected = manager.matchAt(origin);
    if (affected == null) {
      affected = owner; // outside any arena the owner's match decides
    }
    // Beds are protected from blasts unless the config turns this off.
    boolean bedsProtected = module.config().getBoolean("modes.bed.explosions-protect-beds", true);
    for (Iterator<Block> it = list.iterator(); it.hasNext(); ) {
      Block block = it.next();
      Match cell = manager.matchAt(block);
      // When the blast belongs to a match, world cells are stripped; a blast from neither a match
      // nor a tracked entity keeps its world damage.
      if (cell == null) {
        if (affected != null) {
          it.remove(); // a fight blast never reaches into the world
        }
        continue;
      }
      boolean bed = cell.arena.bedSide(block) != 0;
      // Example: tracked TNT from match A exploding in A's arena that reaches a cell of match B
      // has cell != affected, so that cell is removed from the list.
      boolean allowed = cell == affected
          && cell.kit.rules().explosionsBreakBlocks
          && !(bed && bedsProtected)
          && !inGoal(cell, block)
          && (bed || breakable(cell, block));
      if (!allowed) {
        it.remove();
        continue;
      }
      // Surviving cells are snapshotted and lose their placed mark before the blast removes them.
      recordBreak(cell, block);
      cell.rollback.unmarkPlaced(block);
    }
    return affected;
  }

  // ---- entity damage to arena props ----------------------------------------------------------

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onHangingBreak(HangingBreakEvent event) {
    // Inside an arena, hanging entities only break when an entity breaks them.
    if (manager.matchAt(event.getEntity().getLocation()) != null
        && event.getCause() != HangingBreakEvent.RemoveCause.ENTITY) {
      // Inside an arena, hanging entities are kept against physics, explosions and every other
      // cause except an entity.
      event.setCancelled(true);
    }
  }

  /**
   * Runs at MONITOR so only spawns that other handlers let through are tracked.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onSpawn(EntitySpawnEvent event) {
    Entity entity = event.getEntity();
    // Players, dropped items and fireworks are never tracked.
    if (entity instanceof Player || entity instanceof Item || entity instanceof Firework
        || manager.running().isEmpty()) {
      return;
    }
    // Living entities are only tracked when spawned from eggs; position decides the match.
    if (entity instanceof LivingEntity
        && !(event instanceof CreatureSpawnEvent spawn
        && (spawn.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG
        || spawn.getSpawnReason() == CreatureSpawnEvent.SpawnReason.DISPENSE_EGG))) {
      // Living entities spawned any other way are left alone; non-living entities such as
      // projectiles fall through to the position check.
      return;
    }
    // The spawn position decides the match, not who caused the spawn.
    Match match = manager.matchAt(entity.getLocation());
    if (match != null) {
      manager.track(match, entity);
    }
  }
}
