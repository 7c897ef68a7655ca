/*
 * Handles the /holo command: it routes each subcommand to a handler that checks arguments, changes
 * fields on a Hologram, and reports back through module messages plus an error, edit or success
 * sound. Most edits finish with save(h), which writes the whole storage and then respawns that one
 * hologram, so the world matches the stored data. newHologram is the shared path for create, copy
 * and leaderboard. It adds the new entry to storage but does not persist it, so the caller must
 * call save afterwards. The same handlers are reached from the paged list GUI and the
 * delete-confirmation GUI, and complete applies the same alias mapping as execute.
 */
package com.norsaria.modules.holograms;

import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Subcommands, the delete-confirmation GUI, the paged list GUI and tab completion. */
final class HologramCommand {

    /**
     * Hologram ids are 1 to 32 characters from lowercase letters, digits, underscore and hyphen.
     * newHologram lowercases before matching, so "Shop_1" is accepted as "shop_1", but "my shop"
     * is rejected.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");
    /**
     * Subcommand names accepted after alias mapping. The same list is offered as the first tab
     * completion. "remove" and "lb" are not listed because execute rewrites them before checking.
     */
    private static final List<String> SUBS = List.of("help", "create", "delete", "list", "tp", "movehere", "move",
            "setline", "addline", "removeline", "insertline", "lines", "info", "set", "leaderboard", "copy", "refresh");
    /**
     * Property names that set accepts. set also checks this list after its switch to detect an
     * unknown property that has already been reported.
     */
    private static final List<String> PROPERTIES = List.of("billboard", "background", "shadow", "seethrough",
            "scale", "spacing", "interval", "range", "alignment", "size");
    /**
     * Lowercased enum names, offered only as completions for "set <id> billboard" and "set <id>
     * alignment".
     */
    private static final List<String> BILLBOARDS = Arrays.stream(Display.Billboard.values())
            .map(b -> b.name().toLowerCase(Locale.ROOT)).toList();
    private static final List<String> ALIGNMENTS = Arrays.stream(TextDisplay.TextAlignment.values())
            .map(a -> a.name().toLowerCase(Locale.ROOT)).toList();

    private final HologramsModule module;

    HologramCommand(HologramsModule module) {
        this.module = module;
    }

    /**
     * Reads the sound spec from config at each call, under "sounds." plus the key; for example,
     * sound("error") reads "sounds.error".
     */
    private Sfx sound(String key) {
        return Sfx.of(module.config(), "sounds." + key);
    }

    /** Entry point, called by the {@code /holo} command. */
    void execute(CommandSender sender, String label, String[] args) {
        // With no arguments or "help", each configured help line is sent with the <label>
        // placeholder set to the alias the sender typed.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            for (String line : module.config().getStringList("messages.help")) {
                Text.sendPlain(sender, line, Text.ph("label", label));
            }
            return;
        }
        // Aliases are mapped before the SUBS check so "remove" and "lb" pass it and reach the same
        // handlers as "delete" and "leaderboard".
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("remove")) sub = "delete";
        if (sub.equals("lb")) sub = "leaderboard";
        if (!SUBS.contains(sub)) {
            module.msg(sender, "unknown-sub", Text.ph("label", label));
            return;
        }
        // These four are dispatched before the id lookup. list and refresh take no id, while
        // create and leaderboard may name a hologram that does not exist yet.
        if (sub.equals("list")) {
            list(sender);
            return;
        }
        if (sub.equals("create")) {
            create(sender, args);
            return;
        }
        if (sub.equals("leaderboard")) {
            leaderboard(sender, args);
            return;
        }
        if (sub.equals("refresh")) {
            refresh(sender, args);
            return;
        }
        // Every remaining subcommand needs an existing hologram id in args[1]. Without one, the
        // configured usage line is shown instead.
        if (args.length < 2) {
            usage(sender, sub);
            return;
        }
        Hologram h = module.storage().get(args[1]);
        if (h == null) {
            module.msg(sender, "unknown-hologram", Text.ph("id", args[1]));
            fail(sender);
            return;
        }
        switch (sub) {
            case "delete" -> delete(sender, h);
            case "tp" -> tp(sender, h);
            case "movehere" -> moveHere(sender, h);
            case "move" -> move(sender, h, args);
            case "setline" -> setLine(sender, h, args);
            case "addline" -> addLine(sender, h, args);
            case "removeline" -> removeLine(sender, h, args);
            case "insertline" -> insertLine(sender, h, args);
            case "lines", "info" -> info(sender, h);
            case "set" -> set(sender, h, args);
            case "copy" -> copy(sender, h, args);
            default -> module.msg(sender, "unknown-sub", Text.ph("label", label));
        }
    }

    // --- create ------------------------------------------------------------

    private void create(CommandSender sender, String[] args) {
        // Creation needs a player because the new hologram is anchored at the player's position.
        Player p = player(sender);
        if (p == null) return;
        if (args.length < 2) {
            usage(sender, "create");
            return;
        }
        Hologram h = newHologram(sender, p, args[1]);
        if (h == null) return;

        // Text after the id becomes the first line; otherwise the configured default is used. In
        // both cases "<id>" is replaced, so "/holo create shop" with the default gives a bold
        // gradient "shop".
        String text = args.length > 2 ? join(args, 2)
                : module.config().getString("defaults.first-line", "<gradient:#a855f7:#ec4899><b><id></b>");
        h.lines.add(text.replace("<id>", h.id));
        // newHologram has only added the entry to storage; this call persists it and spawns it.
        save(h);
        module.msg(sender, "created", Text.ph("id", h.id));
        success(p, h);
    }

    /** Validate an id and create a new, unsaved hologram with defaults applied. */
    private Hologram newHologram(CommandSender sender, Player p, String rawId) {
        // Checks run in order: format, duplicate id, then the global limit. Each failure sends its
        // own message and returns null, so callers only need to return.
        String id = rawId.toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            module.msg(sender, "invalid-id");
            fail(sender);
            return null;
        }
        if (module.storage().get(id) != null) {
            module.msg(sender, "exists", Text.ph("id", id));
            fail(sender);
            return null;
        }
        // The limit counts every stored hologram, leaderboards included. With the default of 500
        // and 500 stored, creation is refused.
        int max = module.config().getInt("max-holograms", 500);
        if (module.storage().all().size() >= max) {
            module.msg(sender, "limit", Text.ph("max", max));
            fail(sender);
            return null;
        }
        Hologram h = new Hologram(id, null);
        h.location(anchor(p));
        applyDefaults(h);
        // The hologram is registered before the caller fills in its lines, so the caller must
        // finish with save(h) to persist and spawn it.
        module.storage().add(h);
        return h;
    }

    /**
     * With no "defaults" section the Hologram keeps its constructor values. Configured numbers are
     * clamped into the same ranges that set enforces; for example, a scale of 20 becomes 10 and an
     * interval of 0 becomes 1.
     */
    private void applyDefaults(Hologram h) {
        ConfigurationSection d = module.config().getConfigurationSection("defaults");
        if (d == null) return;
        h.billboard = HologramStorage.billboard(d.getString("billboard"), Display.Billboard.CENTER);
        h.alignment = HologramStorage.alignment(d.getString("alignment"), TextDisplay.TextAlignment.CENTER);
        h.background = d.getString("background", "none");
        h.shadow = d.getBoolean("shadow", true);
        h.seeThrough = d.getBoolean("see-through", false);
        h.scale = (float) HologramStorage.clamp(d.getDouble("scale", 1.0), 0.1, 10.0);
        h.lineSpacing = HologramStorage.clamp(d.getDouble("line-spacing", 0.28), 0.05, 3.0);
        h.updateInterval = (int) HologramStorage.clamp(d.getInt("update-interval", 20), 1, 72000);
        h.viewRange = HologramStorage.clamp(d.getDouble("view-range", 48.0), 2.0, 512.0);
    }

    /** The creation anchor: the player's location offset upward, pitch zeroed and yaw snapped to 45 degrees. */
    private Location anchor(Player p) {
        // Raising by spawn-offset-y places the hologram above the player's feet. tp subtracts the
        // same offset to bring the player back down.
        Location loc = p.getLocation().add(0, module.config().getDouble("spawn-offset-y", 1.0), 0);
        loc.setPitch(0f);
        // Adding 180 turns the yaw to face back toward the player, and the result is rounded to
        // the nearest 45 degrees. For yaw 100: (100 + 180) / 45 = 6.22, which rounds to 6, giving
        // 270. For yaw 0 the result is 180.
        loc.setYaw(Math.round((loc.getYaw() + 180f) / 45f) * 45f);
        return loc;
    }

    // --- delete ------------------------------------------------------------

    private void delete(CommandSender sender, Hologram h) {
        // Players get the confirmation GUI unless confirm-delete is false. The console deletes at
        // once. The null back action means Cancel simply closes the menu.
        if (sender instanceof Player p && module.config().getBoolean("confirm-delete", true)) {
            confirmDelete(p, h, null);
        } else {
            doDelete(sender, h);
        }
    }

    private void doDelete(CommandSender sender, Hologram h) {
        // Despawns while the hologram is still known, then removes it and writes storage
        // immediately. save(h) is not used here because it would respawn the hologram.
        module.renderer().despawn(h);
        module.storage().remove(h.id);
        module.storage().save();
        module.msg(sender, "deleted", Text.ph("id", h.id));
        if (sender instanceof Player p) {
            sound("delete").play(p);
            Location loc = h.location();
            if (loc != null) Fx.burst(loc.add(0, 0.5, 0), Particle.SMOKE, 20, 0.05);
        }
    }

    // --- copy --------------------------------------------------------------

    private void copy(CommandSender sender, Hologram source, String[] args) {
        // The source is args[1] and the new id is args[2]. The new hologram goes through the same
        // checks and limit as create.
        Player p = player(sender);
        if (p == null) return;
        if (args.length < 3) {
            usage(sender, "copy");
            return;
        }
        Hologram h = newHologram(sender, p, args[2]);
        if (h == null) return;
        h.copyFrom(source);
        save(h);
        module.msg(sender, "copied", Text.ph("id", source.id), Text.ph("new", h.id));
        success(p, h);
        // A copied leaderboard gets its settings but not its rows, so all leaderboards are
        // refreshed to fill it in.
        if (h.isLeaderboard()) module.leaderboards().refreshAll();
    }

    // --- tp / move ---------------------------------------------------------

    private void tp(CommandSender sender, Hologram h) {
        Player p = player(sender);
        if (p == null) return;
        Location loc = h.location();
        // A null location is reported as the hologram's world not being loaded.
        if (loc == null) {
            module.msg(sender, "world-not-loaded", Text.ph("id", h.id));
            fail(sender);
            return;
        }
        // Keeps the player's own view direction instead of the hologram's snapped yaw.
        loc.setYaw(p.getLocation().getYaw());
        loc.setPitch(p.getLocation().getPitch());
        // Subtracts spawn-offset-y so the player lands at the foot height that anchor started
        // from.
        module.plugin().teleports().teleport(p, loc.add(0, -module.config().getDouble("spawn-offset-y", 1.0), 0));
        module.msg(sender, "teleported", Text.ph("id", h.id));
    }

    private void moveHere(CommandSender sender, Hologram h) {
        Player p = player(sender);
        if (p == null) return;
        // Uses the same anchor as create, so the hologram is re-placed above the player with a
        // snapped yaw.
        h.location(anchor(p));
        save(h);
        module.msg(sender, "moved", Text.ph("id", h.id), Text.ph("location", Locations.pretty(h.location())));
        success(p, h);
    }

    /**
     * Takes relative offsets, not coordinates: "/holo move shop 0 1.5 -2" shifts the hologram up
     * 1.5 and 2 blocks along negative Z.
     */
    private void move(CommandSender sender, Hologram h, String[] args) {
        if (args.length < 5) {
            usage(sender, "move");
            return;
        }
        double[] d = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                d[i] = Double.parseDouble(args[2 + i]);
            } catch (NumberFormatException e) {
                module.msg(sender, "invalid-number", Text.ph("value", args[2 + i]));
                fail(sender);
                return;
            }
            // Double.parseDouble accepts "NaN" and "Infinity", so NaN is rejected explicitly.
            // Infinity, like any offset above 100 blocks in either direction, fails the abs check.
            if (Double.isNaN(d[i]) || Math.abs(d[i]) > 100) {
                module.msg(sender, "invalid-number", Text.ph("value", args[2 + i]));
                fail(sender);
                return;
            }
        }
        Location loc = h.location();
        if (loc == null) {
            module.msg(sender, "world-not-loaded", Text.ph("id", h.id));
            return;
        }
        h.location(loc.add(d[0], d[1], d[2]));
        save(h);
        module.msg(sender, "moved", Text.ph("id", h.id), Text.ph("location", Locations.pretty(h.location())));
        if (sender instanceof Player p) success(p, h);
    }

    // --- lines -------------------------------------------------------------

    private boolean editable(CommandSender sender, Hologram h) {
        // Leaderboard holograms have their lines produced by the leaderboard refresh, so manual
        // line edits are refused with a message and the error sound.
        if (!h.isLeaderboard()) return true;
        module.msg(sender, "leaderboard-lines", Text.ph("id", h.id));
        fail(sender);
        return false;
    }

    private void setLine(CommandSender sender, Hologram h, String[] args) {
        if (args.length < 4) {
            usage(sender, "setline");
            return;
        }
        if (!editable(sender, h)) return;
        // Only existing lines can be replaced (allowEnd is false). The new text is everything from
        // the fourth argument onward.
        int index = lineIndex(sender, h, args[2], false);
        if (index < 0) return;
        h.lines.set(index, join(args, 3));
        save(h);
        module.msg(sender, "line-set", Text.ph("id", h.id), Text.ph("line", index + 1));
        edited(sender);
    }

    private void addLine(CommandSender sender, Hologram h, String[] args) {
        if (args.length < 3) {
            usage(sender, "addline");
            return;
        }
        // editable is checked first, so a leaderboard hologram reports the leaderboard message
        // rather than the line limit.
        if (!editable(sender, h) || !roomFor(sender, h)) return;
        h.lines.add(join(args, 2));
        save(h);
        module.msg(sender, "line-added", Text.ph("id", h.id), Text.ph("line", h.lines.size()));
        edited(sender);
    }

    private void insertLine(CommandSender sender, Hologram h, String[] args) {
        if (args.length < 4) {
            usage(sender, "insertline");
            return;
        }
        if (!editable(sender, h) || !roomFor(sender, h)) return;
        // allowEnd permits one past the last line, so with 3 lines an input of 4 gives index 3 and
        // the new line is appended.
        int index = lineIndex(sender, h, args[2], true);
        if (index < 0) return;
        h.lines.add(index, join(args, 3));
        save(h);
        module.msg(sender, "line-inserted", Text.ph("id", h.id), Text.ph("line", index + 1));
        edited(sender);
    }

    private void removeLine(CommandSender sender, Hologram h, String[] args) {
        if (args.length < 3) {
            usage(sender, "removeline");
            return;
        }
        if (!editable(sender, h)) return;
        int index = lineIndex(sender, h, args[2], false);
        if (index < 0) return;
        // No minimum is enforced, so removing the last line leaves an empty list. info then shows
        // the "info-no-lines" message.
        h.lines.remove(index);
        save(h);
        module.msg(sender, "line-removed", Text.ph("id", h.id), Text.ph("line", index + 1));
        if (sender instanceof Player p) sound("delete").play(p);
    }

    private boolean roomFor(CommandSender sender, Hologram h) {
        int max = module.config().getInt("max-lines", 40);
        if (h.lines.size() < max) return true;
        module.msg(sender, "max-lines", Text.ph("max", max));
        fail(sender);
        return false;
    }

    /**
     * Turns a 1-based user number into a 0-based index, or returns -1 after reporting the error.
     * With 3 lines and allowEnd false, "2" gives 1, while "0", "4" and "x" all fail. The maximum
     * in the message is at least 1, so an empty hologram reports 1.
     */
    private int lineIndex(CommandSender sender, Hologram h, String input, boolean allowEnd) {
        int max = h.lines.size() + (allowEnd ? 1 : 0);
        try {
            int n = Integer.parseInt(input);
            if (n >= 1 && n <= max) return n - 1;
        } catch (NumberFormatException ignored) {
        }
        module.msg(sender, "invalid-line", Text.ph("value", input), Text.ph("max", Math.max(1, max)));
        fail(sender);
        return -1;
    }

    // --- info / set --------------------------------------------------------

    private void info(CommandSender sender, Hologram h) {
        // The configured header lines get every property placeholder. Leaderboards then show one
        // summary line instead of their generated text.
        TagResolver ph = placeholders(h);
        for (String line : module.config().getStringList("messages.info")) Text.sendPlain(sender, line, ph);
        if (h.isLeaderboard()) {
            Text.sendPlain(sender, module.raw("info-leaderboard"), ph);
            return;
        }
        if (h.lines.isEmpty()) Text.sendPlain(sender, module.raw("info-no-lines"), ph);
        for (int i = 0; i < h.lines.size(); i++) {
            Text.sendPlain(sender, module.raw("info-line"), Text.ph("number", i + 1), Text.ph("text", h.lines.get(i)));
        }
    }

    /**
     * Builds one resolver holding every property, shared by info, the list icons and the header
     * lines. The range is truncated, so 48.7 shows as 48. A non-leaderboard shows "-" as its type.
     */
    private TagResolver placeholders(Hologram h) {
        return TagResolver.resolver(Text.ph("id", h.id), Text.ph("location", Locations.pretty(h.location())),
                Text.ph("world", h.worldName()), Text.ph("lines", h.lines.size()),
                Text.ph("billboard", h.billboard.name().toLowerCase(Locale.ROOT)),
                Text.ph("alignment", h.alignment.name().toLowerCase(Locale.ROOT)),
                Text.ph("background", h.background), Text.ph("shadow", h.shadow),
                Text.ph("seethrough", h.seeThrough), Text.ph("scale", h.scale),
                Text.ph("spacing", h.lineSpacing), Text.ph("interval", h.updateInterval),
                Text.ph("range", (int) h.viewRange),
                Text.ph("type", h.isLeaderboard() ? h.leaderboard : "-"),
                Text.ph("size", h.leaderboardSize));
    }

    private void set(CommandSender sender, Hologram h, String[] args) {
        if (args.length < 4) {
            usage(sender, "set");
            return;
        }
        String property = args[2].toLowerCase(Locale.ROOT);
        String value = args[3];
        // Each case assigns only when the value parses and is in range, so a rejected value leaves
        // the hologram unchanged. The case yields whether the value was accepted.
        boolean ok = switch (property) {
            case "billboard" -> {
                // The null fallback separates an unrecognised name from a real value.
                Display.Billboard b = HologramStorage.billboard(value, null);
                if (b != null) h.billboard = b;
                yield b != null;
            }
            case "alignment" -> {
                TextDisplay.TextAlignment a = HologramStorage.alignment(value, null);
                if (a != null) h.alignment = a;
                yield a != null;
            }
            case "background" -> {
                if (HologramRenderer.validBackground(value)) h.background = value;
                yield HologramRenderer.validBackground(value);
            }
            // shadow and seethrough share one boolean parse; the property name decides which field
            // receives the value.
            case "shadow", "seethrough" -> {
                Boolean b = bool(value);
                if (b != null && property.equals("shadow")) h.shadow = b;
                else if (b != null) h.seeThrough = b;
                yield b != null;
            }
            case "scale" -> number(value, 0.1, 10.0, v -> h.scale = (float) v);
            case "spacing" -> number(value, 0.05, 3.0, v -> h.lineSpacing = v);
            case "interval" -> number(value, 1, 72000, v -> h.updateInterval = (int) v);
            case "range" -> number(value, 2, 512, v -> h.viewRange = v);
            // The size limit comes from config, matching the leaderboard command. It is stored
            // even on a non-leaderboard hologram.
            case "size" -> number(value, 1, module.config().getInt("leaderboards.max-size", 25),
                    v -> h.leaderboardSize = (int) v);
            // Yields true only so the invalid-value message below is skipped. The unknown-property
            // message has already been sent.
            default -> {
                module.msg(sender, "unknown-property", Text.ph("properties", String.join(", ", PROPERTIES)));
                fail(sender);
                yield true;
            }
        };
        // Stops before saving when the property was unknown, whatever the switch yielded.
        if (!PROPERTIES.contains(property)) return;
        if (!ok) {
            module.msg(sender, "invalid-value", Text.ph("property", property), Text.ph("value", value));
            fail(sender);
            return;
        }
        save(h);
        // A new row count for a leaderboard only shows once the leaderboards are refreshed.
        if (property.equals("size") && h.isLeaderboard()) module.leaderboards().refreshAll();
        module.msg(sender, "property-set", Text.ph("id", h.id), Text.ph("property", property), Text.ph("value", value));
        edited(sender);
    }

    /**
     * Bounds are inclusive. isFinite catches "NaN" and "Infinity", which parseDouble accepts. The
     * setter runs only for an accepted value, so "0.05" for scale returns false and leaves the
     * field as it was.
     */
    private static boolean number(String input, double min, double max, DoubleSetter setter) {
        try {
            double v = Double.parseDouble(input);
            if (!Double.isFinite(v) || v < min || v > max) return false;
            setter.set(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Case-insensitive. Returns null, not false, for anything unrecognised, so "YES" gives true
     * and "maybe" gives null.
     */
    private static Boolean bool(String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes" -> true;
            case "false", "off", "no" -> false;
            default -> null;
        };
    }

    /**
     * Lets number write into float, int or double fields through a lambda that casts the parsed
     * double.
     */
    private interface DoubleSetter {
        void set(double value);
    }

    // --- leaderboard / refresh ---------------------------------------------

    private void leaderboard(CommandSender sender, String[] args) {
        // Arguments are id, then type or "none", then an optional size. "none" only clears the
        // type on an existing hologram and does not create one.
        if (args.length < 3) {
            usage(sender, "leaderboard");
            return;
        }
        Hologram h = module.storage().get(args[1]);
        String typeArg = args[2].toLowerCase(Locale.ROOT);
        if (typeArg.equals("none")) {
            if (h == null) {
                module.msg(sender, "unknown-hologram", Text.ph("id", args[1]));
                fail(sender);
                return;
            }
            h.leaderboard = null;
            save(h);
            module.msg(sender, "leaderboard-removed", Text.ph("id", h.id));
            edited(sender);
            return;
        }
        // The type, its availability and the size are all validated before any hologram is
        // created, so a bad argument never leaves a new entry in storage.
        Leaderboards.Type type = Leaderboards.Type.parse(typeArg);
        if (type == null) {
            module.msg(sender, "unknown-type", Text.ph("type", args[2]),
                    Text.ph("types", String.join(", ", Leaderboards.keys())));
            fail(sender);
            return;
        }
        if (!module.leaderboards().available(type)) {
            module.msg(sender, "type-unavailable", Text.ph("type", type.key), Text.ph("module", type.module));
            fail(sender);
            return;
        }

        int max = module.config().getInt("leaderboards.max-size", 25);
        int size = module.config().getInt("leaderboards.default-size", 10);
        // An unparsable size is set to -1 so it falls into the same range error. With a max of 25,
        // "30" and "abc" are both rejected.
        if (args.length > 3) {
            try {
                size = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                size = -1;
            }
            if (size < 1 || size > max) {
                module.msg(sender, "invalid-size", Text.ph("max", max));
                fail(sender);
                return;
            }
        }

        boolean created = false;
        // A missing hologram is created at the player's anchor, so this path needs a player
        // sender.
        if (h == null) {
            Player p = player(sender);
            if (p == null) return;
            h = newHologram(sender, p, args[1]);
            if (h == null) return;
            created = true;
        }
        h.leaderboard = type.key;
        // Only the default size can exceed the max here, because an explicit size was already
        // checked. A default of 30 with a max of 25 becomes 25.
        h.leaderboardSize = Math.min(size, max);
        save(h);
        // Refreshes just this type at the chosen size so the hologram gets rows straight away.
        module.leaderboards().refresh(type, h.leaderboardSize);
        module.msg(sender, created ? "leaderboard-created" : "leaderboard-set", Text.ph("id", h.id),
                Text.ph("type", type.key), Text.ph("size", h.leaderboardSize));
        if (sender instanceof Player p) success(p, h);
    }

    private void refresh(CommandSender sender, String[] args) {
        // Leaderboard holograms are left to refreshAll; every other hologram is respawned from its
        // stored data.
        module.leaderboards().refreshAll();
        for (Hologram h : module.storage().all()) {
            if (!h.isLeaderboard()) module.renderer().spawn(h);
        }
        module.msg(sender, "refreshed");
        if (sender instanceof Player p) sound("edit").play(p);
    }

    // --- list GUI ----------------------------------------------------------

    private void list(CommandSender sender) {
        Player p = player(sender);
        if (p == null) return;
        openList(p, 0);
    }

    private void openList(Player p, int page) {
        ConfigurationSection g = module.config().getConfigurationSection("gui.list");
        // Copies and sorts by id so page contents follow alphabetical order regardless of storage
        // order.
        List<Hologram> all = new ArrayList<>(module.storage().all());
        all.sort((a, b) -> a.id.compareTo(b.id));

        // A missing "gui.list" section falls back to built-in defaults. Each entry's icon and
        // click are resolved per hologram through icon and click.
        PagedGui<Hologram> gui = new PagedGui<>(p, g == null ? "Holograms" : g.getString("title", "Holograms"), all,
                h -> icon(h, g), (h, e) -> click(p, h, e.getClick()));
        Material border = ItemBuilder.material(g == null ? null : g.getString("border"),
                Material.BLACK_STAINED_GLASS_PANE);
        gui.border(ItemBuilder.pane(border));
        gui.decorate(menu -> {
            // The optional info item shows the current count and the global limit.
            if (g != null && g.isConfigurationSection("info")) {
                menu.set(g.getInt("info.slot", 4),
                        ItemBuilder.fromConfig(g.getConfigurationSection("info"), Text.ph("count", all.size()),
                                Text.ph("max", module.config().getInt("max-holograms", 500))).build());
            }
        });
        gui.page(page).open();
        sound("open").play(p);
    }

    private ItemStack icon(Hologram h, ConfigurationSection g) {
        ConfigurationSection entry = g == null ? null : g.getConfigurationSection("entry");
        Material material = Material.NAME_TAG;
        if (!h.isLeaderboard()) {
            // Uses the first line starting with "#item:" or "#block:" (case-insensitive). The spec
            // is the text between the first and second colons, so "#item:diamond_sword:2" gives
            // "diamond_sword". An unknown spec keeps NAME_TAG.
            for (String line : h.lines) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("#item:") || lower.startsWith("#block:")) {
                    String spec = line.substring(line.indexOf(':') + 1).split(":")[0];
                    material = ItemBuilder.material(spec, material);
                    break;
                }
            }
            // The configured entry material applies only if the lines gave no material or gave
            // NAME_TAG.
            if (entry != null && material == Material.NAME_TAG) {
                material = ItemBuilder.material(entry.getString("material"), Material.NAME_TAG);
            }
        } else {
            Leaderboards.Type type = Leaderboards.Type.parse(h.leaderboard);
            String icon = type == null ? null
                    : module.config().getString("leaderboards.types." + type.key + ".icon");
            // Leaderboards use their type's configured icon, or GOLD_INGOT when the type or icon
            // is missing.
            material = ItemBuilder.material(icon, Material.GOLD_INGOT);
        }

        // The preview is a leaderboard note, an empty note, or the first line.
        String preview = h.isLeaderboard() ? module.raw("preview-leaderboard").replace("<type>", h.leaderboard)
                : (h.lines.isEmpty() ? module.raw("preview-empty") : h.lines.get(0));
        List<String> lore = new ArrayList<>();
        if (entry != null) {
            for (String line : entry.getStringList("lore")) {
                lore.add(line.replace("<preview>",
                        preview.startsWith("#") ? "<gray>" + preview.replace("<", "") : preview));
            }
        }
        TagResolver ph = placeholders(h);
        return ItemBuilder.of(material)
                .name(entry == null ? "<white><id>" : entry.getString("name", "<white><id>"), ph)
                .lore(lore, ph)
                .glow()
                .build();
    }

    private void click(Player p, Hologram h, ClickType click) {
        sound("click").play(p);
        // SHIFT_RIGHT must be tested before isRightClick, which is also true for shift-right.
        // Otherwise a shift-right click would open info instead of asking to delete.
        if (click == ClickType.SHIFT_RIGHT) {
            // The back action reopens the list at the first page, not the page the click came
            // from.
            confirmDelete(p, h, () -> openList(p, 0));
        } else if (click == ClickType.SHIFT_LEFT) {
            p.closeInventory();
            moveHere(p, h);
        } else if (click.isRightClick()) {
            p.closeInventory();
            info(p, h);
        } else {
            p.closeInventory();
            tp(p, h);
        }
    }

    private void confirmDelete(Player p, Hologram h, Runnable back) {
        ConfigurationSection g = module.config().getConfigurationSection("gui.confirm-delete");
        TagResolver ph = Text.ph("id", h.id);
        // Three-row menu; with no config the confirm and cancel buttons sit in slots 11 and 15.
        Gui gui = new Gui(3, g == null ? "Delete <id>?" : g.getString("title", "Delete <id>?"), ph);
        gui.fill(ItemBuilder.pane(ItemBuilder.material(g == null ? null : g.getString("border"),
                Material.BLACK_STAINED_GLASS_PANE)));

        ConfigurationSection yes = g == null ? null : g.getConfigurationSection("confirm");
        ConfigurationSection no = g == null ? null : g.getConfigurationSection("cancel");
        gui.set(yes == null ? 11 : yes.getInt("slot", 11),
                yes == null ? ItemBuilder.of(Material.LIME_CONCRETE).name("<green>Delete").build()
                        : ItemBuilder.fromConfig(yes, ph).build(),
                e -> {
                    p.closeInventory();
                    // Compares by identity, so nothing happens if the hologram was deleted, or
                    // replaced under the same id, while the menu was open.
                    if (module.storage().get(h.id) == h) doDelete(p, h);
                });
        gui.set(no == null ? 15 : no.getInt("slot", 15),
                no == null ? ItemBuilder.of(Material.RED_CONCRETE).name("<red>Cancel").build()
                        : ItemBuilder.fromConfig(no, ph).build(),
                e -> {
                    sound("click").play(p);
                    if (back != null) back.run();
                    else p.closeInventory();
                });
        gui.open(p);
        sound("open").play(p);
    }

    // --- shared ------------------------------------------------------------

    private void save(Hologram h) {
        // The whole storage is written before the single hologram is respawned.
        module.storage().save();
        module.renderer().spawn(h);
    }

    private void success(Player p, Hologram h) {
        sound("create").play(p);
        Location loc = h.location();
        if (loc != null) {
            // The burst is 0.5 above the hologram, using the configured particle or END_ROD.
            Fx.burst(loc.add(0, 0.5, 0), Fx.particle(module.config().getString("effects.create-particle"),
                    Particle.END_ROD), 16, 0.06);
        }
    }

    private void edited(CommandSender sender) {
        if (sender instanceof Player p) sound("edit").play(p);
    }

    private void fail(CommandSender sender) {
        if (sender instanceof Player p) sound("error").play(p);
    }

    private Player player(CommandSender sender) {
        if (sender instanceof Player p) return p;
        // The players-only message comes from the plugin's main config, not the module config.
        Text.send(sender, module.plugin().getConfig().getString("messages.players-only"));
        return null;
    }

    private void usage(CommandSender sender, String sub) {
        // The usage line is looked up per subcommand, falling back to "/holo <sub>".
        module.msg(sender, "usage", Text.ph("usage", module.config().getString("usages." + sub, "/holo " + sub)));
        fail(sender);
    }

    private static String join(String[] args, int from) {
        // Joins from index "from" to the end with single spaces; for
        // {"setline","shop","2","Hi","there"} and from = 3, the result is "Hi there".
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    // --- tab completion ----------------------------------------------------

    List<String> complete(CommandSender sender, String[] args) {
        // Suggestions are returned in full, not filtered by what has been typed. Aliases are
        // mapped the same way as in execute.
        if (args.length == 1) return new ArrayList<>(SUBS);
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("remove")) sub = "delete";
        if (sub.equals("lb")) sub = "leaderboard";
        if (args.length == 2) {
            return switch (sub) {
                // create takes a new id and the others take no id, so nothing is suggested.
                case "create", "list", "help", "refresh" -> List.of();
                default -> module.storage().ids();
            };
        }
        Hologram h = module.storage().get(args[1]);
        return switch (sub) {
            case "set" -> {
                // The third argument of set is a property name; the fourth suggests sample values
                // for that property.
                if (args.length == 3) yield PROPERTIES;
                if (args.length == 4) yield switch (args[2].toLowerCase(Locale.ROOT)) {
                    case "billboard" -> BILLBOARDS;
                    case "alignment" -> ALIGNMENTS;
                    case "background" -> List.of("none", "default", "#40000000", "#80000000");
                    case "shadow", "seethrough" -> List.of("true", "false");
                    case "scale" -> List.of("0.5", "1", "1.5", "2");
                    case "spacing" -> List.of("0.25", "0.28", "0.32");
                    case "interval" -> List.of("10", "20", "40");
                    case "range" -> List.of("32", "48", "64");
                    case "size" -> List.of("5", "10", "15");
                    default -> List.of();
                };
                yield List.of();
            }
            case "leaderboard" -> {
                if (args.length == 3) {
                    // Only types whose source is available are offered, plus "none" to clear the
                    // type.
                    List<String> types = new ArrayList<>(Leaderboards.keys().stream()
                            .filter(k -> module.leaderboards().available(Leaderboards.Type.parse(k))).toList());
                    types.add("none");
                    yield types;
                }
                yield args.length == 4 ? List.of("5", "10", "15") : List.of();
            }
            // Sample offsets are suggested for each of the three move components.
            case "move" -> args.length <= 5 ? List.of("0", "0.25", "-0.25", "1", "-1") : List.of();
            case "setline", "removeline", "insertline" -> {
                if (args.length == 3 && h != null) {
                    // Line numbers match lineIndex: insertline may go one past the end, and at
                    // least "1" is offered.
                    int max = h.lines.size() + (sub.equals("insertline") ? 1 : 0);
                    yield IntStream.rangeClosed(1, Math.max(1, max)).mapToObj(String::valueOf).toList();
                }
                // For setline, the current text of the chosen line is suggested so it can be
                // edited instead of retyped.
                if (args.length == 4 && h != null && sub.equals("setline")) yield lineAt(h, args[2]);
                yield List.of();
            }
            case "addline" -> args.length == 3
                    ? List.of("#item:", "#block:", "#head:", "#anim:", "#empty", "<online>")
                    : List.of();
            default -> List.of();
        };
    }

    /**
     * Returns the 1-based line's text as the only suggestion, or nothing when the number is
     * invalid or out of range.
     */
    private static List<String> lineAt(Hologram h, String number) {
        try {
            int i = Integer.parseInt(number);
            if (i >= 1 && i <= h.lines.size()) return List.of(h.lines.get(i - 1));
        } catch (NumberFormatException ignored) {
        }
        return List.of();
    }
}
