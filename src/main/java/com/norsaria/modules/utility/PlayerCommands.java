/*
 * Implements a set of player utility commands and the event listeners that support them. register
 * attaches this object as a listener, restores saved state for everyone already online, then
 * registers each command with its permission node, executor and tab completer. Most executors
 * resolve a target through the module's targetOrSelf or findOnline helpers and report through the
 * shared feedback method or direct messages. Fly, god and night vision choices are stored as
 * per-user flags and reapplied on join, respawn, game mode change and effect clearing. God mode
 * and read-only inventory viewing are held in in-memory collections that the damage, hunger and
 * inventory listeners consult, and disable empties them.
 */
package com.norsaria.modules.utility;

import com.norsaria.NorsaRia;
import com.norsaria.compat.Compat;
import com.norsaria.modules.duels.DuelsModule;
import com.norsaria.text.SmallCaps;
import com.norsaria.text.Text;
import com.norsaria.user.User;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionEffectTypeCategory;

/**
 * Fly, god, vanish, heal, feed, gamemode, speed, enderchest, invsee, and a handful of small
 * quality-of-life commands. Fly, god and nightvision persist across logins through the
 * User flag store.
 */
final class PlayerCommands implements Listener {

    /**
     * User flag keys shared by the toggle commands, restore and the listeners; the fly key is also
     * read by onGameMode to re-grant flight.
     */
    static final String FLY_FLAG = "utility.fly";
    static final String GOD_FLAG = "utility.god";
    static final String NV_FLAG = "nightvision.on";

    /**
     * Owning module, used for config, messages, sounds, target lookup and command registration.
     */
    private final UtilityModule module;
    private final NorsaRia plugin;
    /**
     * Players with god mode active in this session; onDamage and onHunger consult it, and it is
     * refilled from the stored flag on join only when god.persist is enabled.
     */
    private final Set<UUID> gods = new HashSet<>();
    /** viewer -> target of a currently open read-only invsee window. */
    private final Map<UUID, UUID> readOnlyViews = new HashMap<>();
    /**
     * Each command keeps its own Cooldowns, so a heal does not delay a feed, and a full repair is
     * timed apart from a single-item repair.
     */
    private final Cooldowns healCooldown = new Cooldowns();
    private final Cooldowns feedCooldown = new Cooldowns();
    private final Cooldowns repairCooldown = new Cooldowns();
    private final Cooldowns repairAllCooldown = new Cooldowns();

    /**
     * Takes the plugin from the module once, so later calls reach users, database and teleports
     * directly.
     */
    PlayerCommands(UtilityModule module) {
        this.module = module;
        this.plugin = module.plugin();
    }

    /**
     * Must run before the commands can be used; the listener is registered first so join events
     * that follow are handled.
     */
    void register() {
        module.register(this);
        // Players already online when the module registers never fire a join event, so their saved
        // fly, god and night vision state is restored here.
        for (Player player : Bukkit.getOnlinePlayers()) restore(player);

        module.cmd("fly", "core.fly").executor(this::fly).completer(this::othersCompleter).register();
        module.cmd("heal", "core.heal").executor(this::heal).completer(this::othersCompleter).register();
        module.cmd("feed", "core.feed").aliases("eat").executor(this::feed).completer(this::othersCompleter).register();
        module.cmd("gamemode", "core.gamemode").aliases("gm").executor(this::gamemode).completer(this::gamemodeCompleter).register();
        // Each shortcut registers a separate command fixed to one mode, using the same permission
        // as /gamemode.
        shortcut("gmc", GameMode.CREATIVE);
        shortcut("gms", GameMode.SURVIVAL);
        shortcut("gma", GameMode.ADVENTURE);
        shortcut("gmsp", GameMode.SPECTATOR);
        module.cmd("speed", "core.speed").executor(this::speed).completer(this::speedCompleter).register();
        module.cmd("god", "core.god").aliases("godmode").executor(this::god).completer(this::othersCompleter).register();
        module.cmd("vanish", "core.vanish").aliases("v").executor(this::vanish).completer(this::othersCompleter).register();
        module.cmd("enderchest", "core.enderchest").aliases("ec", "echest").playerOnly().executor(this::enderchest).completer(this::othersCompleter).register();
        // The cast to Player relies on playerOnly() having already rejected console senders.
        module.cmd("hat", "core.hat").playerOnly().executor((s, l, a) -> hat((Player) s)).completer((s, a) -> List.of()).register();
        module.cmd("ping", "core.ping").executor(this::ping).completer(this::nameCompleter).register();
        module.cmd("playtime", "core.playtime").aliases("pt").executor(this::playtime).completer(this::nameCompleter).register();
        module.cmd("near", "core.near").playerOnly().executor(this::near).completer((s, a) -> a.length == 1 ? List.of("50", "100", "200") : List.of()).register();
        module.cmd("invsee", "core.invsee").aliases("inv").playerOnly().executor(this::invsee).completer(this::nameCompleter).register();
        module.cmd("top", "core.top").playerOnly().executor((s, l, a) -> top((Player) s)).completer((s, a) -> List.of()).register();
        module.cmd("tp", "core.tp").aliases("tpo").executor(this::tp).completer(this::tpCompleter).register();
        module.cmd("tphere", "core.tphere").aliases("s", "tph").playerOnly().executor(this::tphere).completer(this::nameCompleter).register();
        module.cmd("seen", "core.seen").aliases("lastseen").executor(this::seen).completer(this::nameCompleter).register();
        module.cmd("suicide", "core.suicide").playerOnly().executor((s, l, a) -> suicide((Player) s)).completer((s, a) -> List.of()).register();
        // Tab completion offers hand and all only to senders allowed to repair everything.
        module.cmd("repair", "core.repair").aliases("fix").playerOnly().executor(this::repair)
                .completer((s, a) -> a.length == 1 && s.hasPermission("core.repair.all") ? List.of("hand", "all") : List.of()).register();
        module.cmd("nightvision", "core.nightvision").aliases("nv").executor(this::nightvision).completer(this::othersCompleter).register();
    }

    /**
     * Iterates over a copy of the viewer keys because closeInventory fires InventoryCloseEvent,
     * whose handler removes entries from readOnlyViews during the loop.
     */
    void disable() {
        for (UUID viewer : Set.copyOf(readOnlyViews.keySet())) {
            Player player = Bukkit.getPlayer(viewer);
            if (player != null) player.closeInventory();
        }
        readOnlyViews.clear();
        gods.clear();
    }

    // --- persistence ---

    private void restore(Player player) {
        // Flight is restored only if the config allows it, the flag is set, the player still has
        // the permission, and the mode is survival or adventure, where flight is not already
        // granted.
        User user = plugin.users().get(player);
        if (module.config().getBoolean("fly.restore-on-join", true)
                && user.flag(FLY_FLAG, false)
                && player.hasPermission("core.fly")
                && canToggleFlight(player)) {
            player.setAllowFlight(true);
        }
        // God mode comes back on join only when god.persist is true; with the default false the
        // stored flag is ignored and the player joins unprotected.
        if (module.config().getBoolean("god.persist", false)
                && user.flag(GOD_FLAG, false)
                && player.hasPermission("core.god")) {
            gods.add(player.getUniqueId());
        }
        restoreNightVision(player);
    }

    /** Applies an infinite night vision effect while the player's setting is on. */
    private void restoreNightVision(Player player) {
        // A duration of -1 makes the effect infinite; the arguments hide ambient and particles but
        // keep the icon. The online check matters because this also runs from delayed tasks.
        if (player.isOnline() && plugin.users().get(player).flag(NV_FLAG, false)
                && player.hasPermission("core.nightvision")) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0,
                    false, false, true));
        }
    }

    /**
     * Only these two modes need allowFlight managed; creative and spectator already fly on their
     * own.
     */
    private static boolean canToggleFlight(Player player) {
        return player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
    }

    // --- fly ---

    private void fly(CommandSender sender, String label, String[] args) {
        Player target = module.targetOrSelf(sender, args, 0, "core.fly", "fly", label);
        if (target == null) return;
        // The toggle follows the current allowFlight state rather than the stored flag, so flight
        // granted by something else counts as on and the next use turns it off.
        boolean enable = !target.getAllowFlight();
        target.setAllowFlight(enable);
        // Turning flight off mid-air also stops active flight, so the player drops instead of
        // hovering.
        if (!enable) target.setFlying(false);
        // Stored so restore and onGameMode can re-grant flight after rejoining or switching modes.
        plugin.users().get(target).setFlag(FLY_FLAG, enable);
        feedback(sender, target, enable ? "fly-enabled" : "fly-disabled",
                enable ? "toggle-on" : "toggle-off");
        Fx.spawn(target.getLocation(), Particle.CLOUD, 20, 0.4, 0.03);
    }

    // --- god ---

    private void god(CommandSender sender, String label, String[] args) {
        Player target = module.targetOrSelf(sender, args, 0, "core.god", "god", label);
        if (target == null) return;
        // Set.add returns false when the player is already present, so one call both detects the
        // current state and enables it; the else path removes the entry to disable.
        boolean enable = gods.add(target.getUniqueId());
        if (!enable) gods.remove(target.getUniqueId());
        plugin.users().get(target).setFlag(GOD_FLAG, enable);
        if (enable) {
            // Clears burning on enable, since onDamage cancels further damage but does not put out
            // an existing fire.
            target.setFireTicks(0);
            Fx.dustRing(target.getLocation().add(0, 0.1, 0), Color.fromRGB(0xFACC15), 0.8, 24);
        }
        feedback(sender, target, enable ? "god-enabled" : "god-disabled",
                enable ? "toggle-on" : "toggle-off");
    }

    // --- vanish ---

    private void vanish(CommandSender sender, String label, String[] args) {
        Player target = module.targetOrSelf(sender, args, 0, "core.vanish", "vanish", label);
        if (target == null) return;
        boolean now = module.vanish().toggle(target);
        feedback(sender, target, now ? "vanish-enabled" : "vanish-disabled",
                now ? "toggle-on" : "toggle-off");
    }

    // --- night vision ---

    private void nightvision(CommandSender sender, String label, String[] args) {
        Player target = module.targetOrSelf(sender, args, 0, "core.nightvision", "nightvision", label);
        if (target == null) return;
        // The toggle follows whether any night vision is active, so a normal potion effect counts
        // as on and the next use removes it.
        boolean enable = !target.hasPotionEffect(PotionEffectType.NIGHT_VISION);
        if (enable) {
            target.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0,
                    false, false, true));
        } else {
            target.removePotionEffect(PotionEffectType.NIGHT_VISION);
        }
        // Stored as the string "true" when on and null when off.
        plugin.users().get(target).setSetting(NV_FLAG, enable ? "true" : null);
        feedback(sender, target, enable ? "nightvision-on" : "nightvision-off",
                enable ? "toggle-on" : "toggle-off");
        module.particles(target, "nightvision");
    }

    /** Shared toggle feedback for fly/god/vanish/nightvision. */
    private void feedback(CommandSender sender, Player target, String key, String sound) {
        // The target always gets the message and sound. When the sender is the console or another
        // player, the sender also gets the key with the -other suffix and the target's name, plus
        // the sound if the sender is a player.
        module.msg(target, key);
        module.play(target, sound);
        if (!(sender instanceof Player self) || !self.equals(target)) {
            module.msg(sender, key + "-other", Text.ph("player", target.getName()));
            if (sender instanceof Player p) module.play(p, sound);
        }
    }

    // --- heal and feed ---

    private void heal(CommandSender sender, String label, String[] args) {
        Player target = module.targetOrSelf(sender, args, 0, "core.heal", "heal", label);
        if (target == null) return;
        // Returns before any change, so a player on cooldown gets only the cooldown message.
        if (onCooldown(sender, target, healCooldown, "heal.cooldown", "core.heal.bypass-cooldown")) return;

        AttributeInstance max = Compat.maxHealth(target);
        // Heals to the max-health attribute value, falling back to 20 when Compat finds no
        // attribute.
        target.setHealth(max == null ? 20 : max.getValue());
        target.setFoodLevel(20);
        target.setSaturation((float) module.config().getDouble("heal.saturation", 10));
        if (module.config().getBoolean("heal.extinguish", true)) target.setFireTicks(0);
        target.setFreezeTicks(0);
        // Only effects whose type category is HARMFUL are removed; beneficial and neutral effects
        // stay.
        if (module.config().getBoolean("heal.clear-negative-effects", true)) {
            for (PotionEffect effect : target.getActivePotionEffects()) {
                if (effect.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) {
                    target.removePotionEffect(effect.getType());
                }
            }
        }
        Fx.spawn(target.getLocation().add(0, 1.2, 0), Particle.HEART, 8, 0.5, 0);
        feedback(sender, target, "heal", "heal");
    }

    private void feed(CommandSender sender, String label, String[] args) {
        Player target = module.targetOrSelf(sender, args, 0, "core.feed", "feed", label);
        if (target == null) return;
        if (onCooldown(sender, target, feedCooldown, "feed.cooldown", "core.feed.bypass-cooldown")) return;

        target.setFoodLevel(20);
        target.setSaturation((float) module.config().getDouble("feed.saturation", 10));
        target.setExhaustion(0);
        Fx.spawn(target.getLocation().add(0, 1.2, 0), Particle.HAPPY_VILLAGER, 12, 0.5, 0);
        feedback(sender, target, "feed", "feed");
    }

    /**
     * Cooldowns apply to self use only. Returns true (and sends the message) when the player
     * is still cooling down; otherwise starts the cooldown.
     */
    private boolean onCooldown(CommandSender sender, Player target, Cooldowns cooldowns,
                               String path, String bypass) {
        // Returns false with no cooldown check for the console, for a player acting on someone
        // else, or for a holder of the bypass permission. Only self-use is ever timed.
        if (!(sender instanceof Player player) || !player.equals(target)
                || player.hasPermission(bypass)) return false;
        // If left is 0 or less the player is free, and the cooldown restarts from now using the
        // config value at path, defaulting to 0.
        long left = cooldowns.remaining(player.getUniqueId());
        if (left > 0) {
            module.msg(player, "cooldown", Text.ph("time", Format.time(left)));
            module.play(player, "error");
            return true;
        }
        cooldowns.set(player.getUniqueId(), module.config().getLong(path, 0));
        return false;
    }

    // --- gamemodes ---

    private void shortcut(String name, GameMode mode) {
        module.cmd(name, "core.gamemode").executor((sender, label, args) -> {
            // The target is argument 0 here because the mode is fixed by the shortcut, unlike
            // /gamemode, where it is argument 1.
            Player target = module.targetOrSelf(sender, args, 0, "core.gamemode", "gamemode-short", label);
            if (target != null) setGameMode(sender, target, mode);
        }).completer(this::othersCompleter).register();
    }

    private void gamemode(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            module.usage(sender, "gamemode", label);
            return;
        }
        // The mode is parsed before the target is resolved, so an invalid mode is reported even
        // when a player name follows.
        GameMode mode = parseMode(args[0]);
        if (mode == null) {
            module.msg(sender, "gamemode-invalid", Text.ph("input", args[0]));
            if (sender instanceof Player p) module.play(p, "error");
            return;
        }
        Player target = module.targetOrSelf(sender, args, 1, "core.gamemode", "gamemode", label);
        if (target != null) setGameMode(sender, target, mode);
    }

    private void setGameMode(CommandSender sender, Player target, GameMode mode) {
        // With per-mode permissions on, the sender needs a node built from the lowercased mode
        // name, such as core.gamemode.creative for CREATIVE.
        if (module.config().getBoolean("gamemode.per-mode-permissions", false)
                && !sender.hasPermission("core.gamemode." + mode.name().toLowerCase(Locale.ROOT))) {
            module.noPermission(sender);
            return;
        }
        target.setGameMode(mode);
        // The display name comes from gamemode.names.<mode> in config, falling back to
        // Format.pretty of the enum name.
        String name = module.config().getString("gamemode.names." + mode.name().toLowerCase(Locale.ROOT),
                Format.pretty(mode.name()));
        module.msg(target, "gamemode", Text.ph("mode", name));
        module.play(target, "toggle-on");
        Fx.spawn(target.getLocation().add(0, 1, 0), Particle.ENCHANT, 40, 0.5, 0.5);
        if (!(sender instanceof Player self) || !self.equals(target)) {
            module.msg(sender, "gamemode-other", Text.ph("player", target.getName()), Text.ph("mode", name));
        }
    }

    static GameMode parseMode(String input) {
        // Lowercased first, so C, Creative and 1 all map to CREATIVE; any input outside these
        // lists gives null, which gamemode reports as invalid.
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "0", "s", "survival", "surv" -> GameMode.SURVIVAL;
            case "1", "c", "creative", "crea" -> GameMode.CREATIVE;
            case "2", "a", "adventure", "adv" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator", "spec" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    // --- speed ---

    private void speed(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            module.usage(sender, "speed", label);
            return;
        }
        boolean reset = args[0].equalsIgnoreCase("reset");
        // The configured maximum is clamped to 1..10; a speed.max of 15 becomes 10 and 0 becomes
        // 1.
        int max = Math.max(1, Math.min(10, module.config().getInt("speed.max", 10)));
        int value;
        try {
            // reset stands in as 1 so it passes the range check; text that is not an integer
            // becomes -1, which the range check rejects.
            value = reset ? 1 : Integer.parseInt(args[0]);
        } catch (NumberFormatException ex) {
            value = -1;
        }
        if (value < 1 || value > max) {
            module.msg(sender, "speed-invalid", Text.ph("max", max));
            if (sender instanceof Player p) module.play(p, "error");
            return;
        }

        int index = 1;
        Boolean flyType = null;
        // An optional walk or fly word moves the player-name argument from index 1 to 2, so /speed
        // 5 fly Steve targets Steve.
        if (args.length > 1 && (args[1].equalsIgnoreCase("walk") || args[1].equalsIgnoreCase("fly"))) {
            flyType = args[1].equalsIgnoreCase("fly");
            index = 2;
        }
        Player target = module.targetOrSelf(sender, args, index, "core.speed", "speed", label);
        if (target == null) return;
        // With no explicit type, the target's current state decides: flying players get fly speed,
        // everyone else walk speed.
        boolean fly = flyType != null ? flyType : target.isFlying();

        if (reset) {
            // Reset restores both speeds to Bukkit's defaults, 0.2 walk and 0.1 fly, whatever type
            // was given.
            target.setWalkSpeed(0.2f);
            target.setFlySpeed(0.1f);
        } else if (fly) {
            target.setFlySpeed(speedValue(value, 0.1f));
        } else {
            target.setWalkSpeed(speedValue(value, 0.2f));
        }

        String type = reset ? raw("speed-type-all") : raw(fly ? "speed-type-fly" : "speed-type-walk");
        module.msg(target, "speed", Text.ph("speed", value), Text.ph("type", type));
        module.play(target, "toggle-on");
        Fx.spawn(target.getLocation().add(0, 0.2, 0), Particle.CLOUD, 15, 0.3, 0.05);
        if (!(sender instanceof Player self) || !self.equals(target)) {
            module.msg(sender, "speed-other", Text.ph("player", target.getName()),
                    Text.ph("speed", value), Text.ph("type", type));
        }
    }

    /** maps 1-10 onto the vanilla default .. 1.0 range */
    private static float speedValue(int value, float vanilla) {
        // Linear from the vanilla default at 1 up to 1.0 at 10; for walk at 5 it is 0.2 + 0.8 ×
        // 4/9 ≈ 0.556, and the min keeps the result from passing 1.0.
        return Math.min(1f, vanilla + (1f - vanilla) * ((value - 1) / 9f));
    }

    private String raw(String key) {
        return module.raw(key);
    }

    // --- enderchest and invsee ---

    private void enderchest(CommandSender sender, String label, String[] args) {
        // The cast relies on the playerOnly registration; the sender opens the target's ender
        // chest, which may be the sender's own.
        Player player = (Player) sender;
        Player target = module.targetOrSelf(sender, args, 0, "core.enderchest", "enderchest", label);
        if (target == null) return;
        player.openInventory(target.getEnderChest());
        module.play(player, "enderchest");
        if (!target.equals(player)) {
            module.msg(player, "enderchest-other", Text.ph("player", target.getName()));
        }
    }

    private void invsee(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            module.usage(sender, "invsee", label);
            return;
        }
        // Unlike enderchest, invsee requires a name and refuses the viewer's own inventory.
        Player target = module.findOnline(sender, args[0]);
        if (target == null) return;
        if (target.equals(player)) {
            module.msg(player, "invsee-self");
            module.play(player, "error");
            return;
        }

        // The view is read-only when the viewer lacks the modify permission or the target holds
        // the exempt permission.
        boolean readOnly = !player.hasPermission("core.invsee.modify")
                || target.hasPermission("core.invsee.exempt");
        player.openInventory(target.getInventory());  // the live contents, so edits need no sync
        if (readOnly) {
            // The read-only entry is put or removed on every open, so an entry from an earlier
            // read-only view cannot carry over into a view the viewer may edit.
            readOnlyViews.put(player.getUniqueId(), target.getUniqueId());
        } else {
            readOnlyViews.remove(player.getUniqueId());
        }
        module.msg(player, readOnly ? "invsee-read-only" : "invsee-opened",
                Text.ph("player", target.getName()));
        module.play(player, "open");
    }

    // --- hat ---

    private void hat(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.getType().isAir()) {
            module.msg(player, "hat-empty");
            module.play(player, "error");
            return;
        }
        // getHelmet can be null when the head slot is empty; a cursed helmet blocks the swap
        // outside creative, because binding would otherwise be bypassed.
        ItemStack current = inventory.getHelmet();
        if (current != null && current.containsEnchantment(Enchantment.BINDING_CURSE)
                && player.getGameMode() != GameMode.CREATIVE) {
            module.msg(player, "hat-cursed");
            module.play(player, "error");
            return;
        }

        // Swaps head and hand: the held stack becomes the helmet and the old helmet, or nothing,
        // goes back to the main hand.
        inventory.setHelmet(hand);
        inventory.setItemInMainHand(current == null ? null : current);
        module.msg(player, "hat");
        module.play(player, "hat");
        Fx.spawn(player.getEyeLocation().add(0, 0.5, 0), Particle.END_ROD, 10, 0.25, 0.02);
    }

    // --- repair ---

    private void repair(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        // No argument means hand; any word other than hand or all prints the usage.
        boolean all = args.length > 0 && args[0].equalsIgnoreCase("all");
        if (args.length > 0 && !all && !args[0].equalsIgnoreCase("hand")) {
            module.usage(sender, "repair", label);
            return;
        }
        if (all && !player.hasPermission("core.repair.all")) {
            module.noPermission(player);
            return;
        }
        Cooldowns cooldowns = all ? repairAllCooldown : repairCooldown;
        // Bypass holders are treated as having no time left and never get a cooldown set below.
        long left = player.hasPermission("core.repair.bypass-cooldown")
                ? 0 : cooldowns.remaining(player.getUniqueId());
        if (left > 0) {
            module.msg(player, "cooldown", Text.ph("time", Format.time(left)));
            module.play(player, "error");
            return;
        }

        int repaired = 0;
        if (all) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (repair(item)) repaired++;
            }
        } else if (repair(player.getInventory().getItemInMainHand())) {
            repaired = 1;
        }
        // Nothing repaired means no cooldown starts, so a failed attempt costs nothing.
        if (repaired == 0) {
            module.msg(player, all ? "repair-nothing-all" : "repair-nothing");
            module.play(player, "error");
            return;
        }
        if (!player.hasPermission("core.repair.bypass-cooldown")) {
            cooldowns.set(player.getUniqueId(),
                    module.config().getLong(all ? "repair.all-cooldown" : "repair.cooldown", 0));
        }
        module.msg(player, all ? "repair-all" : "repair", Text.ph("amount", repaired));
        module.play(player, "repair");
        Fx.spawn(player.getLocation().add(0, 1, 0), Particle.WAX_OFF, 25, 0.5, 0.5);
    }

    private static boolean repair(ItemStack item) {
        // Null slots, air and items with no durability are skipped, so only damageable tools,
        // armour and weapons count.
        if (item == null || item.getType().isAir() || item.getType().getMaxDurability() <= 0) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Unbreakable items and items with no damage are left alone and not counted; otherwise
        // damage resets to 0 and the meta is written back to the stack.
        if (meta instanceof Damageable damageable && damageable.hasDamage() && !meta.isUnbreakable()) {
            damageable.setDamage(0);
            item.setItemMeta(meta);
            return true;
        }
        return false;
    }

    // --- ping ---

    private void ping(CommandSender sender, String label, String[] args) {
        Player target;
        if (args.length > 0) {
            target = module.findOnline(sender, args[0]);
        } else if (sender instanceof Player p) {
            target = p;
        } else {
            module.usage(sender, "ping", label);
            return;
        }
        if (target == null) return;
        int ping = target.getPing();
        // Thresholds default to 80 and 160, compared with strict less-than; a ping of 100 shows
        // yellow and exactly 160 shows red.
        String color = ping < module.config().getInt("ping.good", 80) ? "<green>"
                : ping < module.config().getInt("ping.medium", 160) ? "<yellow>" : "<red>";
        boolean self = sender instanceof Player p && p.equals(target);
        // phParsed is used for the ping so the colour tag in front of the number is rendered, not
        // shown as text.
        module.msg(sender, self ? "ping" : "ping-other",
                Text.ph("player", target.getName()),
                Text.phParsed("ping", color + ping));
        if (sender instanceof Player p) module.play(p, "info");
    }

    // --- playtime ---

    private void playtime(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player p) {
                module.msg(p, "playtime", Text.ph("time",
                        Format.time(plugin.users().get(p).playtime())));
                module.play(p, "info");
            } else {
                module.usage(sender, "playtime", label);
            }
            return;
        }
        // Named lookups go through lookupUser, whose callback sends the other-player message built
        // from that user's stored playtime.
        module.lookupUser(sender, args[0], user -> {
            module.msg(sender, "playtime-other", Text.ph("player", user.name()),
                    Text.ph("time", Format.time(user.playtime())));
            if (sender instanceof Player p) module.play(p, "info");
        });
    }

    // --- seen ---

    private void seen(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            module.usage(sender, "seen", label);
            return;
        }
        Player online = Bukkit.getPlayerExact(args[0]);
        // A player hidden from the sender is handled like an offline player, so the reply does not
        // reveal that they are online.
        if (online != null && !module.hiddenFrom(online, sender)) {
            User user = plugin.users().get(online);
            module.msg(sender, "seen-online", Text.ph("player", online.getName()),
                    Text.ph("first_join", module.date(user.firstJoin())));
            if (sender instanceof Player p) module.play(p, "info");
            return;
        }

        // Offline (or hidden) players are answered from the database.
        String name = args[0];
        // The name match is case-insensitive and returns at most one row, mapped to name,
        // last_seen and first_join in that order.
        plugin.database().queryAsync(
                "SELECT name, last_seen, first_join FROM users WHERE LOWER(name) = LOWER(?) LIMIT 1",
                rs -> new Object[]{rs.getString(1), rs.getLong(2), rs.getLong(3)},
                name
        ).thenAccept(rows -> Bukkit.getScheduler().runTask(plugin, () -> {
            // The query finishes off the main thread; the reply is moved back with runTask and
            // dropped if the module was disabled in the meantime.
            if (!module.isEnabled()) return;
            if (rows.isEmpty()) {
                module.msg(sender, "never-joined", Text.ph("player", name));
                if (sender instanceof Player p) module.play(p, "error");
                return;
            }
            Object[] row = rows.get(0);
            long lastSeen = (long) row[1];
            // last_seen is compared against System.currentTimeMillis, and the difference is
            // divided by 1000 for seconds; a row from 90,000 ms ago gives 90, and a future
            // timestamp is held at 0.
            long ago = Math.max(0, (System.currentTimeMillis() - lastSeen) / 1000);
            module.msg(sender, "seen-offline", Text.ph("player", row[0]), Text.ph("time", Format.time(ago)),
                    Text.ph("date", module.date(lastSeen)), Text.ph("first_join", module.date((long) row[2])));
            if (sender instanceof Player p) module.play(p, "info");
        }));
    }

    // --- near ---

    private void near(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        int max = module.config().getInt("near.max-radius", 500);
        int radius = module.config().getInt("near.default-radius", 100);
        if (args.length > 0) {
            try {
                // Only the first argument is read; text that is not an integer prints the usage
                // instead of the range message.
                radius = Integer.parseInt(args[0]);
            } catch (NumberFormatException ex) {
                module.usage(sender, "near", label);
                return;
            }
        }
        if (radius < 1 || radius > max) {
            module.msg(player, "near-invalid", Text.ph("max", max));
            module.play(player, "error");
            return;
        }

        // Distances are compared squared to avoid square roots; the cast makes the product
        // floating point, so a large configured radius cannot overflow int. A radius of 100
        // compares against 10,000.
        double squared = (double) radius * radius;
        Location here = player.getLocation();
        List<Player> nearby = new ArrayList<>();
        // Only the sender's world is scanned; spectators and players hidden from the sender are
        // left out of both the count and the list.
        for (Player other : player.getWorld().getPlayers()) {
            if (other.equals(player)) continue;
            if (other.getGameMode() == GameMode.SPECTATOR) continue;
            if (module.hiddenFrom(other, player)) continue;
            if (other.getLocation().distanceSquared(here) <= squared) nearby.add(other);
        }
        if (nearby.isEmpty()) {
            module.msg(player, "near-none", Text.ph("radius", radius));
            module.play(player, "error");
            return;
        }
        // Sorted nearest first; the displayed distance is then rounded to whole blocks, so 12.6
        // shows as 13.
        nearby.sort(Comparator.comparingDouble(other -> other.getLocation().distanceSquared(here)));

        String entry = module.raw("near-entry");
        String separator = module.raw("near-separator");
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < nearby.size(); i++) {
            Player other = nearby.get(i);
            if (i > 0) list.append(separator);
            // The entry template's player and distance placeholders are filled by plain string
            // replacement, then the joined list is parsed as one placeholder.
            list.append(entry
                    .replace("<player>", SmallCaps.keep(other.getName()))
                    .replace("<distance>", String.valueOf((int) Math.round(other.getLocation().distance(here)))));
        }
        module.msg(player, "near", Text.ph("radius", radius), Text.ph("count", nearby.size()),
                Text.phParsed("players", list.toString()));
        module.play(player, "info");
    }

    // --- top ---

    private void top(Player player) {
        Location at = player.getLocation();
        // The highest block is offset by half a block on x and z and one up, so the player lands
        // centred on top of it.
        Location top = player.getWorld().getHighestBlockAt(at).getLocation().add(0.5, 1, 0.5);
        // If that point is no more than half a block above the player, they are already at or
        // above the surface; standing at y 64.0 with the highest block at 63 gives 64, which
        // counts as already at the top.
        if (top.getY() <= at.getY() + 0.5) {
            module.msg(player, "top-already");
            module.play(player, "error");
            return;
        }
        // Only the position changes; the facing direction is copied from the current location.
        top.setYaw(at.getYaw());
        top.setPitch(at.getPitch());
        plugin.teleports().teleport(player, top, 0, ok -> {
            if (ok) module.msg(player, "top");
        });
    }

    // --- tp ---

    private void tp(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            module.usage(sender, "tp", label);
            return;
        }

        // /tp <x> <y> <z>, with ~ for relative coordinates, yaw and pitch kept
        if (args.length >= 3 && sender instanceof Player player && looksNumeric(args[0])) {
            // A null result means a coordinate that looksNumeric accepted, such as ~abc, failed to
            // parse.
            Location to = coordinates(player.getLocation(), args[0], args[1], args[2]);
            if (to == null) {
                module.usage(sender, "tp", label);
                return;
            }
            // The success message is sent only when the teleport callback reports ok.
            plugin.teleports().teleport(player, to, 0, ok -> {
                if (ok) module.msg(player, "tp-coords", Text.ph("location", Locations.pretty(to)));
            });
            return;
        }

        // /tp <player> <x> <y> <z>
        if (args.length >= 4 && looksNumeric(args[1])) {
            if (!sender.hasPermission("core.tp.others")) {
                module.noPermission(sender);
                return;
            }
            Player who = module.findOnline(sender, args[0]);
            if (who == null) return;
            Location to = coordinates(who.getLocation(), args[1], args[2], args[3]);
            if (to == null) {
                module.usage(sender, "tp", label);
                return;
            }
            plugin.teleports().teleport(who, to, 0, ok -> {
                if (ok) module.msg(sender, "tp-other", Text.ph("player", who.getName()),
                        Text.ph("target", Locations.pretty(to)));
            });
            return;
        }

        // /tp <player> <target>
        if (args.length >= 2) {
            if (!sender.hasPermission("core.tp.others")) {
                module.noPermission(sender);
                return;
            }
            Player who = module.findOnline(sender, args[0]);
            // The second name is looked up only if the first was found, so a single null check
            // covers both.
            Player to = who == null ? null : module.findOnline(sender, args[1]);
            if (to == null) return;
            plugin.teleports().teleport(who, to.getLocation(), 0, ok -> {
                if (ok) module.msg(sender, "tp-other", Text.ph("player", who.getName()),
                        Text.ph("target", to.getName()));
            });
            return;
        }

        // /tp <target>
        if (sender instanceof Player player) {
            Player to = module.findOnline(sender, args[0]);
            if (to == null) return;
            plugin.teleports().teleport(player, to.getLocation(), 0, ok -> {
                if (ok) module.msg(player, "tp", Text.ph("player", to.getName()));
            });
            return;
        }
        module.usage(sender, "tp", label);
    }

    // --- tphere ---

    private void tphere(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            module.usage(sender, "tphere", label);
            return;
        }
        Player target = module.findOnline(sender, args[0]);
        if (target == null) return;
        if (target.equals(player)) {
            module.msg(player, "tp-self");
            module.play(player, "error");
            return;
        }
        // The target is moved to the sender's position at the time of the call, and both are told
        // only when the teleport succeeds.
        plugin.teleports().teleport(target, player.getLocation(), 0, ok -> {
            if (!ok) return;
            module.msg(player, "tphere", Text.ph("player", target.getName()));
            module.msg(target, "tphere-by", Text.ph("player", player.getName()));
        });
    }

    private static boolean looksNumeric(String input) {
        // A leading ~ or a plain decimal such as -12 or 3.5 passes; exponents and a leading plus
        // do not.
        return input.startsWith("~") || input.matches("-?\\d+(\\.\\d+)?");
    }

    /** null when any coordinate is malformed */
    private static Location coordinates(Location base, String x, String y, String z) {
        // Yaw and pitch come from base, so a coordinate teleport never changes where the player
        // looks.
        try {
            return new Location(base.getWorld(), axis(base.getX(), x), axis(base.getY(), y),
                    axis(base.getZ(), z), base.getYaw(), base.getPitch());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static double axis(double base, String input) {
        if (input.startsWith("~")) {
            // A bare ~ keeps the base value and ~N adds N; from x 10.3, ~2 gives 12.3.
            return base + (input.length() == 1 ? 0 : Double.parseDouble(input.substring(1)));
        }
        double value = Double.parseDouble(input);
        // Whole numbers are shifted to block centres, so 5 becomes 5.5 and -3 becomes -2.5, while
        // 5.0 stays 5.0 because it contains a dot.
        return input.contains(".") ? value : value + 0.5;  // whole coords mean the block's centre
    }

    // --- suicide ---

    private void suicide(Player player) {
        // The template is read before the kill; an empty template or a vanished player gets only a
        // private message instead of a server-wide broadcast.
        String broadcast = module.raw("suicide-broadcast");
        player.setHealth(0);
        module.play(player, "error");
        Fx.spawn(player.getLocation().add(0, 1, 0), Particle.LARGE_SMOKE, 30, 0.4, 0.02);
        if (!broadcast.isEmpty() && !module.vanish().isVanished(player)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                Text.send(online, broadcast, Text.ph("player", player.getName()));
            }
        } else {
            module.msg(player, "suicide");
        }
    }

    // --- completers ---

    private List<String> othersCompleter(CommandSender sender, String[] args) {
        // Names are offered only for the first argument, limited to players the sender can see.
        return args.length == 1 ? module.visibleNames(sender) : List.of();
    }

    private List<String> nameCompleter(CommandSender sender, String[] args) {
        return args.length == 1 ? module.visibleNames(sender) : List.of();
    }

    /**
     * Mode names come first and player names second, matching gamemode's argument order.
     */
    private List<String> gamemodeCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) return List.of("survival", "creative", "adventure", "spectator");
        return args.length == 2 ? module.visibleNames(sender) : List.of();
    }

    private List<String> speedCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            // Numbers run from 1 to the configured maximum capped at 10, with no lower clamp, so a
            // speed.max of 0 offers only reset.
            for (int i = 1; i <= Math.min(10, module.config().getInt("speed.max", 10)); i++) {
                options.add(String.valueOf(i));
            }
            options.add("reset");
            return options;
        }
        if (args.length == 2) {
            List<String> options = new ArrayList<>(List.of("walk", "fly"));
            // The second argument may be a type or a name, so both are offered, names only to
            // senders allowed to target others.
            if (sender.hasPermission("core.speed.others")) options.addAll(module.visibleNames(sender));
            return options;
        }
        return args.length == 3 && sender.hasPermission("core.speed.others")
                ? module.visibleNames(sender) : List.of();
    }

    private List<String> tpCompleter(CommandSender sender, String[] args) {
        // The first argument always completes to names even though a coordinate is also accepted
        // there.
        if (args.length == 1) return module.visibleNames(sender);
        return args.length == 2 && sender.hasPermission("core.tp.others")
                ? module.visibleNames(sender) : List.of();
    }

    // --- listeners ---

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Reapplies fly, god and night vision from the user's stored flags.
        restore(event.getPlayer());
    }

    /** respawning clears night vision; re-apply it one tick later */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Delayed by one tick, and restoreNightVision checks that the player is still online
        // before applying the effect.
        Bukkit.getScheduler().runTaskLater(plugin, () -> restoreNightVision(player), 1L);
    }

    /**
     * An infinite night vision effect was cleared for a reason other than death; re-apply it
     * next tick if the setting is still on and no night vision is active.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEffectCleared(EntityPotionEffectEvent event) {
        // Reacts only to an infinite night vision effect being cleared, such as by a milk bucket.
        // Death is excluded because onRespawn covers it, and ignoreCancelled skips clears that did
        // not happen.
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getOldEffect() == null
                || !event.getOldEffect().getType().equals(PotionEffectType.NIGHT_VISION)
                || event.getOldEffect().getDuration() != -1
                || event.getAction() != EntityPotionEffectEvent.Action.CLEARED
                || event.getCause() == EntityPotionEffectEvent.Cause.DEATH) return;
        // Waits a tick for the clear to finish, then reapplies only if no night vision is present;
        // restoreNightVision still checks the setting and permission.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) restoreNightVision(player);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the in-memory state is dropped; the stored god flag remains, so restore can bring
        // god mode back on the next join.
        gods.remove(event.getPlayer().getUniqueId());
        readOnlyViews.remove(event.getPlayer().getUniqueId());
    }

    /** re-allows flight next tick after a switch to survival or adventure while fly is on */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        GameMode mode = event.getNewGameMode();
        // Acts only on a switch into survival or adventure with the fly flag stored and the
        // permission held, and not during a duel. MONITOR with ignoreCancelled means the mode
        // change is final.
        if ((mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE)
                && plugin.users().get(player).flag(FLY_FLAG, false)
                && player.hasPermission("core.fly")
                && !inDuel(player)) {
            // Deferred one tick so it runs after the new mode has been applied; online and duel
            // status are checked again because either can change in that tick.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline() && !inDuel(player)) player.setAllowFlight(true);
            });
        }
    }

    // --- god mode ---

    /** whether the player is in an active duel; god mode and restored flight are suspended there */
    private boolean inDuel(Player player) {
        // The duels module may not be loaded or enabled, and either case counts as not in a duel.
        DuelsModule duels = plugin.modules().get(DuelsModule.class);
        return duels != null && duels.isEnabled() && duels.inDuel(player);
    }

    /**
     * Cancels every damage cause for god players outside duels, and clears fire so burning does
     * not keep going while damage is blocked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player
                && gods.contains(player.getUniqueId())
                && !inDuel(player)) {
            event.setCancelled(true);
            player.setFireTicks(0);
        }
    }

    /**
     * Only drops in food level are cancelled, so god players can still eat and gain food.
     */
    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (event.getEntity() instanceof Player player
                && gods.contains(player.getUniqueId())
                && event.getFoodLevel() < player.getFoodLevel()) {
            event.setCancelled(true);
        }
    }

    // --- invsee read-only ---

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInvseeClick(InventoryClickEvent event) {
        // LOWEST priority cancels before other handlers run; the PlayerInventory check limits this
        // to the invsee window and leaves the viewer's other inventory windows alone.
        if (readOnlyViews.containsKey(event.getWhoClicked().getUniqueId())
                && event.getInventory() instanceof PlayerInventory) {
            event.setCancelled(true);
        }
    }

    /**
     * Drags are blocked separately because a drag fires InventoryDragEvent, not a click.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInvseeDrag(InventoryDragEvent event) {
        if (readOnlyViews.containsKey(event.getWhoClicked().getUniqueId())
                && event.getInventory() instanceof PlayerInventory) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInvseeClose(InventoryCloseEvent event) {
        // Closing any player-inventory window ends read-only mode, so the viewer's next window can
        // be edited normally.
        if (event.getInventory() instanceof PlayerInventory) {
            readOnlyViews.remove(event.getPlayer().getUniqueId());
        }
    }

}
