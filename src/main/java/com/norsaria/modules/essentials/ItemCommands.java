/*
 * Handles the item and experience commands: /item, /give, /more, /clear, /enchant, /skull,
 * /condense, /powertool and /exp. It also listens for clicks, hits and quits so that bound
 * powertools can fire. register must run first: it fills the material name list that the /item and
 * /give completers return, and it wires every command to its executor and completer. Each executor
 * checks its arguments and permissions, changes the inventory, item meta or experience, and then
 * sends a message, a sound and particles. Selectors and component syntax are passed to the vanilla
 * command instead. Per-player state lives in the confirm, cooldown and tick maps, and a powertool
 * binding lives in the item's persistent data under two keys.
 */
package com.norsaria.modules.essentials;

import com.norsaria.NorsaRia;
import com.norsaria.command.CoreCommand;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.text.Text;
import com.norsaria.util.Cooldowns;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

// /item, /give, /more, /clear, /enchant, /skull, /condense, /powertool, /exp.
final class ItemCommands implements Listener {
    /**
     * The owning module, which supplies config, messages, sounds, usage and failure replies, and
     * player lookups to every command here.
     */
    private final EssentialsModule module;
    private final NorsaRia plugin;
    /**
     * The persistent-data key that holds the bound command string on a powertool item, without a
     * leading slash.
     */
    private final NamespacedKey powertoolKey;
    /**
     * The persistent-data key that holds how many lore lines the item had before the binding line
     * was added, so unbinding can cut the lore back to that length.
     */
    private final NamespacedKey powertoolLoreKey;
    // Item names typed by players may only use colour, gradient, rainbow,
    // decoration and reset tags; click, hover and insertion tags are not resolved.
    private final MiniMessage safe = MiniMessage.builder().tags(TagResolver.builder()
            .resolver(StandardTags.color()).resolver(StandardTags.gradient())
            .resolver(StandardTags.rainbow()).resolver(StandardTags.decorations())
            .resolver(StandardTags.reset()).build()).build();

    /**
     * For each player UUID, the time in milliseconds until which running /clear again counts as
     * confirmed. An entry is removed on confirmation, on quit or in disable.
     */
    private final Map<UUID, Long> clearConfirm = new HashMap<>();
    /**
     * Per-player cooldown for /skull, skipped entirely for holders of the bypass permission.
     */
    private final Cooldowns skullCooldown = new Cooldowns();
    /** The server tick a powertool last fired on, per player, so it fires at most once per tick. */
    private final Map<UUID, Integer> powertoolTick = new HashMap<>();
    /**
     * Lower-case names of every item material that is not air and not legacy, such as
     * "diamond_sword". The /item and /give completers return this list as it is, and it stays null
     * until register runs.
     */
    private List<String> materialNames;

    /**
     * Only derives the two plugin keys; nothing is registered until register is called.
     */
    ItemCommands(EssentialsModule module) {
        this.module = module;
        this.plugin = module.plugin();
        this.powertoolKey = plugin.key("powertool");
        this.powertoolLoreKey = plugin.key("powertool_lore");
    }

    /**
     * Passes this listener to the module, then builds the completer name list before the commands
     * that use it are registered.
     */
    void register() {
        module.register(this);
        materialNames = Arrays.stream(Material.values())
                .filter(m -> m.isItem() && !m.isAir() && !m.isLegacy())
                .map(m -> m.name().toLowerCase(Locale.ROOT))
                .toList();

        module.cmd("item", "core.item").aliases("i").playerOnly()
                .executor(this::item).completer(this::itemCompleter).register();
        module.cmd("give", "core.give")
                .executor(this::giveCommand).completer(this::giveCompleter).register();
        module.cmd("more", "core.more").aliases("stack").playerOnly()
                .executor((s, l, a) -> more((Player) s)).completer((s, a) -> List.of()).register();
        module.cmd("clear", "core.clear").aliases("ci", "clearinventory", "clearinvent")
                .executor(this::clear).completer(others("core.clear.others")).register();
        module.cmd("enchant", "core.enchant").playerOnly()
                .executor(this::enchant).completer(this::enchantCompleter).register();
        module.cmd("skull", "core.skull").aliases("head", "playerhead").playerOnly()
                .executor(this::skull).completer(others("core.skull.others")).register();
        module.cmd("condense", "core.condense").aliases("compact", "blocks").playerOnly()
                .executor(this::condense)
                .completer((s, a) -> a.length == 1 ? List.of("all", "hand") : List.of()).register();
        module.cmd("powertool", "core.powertool").aliases("ptool").playerOnly()
                .executor(this::powertool).completer(this::powertoolCompleter).register();
        module.cmd("exp", "core.exp").aliases("xp", "experience")
                .executor(this::exp).completer(this::expCompleter).register();
    }

    /**
     * Only pending /clear confirmations are dropped here; skull cooldowns and powertool ticks are
     * left as they are.
     */
    void disable() {
        clearConfirm.clear();
    }

    /**
     * Never returns null: a missing section is created empty in the module config and returned.
     */
    private ConfigurationSection cfg(String path) {
        ConfigurationSection section = module.config().getConfigurationSection(path);
        return section != null ? section : module.config().createSection(path);
    }

    // ---------------------------------------------------------------- /item

    private void item(CommandSender sender, String label, String[] args) {
        // The command is registered as player-only, so the sender is a Player here.
        Player player = (Player) sender;
        if (args.length == 0) {
            module.usage(sender, "item", label);
            return;
        }
        Material material = parseMaterial(sender, args[0]);
        if (material == null) return;
        // Without an amount the player gets one full stack of the item's own size, for example 64
        // stone, 16 ender pearls or 1 sword.
        int amount = args.length > 1 ? parseAmount(sender, args[1], material)
                : material.getMaxStackSize();
        if (amount <= 0) return; // A warning has already been sent.
        // Every word after the amount forms the display name, so "/i diamond 5 <red>Shiny Gem"
        // names each diamond "Shiny Gem" in red.
        String name = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;

        List<ItemStack> stacks = stacks(material, amount, name);
        // give's result selects the "dropped" message variant, so the player learns when items did
        // not fit.
        boolean dropped = EssentialsModule.give(player, stacks.toArray(new ItemStack[0]));
        module.msg(player, dropped ? "item-given-dropped" : "item-given",
                Text.ph("amount", amount), Text.ph("item", Format.pretty(material.name())));
        module.play(player, "give");
        module.particles(player, "give");
    }

    // --------------------------------------------------------------- /give

    private void giveCommand(CommandSender sender, String label, String[] args) {
        // Selectors and item component/NBT syntax are handed to the vanilla command.
        if (args.length > 0 && (args[0].startsWith("@")
                || (args.length > 1 && (args[1].contains("[") || args[1].contains("{"))))) {
            vanilla(sender, "give", args);
            return;
        }
        // Both a player and a material are needed when the call is not forwarded to vanilla.
        if (args.length < 2) {
            module.usage(sender, "give", label);
            return;
        }
        // findOnline returns null when no online player matches; nothing more is sent here.
        Player target = module.findOnline(sender, args[0]);
        if (target == null) return;
        Material material = parseMaterial(sender, args[1]);
        if (material == null) return;
        int amount = args.length > 2 ? parseAmount(sender, args[2], material)
                : material.getMaxStackSize();
        if (amount <= 0) return;
        String name = args.length > 3
                ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : null;

        List<ItemStack> stacks = stacks(material, amount, name);
        boolean dropped = EssentialsModule.give(target, stacks.toArray(new ItemStack[0]));
        String item = Format.pretty(material.name());
        module.msg(sender, "give-sent", Text.ph("amount", amount),
                Text.ph("item", item), Text.ph("player", target.getName()));
        // A player giving to themselves gets only the "give-sent" message. Console senders and
        // other players also trigger the recipient message, named after the sender.
        if (!(sender instanceof Player p) || !p.equals(target)) {
            module.msg(target, dropped ? "give-received-dropped" : "give-received",
                    Text.ph("amount", amount), Text.ph("item", item),
                    Text.ph("player", sender.getName()));
        }
        module.play(target, "give");
        module.particles(target, "give");
        // A player who gives to someone else hears the sound as well.
        if (sender instanceof Player p && !p.equals(target)) module.play(p, "give");
    }

    private static void vanilla(CommandSender sender, String name, String[] args) {
        Bukkit.dispatchCommand(sender, "minecraft:" + name
                + (args.length == 0 ? "" : " " + String.join(" ", args)));
    }

    /**
     * matchMaterial accepts names such as "diamond_sword" or "minecraft:diamond_sword" in any
     * case. This returns null, after sending a failure message, for unknown, air, non-item or
     * legacy materials, or for a blacklisted material when the sender lacks the bypass permission.
     */
    private Material parseMaterial(CommandSender sender, String input) {
        Material material = Material.matchMaterial(input);
        if (material == null || material.isAir() || !material.isItem()
                || material.isLegacy()) {
            module.fail(sender, "item-unknown", Text.ph("input", input));
            return null;
        }
        if (!sender.hasPermission("core.item.bypass-blacklist")) {
            for (String blocked : module.config().getStringList("item.blacklist")) {
                // Blacklist entries are compared with the enum name ignoring case, so
                // "diamond_block" blocks DIAMOND_BLOCK.
                if (blocked.equalsIgnoreCase(material.name())) {
                    module.fail(sender, "item-blacklisted",
                            Text.ph("item", Format.pretty(material.name())));
                    return null;
                }
            }
        }
        return material;
    }

    /** Validates an amount; returns 0 (with a warning sent) when it is unusable. */
    private int parseAmount(CommandSender sender, String input, Material material) {
        // Text that is not a number falls back to -1, which the check below rejects along with 0
        // and negative values.
        int amount = EssentialsModule.parseInt(input, -1);
        // The configured limit is never below 1. The default of 2304 is 36 stacks of 64.
        int max = Math.max(1, module.config().getInt("item.max-amount", 2304));
        if (amount < 1) {
            module.fail(sender, "item-invalid-amount", Text.ph("input", input), Text.ph("max", max));
            return 0;
        }
        // The bypass permission skips only the configured limit; the hard cap below still applies.
        // With bypass, 5000 is kept while 20000 becomes 9216, which is 144 stacks of 64.
        if (amount > max && !sender.hasPermission("core.item.bypass-limit")) {
            module.fail(sender, "item-too-many", Text.ph("max", max));
            return 0;
        }
        return Math.min(amount, 9216);
    }

    /** Splits an amount into legal stacks of the given (optionally named) item. */
    private List<ItemStack> stacks(Material material, int amount, String name) {
        // The name is read with the restricted parser, and italic is switched off unless the name
        // sets it, because custom item names otherwise show in italics.
        ItemStack template = new ItemStack(material);
        if (name != null && !name.isBlank()) {
            ItemMeta meta = template.getItemMeta();
            meta.displayName(safe.deserialize(name)
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            template.setItemMeta(meta);
        }
        List<ItemStack> stacks = new ArrayList<>();
        // The floor of 1 keeps the loop finite. For 150 stone with a stack size of 64, the loop
        // yields stacks of 64, 64 and 22.
        int max = Math.max(1, material.getMaxStackSize());
        while (amount > 0) {
            // Each stack is a clone of the template, so the stacks share the name but not the
            // object.
            ItemStack stack = template.clone();
            stack.setAmount(Math.min(max, amount));
            amount -= stack.getAmount();
            stacks.add(stack);
        }
        return stacks;
    }

    // --------------------------------------------------------------- /more

    private void more(Player player) {
        // An empty hand is refused before any stack sizes are read.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            module.fail(player, "hold-item");
            return;
        }
        // Going beyond the normal stack size needs the item's max stack size raised first.
        int target = player.hasPermission("core.more.oversized")
                ? Math.min(99, module.config().getInt("more.oversized-amount", 99))
                : hand.getMaxStackSize();
        // The command only ever grows a stack; a full stack, or one already above the target, is
        // refused.
        if (hand.getAmount() >= target) {
            module.fail(player, "more-full");
            return;
        }
        // The raised limit is written into this stack's own meta, so only the held stack carries
        // it.
        if (target > hand.getMaxStackSize()) {
            ItemMeta meta = hand.getItemMeta();
            meta.setMaxStackSize(target);
            hand.setItemMeta(meta);
        }
        hand.setAmount(target);
        module.msg(player, "more", Text.ph("amount", target),
                Text.ph("item", Format.pretty(hand.getType().name())));
        module.play(player, "give");
        module.particles(player, "give");
    }

    // --------------------------------------------------------------- /clear

    private void clear(CommandSender sender, String label, String[] args) {
        // Selectors are handed to the vanilla command.
        if (args.length > 0 && args[0].startsWith("@")) {
            // Selector use counts as targeting others, so it needs the others permission before
            // being forwarded.
            if (!sender.hasPermission("core.clear.others")) {
                module.noPermission(sender);
                return;
            }
            vanilla(sender, "clear", args);
            return;
        }
        // targetOrSelf resolves args[0], or the sender when it is absent, checks the permissions
        // and returns null after replying on failure.
        Player target = module.targetOrSelf(sender, args, 0, "core.clear", "clear", label);
        if (target == null) return;

        // Players must run the command a second time within the confirm window;
        // console is not asked.
        if (module.config().getBoolean("clear.confirm", true)
                && sender instanceof Player player) {
            // Worked example with confirm-seconds 10: the first run stores now + 10000 and asks; a
            // second run within 10 seconds clears and removes the entry; after that, the next run
            // asks again. Configured values below 3 seconds are raised to 3.
            Long until = clearConfirm.get(player.getUniqueId());
            if (until == null || until < System.currentTimeMillis()) {
                int seconds = Math.max(3, module.config().getInt("clear.confirm-seconds", 10));
                clearConfirm.put(player.getUniqueId(),
                        System.currentTimeMillis() + seconds * 1000L);
                // The clickable command repeats the label and the target argument, for example
                // "/ci Steve", so clicking it confirms.
                String command = "/" + label + (args.length > 0 ? " " + args[0] : "");
                String raw = module.raw(target.equals(player)
                        ? "clear-confirm" : "clear-confirm-other");
                Text.send(player, EssentialsModule.literal(raw,
                        "command_click", command), Text.ph("command", command),
                        Text.ph("player", target.getName()), Text.ph("seconds", seconds));
                module.play(player, "confirm");
                return;
            }
            clearConfirm.remove(player.getUniqueId());
        }

        PlayerInventory inventory = target.getInventory();
        int removed = 0;
        // Items are counted before the inventory is cleared; getContents covers armour and the off
        // hand as well as storage.
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.getType().isAir()) removed += item.getAmount();
        }
        inventory.clear();
        // The item held on the cursor is also removed but is not counted in the reported amount.
        target.setItemOnCursor(null);
        Fx.spawn(target.getLocation().add(0, 1, 0), Particle.LARGE_SMOKE, 25, 0.4, 0.02);
        // feedback receives both sender and target so that each can be told when they differ.
        module.feedback(sender, target, "clear", "clear", Text.ph("amount", removed));
    }

    // ------------------------------------------------------------- /enchant

    private void enchant(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        if (args.length == 0) {
            module.usage(sender, "enchant", label);
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            module.fail(player, "hold-item");
            return;
        }
        // A bare name such as "sharpness" is looked up in the minecraft namespace; an unknown key
        // gives null and a failure message.
        Enchantment enchantment = enchantment(args[0]);
        if (enchantment == null) {
            module.fail(player, "enchant-unknown", Text.ph("input", args[0]));
            return;
        }
        String name = Format.pretty(enchantment.getKey().getKey());
        // Without a level, the enchantment's normal maximum is used. A number outside 0 to 255, or
        // text that is not a number (read as -1), is rejected.
        int level = args.length > 1
                ? EssentialsModule.parseInt(args[1], -1) : enchantment.getMaxLevel();
        if (level < 0 || level > 255) {
            module.fail(player, "enchant-invalid-level",
                    Text.ph("input", args.length > 1 ? args[1] : "?"));
            return;
        }
        if (level == 0) {
            // removeEnchantment returns the previous level, so 0 means the enchantment was not on
            // the item. An enchanted book keeps its enchantments stored instead.
            boolean removed = hand.getItemMeta() instanceof EnchantmentStorageMeta storage
                    ? storage.removeStoredEnchant(enchantment) && hand.setItemMeta(storage)
                    : hand.removeEnchantment(enchantment) != 0;
            if (!removed) {
                module.fail(player, "enchant-not-present", Text.ph("enchant", name));
                return;
            }
            module.msg(player, "enchant-removed", Text.ph("enchant", name));
            module.play(player, "enchant");
            return;
        }

        // The unsafe permission skips three checks: the maximum level, item compatibility and
        // conflicts with existing enchantments.
        boolean unsafe = player.hasPermission("core.enchant.unsafe");
        if (level > enchantment.getMaxLevel() && !unsafe) {
            module.fail(player, "enchant-too-high", Text.ph("enchant", name),
                    Text.ph("max", enchantment.getMaxLevel()));
            return;
        }
        // Plain and enchanted books accept any enchantment, matching the book rule in the tab
        // completer.
        if (!unsafe && !enchantment.canEnchantItem(hand)
                && hand.getType() != Material.BOOK && hand.getType() != Material.ENCHANTED_BOOK) {
            module.fail(player, "enchant-incompatible", Text.ph("enchant", name));
            return;
        }
        if (!unsafe) {
            for (Enchantment existing : hand.getEnchantments().keySet()) {
                // The same enchantment is excluded, so enchanting an item again only replaces its
                // level instead of being reported as a conflict.
                if (!existing.equals(enchantment) && existing.conflictsWith(enchantment)) {
                    module.fail(player, "enchant-conflict", Text.ph("enchant", name),
                            Text.ph("other", Format.pretty(existing.getKey().getKey())));
                    return;
                }
            }
        }

        // A plain book is turned into an enchanted book that stores the enchantment.
        if (hand.getType() == Material.BOOK) hand = hand.withType(Material.ENCHANTED_BOOK);
        // Both a book converted above and an existing enchanted book store the enchantment in
        // their meta, not as an applied enchantment.
        if (hand.getType() == Material.ENCHANTED_BOOK
                && hand.getItemMeta() instanceof EnchantmentStorageMeta storage) {
            // The true flag lets a stored level exceed the normal maximum once the permission
            // check above has passed.
            storage.addStoredEnchant(enchantment, level, true);
            hand.setItemMeta(storage);
        } else {
            // The unsafe variant is used because the checks above have already decided what is
            // allowed, and it replaces any existing level.
            hand.addUnsafeEnchantment(enchantment, level);
        }
        // hand may now be a different stack after withType, so it is put back into the main hand
        // for the change to show.
        player.getInventory().setItemInMainHand(hand);
        module.msg(player, "enchant-added", Text.ph("enchant", name), Text.ph("level", level));
        module.play(player, "enchant");
        module.particles(player, "enchant");
    }

    /** Looks up an enchantment by its key; a bare name means the minecraft namespace. */
    static Enchantment enchantment(String input) {
        // Input is lower-cased first: "Sharpness" becomes minecraft:sharpness, "foo:bar" keeps its
        // namespace, and text that is not a valid key gives null.
        NamespacedKey key = NamespacedKey.fromString(input.toLowerCase(Locale.ROOT));
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    // --------------------------------------------------------------- /skull

    private void skull(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        String owner = player.getName();
        if (args.length > 0) {
            // A player may always ask for their own head, in any letter case, without the others
            // permission.
            if (!player.hasPermission("core.skull.others")
                    && !args[0].equalsIgnoreCase(player.getName())) {
                module.noPermission(player);
                return;
            }
            // Only names of 1 to 16 letters, digits or underscores are accepted, the form of a
            // Minecraft username.
            if (!args[0].matches("[A-Za-z0-9_]{1,16}")) {
                module.fail(player, "skull-invalid", Text.ph("input", args[0]));
                return;
            }
            owner = args[0];
        }
        if (!player.hasPermission("core.skull.bypass-cooldown")) {
            // A positive remaining time means the cooldown is still running, and it is shown
            // formatted in the failure message.
            long left = skullCooldown.remaining(player.getUniqueId());
            if (left > 0) {
                module.fail(player, "cooldown", Text.ph("time", Format.time(left)));
                return;
            }
            // The cooldown starts as soon as the checks pass, with its length taken from
            // skull.cooldown (default 0).
            skullCooldown.set(player.getUniqueId(),
                    module.config().getLong("skull.cooldown", 0));
        }

        // The configured name template receives the owner through the <player> placeholder.
        ItemStack head = ItemBuilder.of(Material.PLAYER_HEAD).head(owner)
                .name(module.config().getString("skull.name", "<yellow><player>'s Head"),
                        Text.ph("player", owner))
                .build();
        // The same message is sent whether or not the head had to be dropped.
        EssentialsModule.give(player, head);
        module.msg(player, "skull", Text.ph("player", owner));
        module.play(player, "give");
        module.particles(player, "give");
    }

    // ------------------------------------------------------------ /condense

    private Map<Material, Object[]> condenseRules() {
        // A LinkedHashMap keeps config order, which decides whether a result can be condensed
        // again in the same pass. Each value is [result Material, needed Integer].
        Map<Material, Object[]> rules = new LinkedHashMap<>();
        ConfigurationSection section = module.config().getConfigurationSection("condense.items");
        if (section == null) return rules;
        for (String key : section.getKeys(false)) {
            Material source = Material.matchMaterial(key);
            // Each entry has the form "source: result:count". For example, "iron_ingot:
            // iron_block:9" gives IRON_BLOCK and 9. A missing or non-numeric count means 9.
            String[] value = String.valueOf(section.getString(key, "")).split(":");
            Material result = Material.matchMaterial(value[0].trim());
            int needed = value.length > 1 ? EssentialsModule.parseInt(value[1].trim(), 9) : 9;
            // Entries with an unknown source or result, a count of 1 or less, or a result that is
            // not an item are skipped without a message.
            if (source == null || result == null || needed <= 1 || !result.isItem()) continue;
            rules.put(source, new Object[]{result, needed});
        }
        return rules;
    }

    private void condense(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        // No argument means "all"; any word other than "all" or "hand" shows the usage.
        boolean handOnly = args.length > 0 && args[0].equalsIgnoreCase("hand");
        if (args.length > 0 && !handOnly && !args[0].equalsIgnoreCase("all")) {
            module.usage(sender, "condense", label);
            return;
        }
        Map<Material, Object[]> rules = condenseRules();
        Material only = null;
        if (handOnly) {
            // An empty hand yields its air type, which has no rule, so it fails with the
            // not-possible message.
            only = player.getInventory().getItemInMainHand().getType();
            if (!rules.containsKey(only)) {
                module.fail(player, "condense-not-possible",
                        Text.ph("item", Format.pretty(only.name())));
                return;
            }
        }

        PlayerInventory inventory = player.getInventory();
        int crafted = 0;
        boolean changed = true;
        // A few passes, so results can be condensed further in turn.
        for (int pass = 0; changed && pass < 4; pass++) {
            changed = false;
            for (Map.Entry<Material, Object[]> rule : rules.entrySet()) {
                Material source = rule.getKey();
                // In hand mode every pass is limited to the held type and then to each result it
                // produces. Within a pass, a result is only condensed further if its rule comes
                // later in config order; otherwise the next pass picks it up.
                if (only != null && source != only) continue;
                Material result = (Material) rule.getValue()[0];
                int needed = (int) rule.getValue()[1];
                int total = countPlain(inventory, source);
                // The remainder stays in the inventory: 20 ingots with a count of 9 make 2 blocks
                // and leave 2 ingots.
                int blocks = total / needed;
                if (blocks <= 0) continue;
                // Only unmodified material is condensed, so renamed or enchanted
                // items are never used up.
                removePlain(inventory, source, blocks * needed);
                // The results are split into legal stacks, and anything that does not fit is
                // handled by give.
                EssentialsModule.give(player,
                        stacks(result, blocks, null).toArray(new ItemStack[0]));
                // crafted counts the result items made across all rules and passes, not the source
                // items used up.
                crafted += blocks;
                changed = true;
                // In hand mode, the result becomes the only type eligible from here on.
                if (only != null) only = result;
            }
        }
        if (crafted == 0) {
            module.fail(player, "condense-nothing");
            return;
        }
        module.msg(player, "condense", Text.ph("amount", crafted));
        module.play(player, "condense");
        module.particles(player, "condense");
    }

    /** Counts items identical to a plain stack of the given type. */
    private static int countPlain(PlayerInventory inventory, Material material) {
        // isSimilar compares type and meta but not amount, so only stacks equal to a fresh plain
        // item count. Only storage slots are scanned, not armour or the off hand.
        ItemStack plain = new ItemStack(material);
        int total = 0;
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.isSimilar(plain)) total += item.getAmount();
        }
        return total;
    }

    /**
     * Takes from storage slots in order, emptying earlier stacks first, then writes the edited
     * array back in one call. For example, removing 18 from stacks of 10 and 12 leaves nothing in
     * the first slot and 4 in the second.
     */
    private static void removePlain(PlayerInventory inventory, Material material, int amount) {
        ItemStack plain = new ItemStack(material);
        ItemStack[] contents = inventory.getStorageContents();
        for (int i = 0; i < contents.length && amount > 0; i++) {
            ItemStack item = contents[i];
            if (item == null || !item.isSimilar(plain)) continue;
            int take = Math.min(amount, item.getAmount());
            amount -= take;
            // A fully used stack becomes null so its slot is emptied rather than left at amount 0.
            if (take == item.getAmount()) contents[i] = null;
            else item.setAmount(item.getAmount() - take);
        }
        inventory.setStorageContents(contents);
    }

    // ---------------------------------------------------------- /powertool

    private void powertool(CommandSender sender, String label, String[] args) {
        Player player = (Player) sender;
        ItemStack hand = player.getInventory().getItemInMainHand();

        if (args.length == 0) { // Bare, /powertool reports what the tool is bound to.
            // With an empty hand nothing is read; with an unbound item the usage is shown instead
            // of info.
            String bound = hand.getType().isAir() ? null : hand.getItemMeta()
                    .getPersistentDataContainer().get(powertoolKey, PersistentDataType.STRING);
            if (bound != null) {
                module.msg(player, "powertool-info", Text.ph("command", bound));
                module.play(player, "info");
            } else {
                module.usage(sender, "powertool", label);
            }
            return;
        }
        if (hand.getType().isAir()) {
            module.fail(player, "hold-item");
            return;
        }
        // meta is a copy, so every change below only takes effect when it is set back on the hand.
        ItemMeta meta = hand.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();

        if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("clear")
                || args[0].equalsIgnoreCase("remove")) {
            if (!data.has(powertoolKey, PersistentDataType.STRING)) {
                module.fail(player, "powertool-none");
                return;
            }
            data.remove(powertoolKey);
            // Worked example: an item with 2 lore lines gets a binding line at index 2 and stores
            // 2. Unbinding keeps the first 2 lines, and a stored 0 removes the lore entirely.
            // Nothing is cut when the lore is not longer than the stored size.
            Integer loreSize = data.get(powertoolLoreKey, PersistentDataType.INTEGER);
            data.remove(powertoolLoreKey);
            List<Component> lore = meta.lore();
            if (loreSize != null && lore != null && lore.size() > loreSize) {
                meta.lore(loreSize == 0 ? null : new ArrayList<>(lore.subList(0, loreSize)));
            }
            hand.setItemMeta(meta);
            module.msg(player, "powertool-removed");
            module.play(player, "toggle-off");
            return;
        }

        // All arguments form the command, and one leading slash is dropped, so "/ptool /heal
        // {player}" binds "heal {player}".
        String command = String.join(" ", args);
        if (command.startsWith("/")) command = command.substring(1);
        // Only the lower-cased first word is checked: binding the powertool command to itself, or
        // an empty command, is refused.
        String first = EssentialsModule.lower(command.split(" ", 2)[0]);
        if (first.equals("powertool") || first.equals("ptool") || first.isEmpty()) {
            module.fail(player, "powertool-invalid");
            return;
        }
        // Each blocked entry is compared with the first word ignoring case; the bypass permission
        // skips the whole check.
        for (String blocked : module.config().getStringList("powertool.blocked-commands")) {
            if (first.equalsIgnoreCase(blocked) && !player.hasPermission("core.powertool.bypass")) {
                module.fail(player, "powertool-blocked", Text.ph("command", first));
                return;
            }
        }

        // Cut off the lore line of an earlier binding before adding the new one.
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        Integer previous = data.get(powertoolLoreKey, PersistentDataType.INTEGER);
        if (previous != null && lore.size() > previous) {
            lore = new ArrayList<>(lore.subList(0, previous));
        }
        String loreLine = module.config().getString("powertool.lore", "");
        // The command is stored as written, with any {player} placeholder left for the moment it
        // fires.
        data.set(powertoolKey, PersistentDataType.STRING, command);
        if (loreLine != null && !loreLine.isEmpty()) {
            // The index of the new line is stored so a later rebind or unbind can cut back to it.
            data.set(powertoolLoreKey, PersistentDataType.INTEGER, lore.size());
            lore.add(Text.parse(loreLine, Text.ph("command", "/" + command)));
            meta.lore(lore);
        } else {
            data.remove(powertoolLoreKey);
        }
        hand.setItemMeta(meta);
        module.msg(player, "powertool-set", Text.ph("command", command),
                Text.ph("item", Format.pretty(hand.getType().name())));
        module.play(player, "toggle-on");
        module.particles(player, "enchant");
    }

    /** The command a powertool is bound to, or null. */
    private String boundCommand(ItemStack item) {
        // Items without meta are rejected up front, so no meta is read for plain items.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(powertoolKey, PersistentDataType.STRING);
    }

    /**
     * Returns true whenever the item is bound and the player holds core.powertool, even when it
     * skips a repeat in the same tick or fails for a missing player. The caller then cancels the
     * event in all these cases.
     */
    private boolean usePowertool(Player player, ItemStack item, Player clicked) {
        String command = boundCommand(item);
        if (command == null || !player.hasPermission("core.powertool")) return false;
        // Fire at most once per tick, since one click can raise several events.
        Integer last = powertoolTick.put(player.getUniqueId(), Bukkit.getCurrentTick());
        if (last != null && last == Bukkit.getCurrentTick()) return true;

        // Click events pass no player, so bindings with {player} only run when a player is hit;
        // the placeholder becomes that player's name.
        if (command.contains("{player}")) {
            if (clicked == null) {
                module.fail(player, "powertool-need-player");
                return true;
            }
            command = command.replace("{player}", clicked.getName());
        }
        // Run as the player on the next tick, outside the current event.
        String toRun = command;
        // The player may leave before the task runs, so the command is skipped if they are offline
        // by then.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) player.performCommand(toRun);
        });
        return true;
    }

    private boolean triggers(Action action) {
        // The trigger is read case-insensitively: "RIGHT" and "BOTH" are recognised, and any other
        // value, including the default, acts as LEFT.
        String trigger = module.config().getString("powertool.trigger", "LEFT").toUpperCase(Locale.ROOT);
        boolean left = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        boolean right = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        return trigger.equals("BOTH") ? left || right : trigger.equals("RIGHT") ? right : left;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand events pass, since an interaction can fire once per hand; a physical
        // action with no hand also stops here.
        if (event.getHand() != EquipmentSlot.HAND || !triggers(event.getAction())) return;
        // Cancelled so the click does nothing else when a powertool fires.
        if (usePowertool(event.getPlayer(), event.getItem(), null)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Only a direct player hit counts: damage from a projectile has a different damager and is
        // ignored.
        if (!(event.getDamager() instanceof Player player)) return;
        String trigger = module.config().getString("powertool.trigger", "LEFT").toUpperCase(Locale.ROOT);
        // Hits fire for LEFT, BOTH and any unrecognised trigger value; a fired tool cancels the
        // damage.
        if (trigger.equals("RIGHT")) return;
        if (usePowertool(player, player.getInventory().getItemInMainHand(),
                event.getEntity() instanceof Player clicked ? clicked : null)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Confirmation and tick entries are dropped on quit, while skull cooldowns remain.
        clearConfirm.remove(event.getPlayer().getUniqueId());
        powertoolTick.remove(event.getPlayer().getUniqueId());
    }

    // -------------------------------------------------------------- /exp

    private void exp(CommandSender sender, String label, String[] args) {
        // No arguments or "show" displays experience; "query" and selectors go
        // to the vanilla /xp command.
        if (args.length == 0 || args[0].equalsIgnoreCase("show")) {
            // Index 1 is the target, so "/xp show Steve" shows Steve; targetOrSelf checks the
            // permissions and replies on failure.
            Player target = module.targetOrSelf(sender, args, 1, "core.exp", "exp", label);
            if (target == null) return;
            boolean self = sender instanceof Player p && p.equals(target);
            // "next" is the points left in the current level: with getExpToLevel 17 and progress
            // 0.5, it is 17 minus round(8.5) = 8.
            module.msg(sender, self ? "exp-show" : "exp-show-other",
                    Text.ph("player", target.getName()), Text.ph("level", target.getLevel()),
                    Text.ph("points", target.calculateTotalExperiencePoints()),
                    Text.ph("next", target.getExpToLevel()
                            - Math.round(target.getExp() * target.getExpToLevel())));
            if (sender instanceof Player p) module.play(p, "info");
            return;
        }
        String action = EssentialsModule.lower(args[0]);
        if (action.equals("query")) {
            vanilla(sender, "xp", args);
            return;
        }
        if (!List.of("give", "add", "take", "remove", "set").contains(action)) {
            // The call recurses with a rebuilt argument array, so "/xp Steve" becomes "/xp show
            // Steve"; any other unknown form shows the usage.
            if (args.length == 1) { // /xp <player> behaves like /xp show <player>
                exp(sender, label, new String[]{"show", args[0]});
            } else {
                module.usage(sender, "exp", label);
            }
            return;
        }
        if (!sender.hasPermission("core.exp.give")) {
            module.noPermission(sender);
            return;
        }
        if (args.length < 3) {
            module.usage(sender, "exp", label);
            return;
        }
        // Selectors are forwarded only after the permission and argument-count checks above.
        if (args[1].startsWith("@")) {
            vanilla(sender, "xp", args);
            return;
        }
        Player target = module.findOnline(sender, args[1]);
        if (target == null) return;
        String input = args[2];
        // A trailing "l" or "L", or a fourth word starting with "level", selects levels: "/xp give
        // Steve 5L" and "/xp give Steve 5 levels" both mean 5 levels.
        boolean levels = input.toLowerCase(Locale.ROOT).endsWith("l")
                || (args.length > 3 && args[3].toLowerCase(Locale.ROOT).startsWith("level"));
        // The suffix is stripped only when it is present. Text that is not a number gives -1 and
        // is rejected, while 0 is allowed.
        int amount = EssentialsModule.parseInt(
                levels && input.toLowerCase(Locale.ROOT).endsWith("l")
                        ? input.substring(0, input.length() - 1) : input, -1);
        if (amount < 0) {
            module.fail(sender, "exp-invalid", Text.ph("input", input));
            return;
        }
        // The level cap applies only when giving or setting levels; taking is limited at 0
        // instead.
        int maxLevel = module.config().getInt("exp.max-level", 21863);

        switch (action) {
            case "give", "add" -> {
                if (levels) {
                    // The sum is computed as a long so that a huge amount cannot overflow before
                    // the cap is applied.
                    target.setLevel((int) Math.min(maxLevel, (long) target.getLevel() + amount));
                } else {
                    // The false argument adds the points to the player without repairing mending
                    // items.
                    target.giveExp(amount, false);
                }
            }
            case "take", "remove" -> {
                if (levels) {
                    // Taking levels keeps the progress within the current level unchanged.
                    target.setLevel(Math.max(0, target.getLevel() - amount));
                } else {
                    // Taking points recomputes level and progress from the new total, floored at
                    // 0.
                    target.setExperienceLevelAndProgress(
                            Math.max(0, target.calculateTotalExperiencePoints() - amount));
                }
            }
            default -> { // "set"
                if (levels) {
                    target.setLevel(Math.min(maxLevel, amount));
                    // Setting levels also empties the progress bar, so the player has exactly that
                    // many levels.
                    target.setExp(0);
                } else {
                    target.setExperienceLevelAndProgress(amount);
                }
            }
        }
        String unit = module.raw(levels ? "exp-unit-levels" : "exp-unit-points");
        // The message key maps add to give and remove to take, for example "exp-take".
        module.msg(sender, "exp-" + (action.equals("add") ? "give" : action.equals("remove") ? "take" : action),
                Text.ph("player", target.getName()), Text.ph("amount", amount),
                Text.ph("unit", unit), Text.ph("level", target.getLevel()));
        module.play(target, "exp");
        Fx.spawn(target.getLocation().add(0, 1, 0), Particle.HAPPY_VILLAGER, 15, 0.5, 0);
        // A player who changes someone else's experience hears the sound as well.
        if (sender instanceof Player p && !p.equals(target)) module.play(p, "exp");
    }

    // -------------------------------------------------------- tab completers

    private CoreCommand.Completer others(String permission) {
        // Player names are offered only for the first argument, and only to holders of the given
        // permission.
        return (sender, args) -> args.length == 1 && sender.hasPermission(permission)
                ? module.visibleNames(sender) : List.of();
    }

    private List<String> itemCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) return materialNames;
        // Suggested amounts are only hints; parseAmount accepts any amount up to the limits.
        if (args.length == 2) return List.of("1", "16", "32", "64");
        return List.of();
    }

    private List<String> giveCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) return module.visibleNames(sender);
        if (args.length == 2) return materialNames;
        if (args.length == 3) return List.of("1", "16", "32", "64");
        return List.of();
    }

    private List<String> enchantCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            // Console senders have no hand, so every enchantment is listed for them.
            ItemStack hand = sender instanceof Player p
                    ? p.getInventory().getItemInMainHand() : null;
            boolean unsafe = sender.hasPermission("core.enchant.unsafe");
            for (Enchantment enchantment : Registry.ENCHANTMENT) {
                // Books list every enchantment, matching the book rule in /enchant.
                if (!unsafe && hand != null && !hand.getType().isAir()
                        && hand.getType() != Material.BOOK && hand.getType() != Material.ENCHANTED_BOOK
                        && !enchantment.canEnchantItem(hand)) continue;
                names.add(enchantment.getKey().getKey());
            }
            return names;
        }
        if (args.length == 2) {
            Enchantment enchantment = enchantment(args[0]);
            List<String> levels = new ArrayList<>(List.of("0"));
            // Levels from 0 (remove) up to the enchantment's maximum are offered; for an unknown
            // name, 0 to 5 are shown.
            int max = enchantment == null ? 5 : enchantment.getMaxLevel();
            for (int i = 1; i <= max; i++) levels.add(String.valueOf(i));
            return levels;
        }
        return List.of();
    }

    private List<String> powertoolCompleter(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("off"));
            // Namespaced labels, which contain ":", are skipped, and only commands the sender may
            // run are listed, without sending a message.
            Bukkit.getCommandMap().getKnownCommands().forEach((name, command) -> {
                if (!name.contains(":") && command.testPermissionSilent(sender)) options.add(name);
            });
            return options;
        }
        if (args.length >= 2) { // The commands that follow may themselves take a player
            // Every later argument offers visible player names plus the {player} placeholder,
            // which is filled in when the tool fires.
            List<String> options = new ArrayList<>(module.visibleNames(sender));
            options.add("{player}");
            return options;
        }
        return List.of();
    }

    private List<String> expCompleter(CommandSender sender, String[] args) {
        // Give, take and set, and player names after them, are only suggested to holders of
        // core.exp.give.
        boolean admin = sender.hasPermission("core.exp.give");
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("show"));
            if (admin) options.addAll(List.of("give", "take", "set"));
            if (sender.hasPermission("core.exp.others")) {
                options.addAll(module.visibleNames(sender));
            }
            return options;
        }
        if (args.length == 2) {
            String action = EssentialsModule.lower(args[0]);
            if (action.equals("show")) {
                return sender.hasPermission("core.exp.others")
                        ? module.visibleNames(sender) : List.of();
            }
            return admin ? module.visibleNames(sender) : List.of();
        }
        // The "L" suggestions select levels, as parsed by the level check in /exp.
        if (args.length == 3 && admin) return List.of("10", "100", "1000", "5L", "10L", "30L");
        return List.of();
    }
}
