/*
 * Runs the /npc admin command and its tab completion. execute lower-cases the first argument and
 * handles help, list and create first. Every other subcommand needs an existing NPC, looked up by
 * id before dispatch, so each handler receives a non-null Npc. Handlers change fields on that Npc,
 * then call save, which writes all storage and can respawn the entity, and finish with a chat
 * message plus sound and particle feedback. complete suggests values for the same argument
 * positions execute reads, including the one-position shift of "action".
 */
package com.norsaria.modules.npcs;

import com.norsaria.command.CoreCommand;
import com.norsaria.compat.Compat;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.gui.PagedGui;
import com.norsaria.modules.crates.CratesModule;
import com.norsaria.text.Text;
import com.norsaria.util.Fx;
import com.norsaria.util.Locations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class NpcCommand
{
    /**
     * Ids are lower-cased before this check, so "Guide_1" becomes "guide_1" and passes, while "my
     * npc" fails on the space and a 33-character id fails on length.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");

    /**
     * Feeds first-word tab completion and the unknown-sub check in execute; a subcommand missing
     * from this list is rejected there even if the switch has a case for it.
     */
    private static final List<String> SUBS = List.of("help", "create", "remove", "list", "tp", "movehere",
        "skin", "name", "addline", "removeline", "action", "equip", "lookclose", "effect", "crate", "pose", "info",
        "type", "scale", "animation", "copy");
    /**
     * Lower-cased enum names, offered as the third-word completion for "effect".
     */
    private static final List<String> EFFECTS = Arrays.stream(Npc.Effect.values())
        .map(effect -> effect.name().toLowerCase(Locale.ROOT)).toList();
    /**
     * Lower-cased animation names, used both for completion and inside the animation usage text.
     */
    private static final List<String> ANIMATIONS = Arrays.stream(Npc.Animation.values())
        .map(animation -> animation.name().toLowerCase(Locale.ROOT)).toList();
    /**
     * "mannequin" stands for the player body, which is stored as a null type; the real entity
     * types are kept only if NpcStorage.entityType resolves their name. The list is built once,
     * when the class loads.
     */
    private static final List<String> TYPES = Stream.concat(Stream.of("MANNEQUIN"),
            // Every entity type the storage can resolve.
            Arrays.stream(EntityType.values()).filter(type -> NpcStorage.entityType(type.name()) != null)
                .map(Enum::name))
        .map(name -> name.toLowerCase(Locale.ROOT)).sorted().toList();
    // Only particles that need no extra data are offered.
    private static final List<String> PARTICLES = Arrays.stream(Particle.values())
        .filter(particle -> particle.getDataType() == Void.class)
        .map(particle -> particle.name().toLowerCase(Locale.ROOT)).sorted().toList();

    /**
     * Source of config, messages, storage, the spawn manager and the plugin; every handler goes
     * through it.
     */
    private final NpcModule module;

    NpcCommand(NpcModule module)
    {
        this.module = module;
    }

    /**
     * args[0] is the subcommand; the label is the alias that was typed, echoed back in help and
     * unknown-sub messages.
     */
    void execute(CommandSender sender, String label, String[] args)
    {
        // No arguments at all behaves like "help"; each configured help line is sent with its
        // label placeholder filled.
        if (args.length == 0 || args[0].equalsIgnoreCase("help"))
        {
            for (String line : module.config().getStringList("messages.help"))
            {
                Text.sendPlain(sender, line, Text.ph("label", label));
            }
            return;
        }

        // Lower-cased so "/npc TP guide" matches "tp".
        String sub = args[0].toLowerCase(Locale.ROOT);
        // list and create come before the id lookup because neither works on an existing NPC.
        if (sub.equals("list"))
        {
            list(sender);
            return;
        }
        if (sub.equals("create"))
        {
            create(sender, args);
            return;
        }
        if (!SUBS.contains(sub))
        {
            module.msg(sender, "unknown-sub", Text.ph("label", label));
            return;
        }

        // "action" carries its id in the position after the mode.
        int idIndex = sub.equals("action") ? 2 : 1;
        // For "/npc action add guide ..." args are [action, add, guide, ...], so the id is at
        // index 2; "/npc tp" alone has length 1, which is <= 1, and gets the usage line.
        if (args.length <= idIndex)
        {
            usage(sender, usageOf(sub));
            return;
        }

        // Looking the NPC up once here saves each handler from checking the id itself.
        Npc npc = module.storage().get(args[idIndex]);
        if (npc == null)
        {
            module.msg(sender, "unknown-npc", Text.ph("id", args[idIndex]));
            return;
        }

        switch (sub)
        {
            case "remove" -> remove(sender, npc);
            case "tp" -> tp(sender, npc);
            case "movehere" -> moveHere(sender, npc);
            case "skin" -> skin(sender, npc, args);
            case "name" -> name(sender, npc, args);
            case "addline" -> addLine(sender, npc, args);
            case "removeline" -> removeLine(sender, npc, args);
            case "action" -> action(sender, npc, args);
            case "equip" -> equip(sender, npc);
            case "lookclose" -> lookClose(sender, npc, args);
            case "effect" -> effect(sender, npc, args);
            case "crate" -> crate(sender, npc, args);
            case "pose" -> pose(sender, npc, args);
            case "info" -> info(sender, npc);
            case "type" -> type(sender, npc, args);
            case "scale" -> scale(sender, npc, args);
            case "animation" -> animation(sender, npc, args);
            case "copy" -> copy(sender, npc, args);
            // Only reached by a name that is in SUBS but has no case above; help, list and create
            // have already returned.
            default -> module.msg(sender, "unknown-sub", Text.ph("label", label));
        }
    }

    /**
     * Needs a player because the new NPC stands at the sender's position.
     */
    private void create(CommandSender sender, String[] args)
    {
        Player player = player(sender);
        if (player == null)
        {
            return;
        }
        if (args.length < 2)
        {
            usage(sender, usageOf("create"));
            return;
        }

        String id = args[1].toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches())
        {
            module.msg(sender, "invalid-id");
            return;
        }
        if (module.storage().get(id) != null)
        {
            module.msg(sender, "npc-exists", Text.ph("id", id));
            return;
        }
        // The check is >=, so with the default of 200 and 200 NPCs stored, the 201st is refused.
        int max = module.config().getInt("max-npcs", 200);
        if (module.storage().all().size() >= max)
        {
            module.msg(sender, "limit-reached", Text.ph("max", max));
            return;
        }

        Location loc = player.getLocation();
        // Only pitch is reset; yaw is kept, so the NPC faces where the creator was facing.
        loc.setPitch(0f); // level head pitch
        Npc npc = new Npc(id, loc);
        // The optional third word becomes the skin as typed; otherwise the configured default is
        // used, which may be empty.
        npc.skin = args.length >= 3 ? args[2]
            : module.config().getString("defaults.skin", "");
        for (String line : module.config().getStringList("defaults.lines"))
        {
            // Default lines can name the NPC: with id "guide", "Talk to {id}" becomes "Talk to
            // guide".
            npc.lines.add(line.replace("{id}", id));
        }
        npc.lookClose = module.config().getBoolean("defaults.look-close", true);
        Npc.Effect effect = Npc.Effect.parse(module.config().getString("defaults.effect", "none"));
        // An unknown configured effect name parses to null and falls back to NONE.
        npc.effect = effect == null ? Npc.Effect.NONE : effect;
        npc.particle = Fx.particle(module.config().getString("defaults.particle"), Particle.END_ROD);

        // The NPC is added and written to storage before it is spawned.
        module.storage().add(npc);
        module.storage().save();
        module.manager().spawn(npc);

        // A null result from Compat.mannequins() means player bodies can't use mannequins here, so
        // the sender is warned about the legacy body.
        if (Compat.mannequins() == null)
        {
            module.msg(sender, "legacy-body");
        }
        module.msg(sender, "created", Text.ph("id", id));
        success(player, npc);
    }

    /**
     * Despawns the live entity first, then drops the NPC from storage and writes the file.
     */
    private void remove(CommandSender sender, Npc npc)
    {
        module.manager().despawn(npc);
        module.storage().remove(npc.id);
        module.storage().save();
        module.msg(sender, "removed", Text.ph("id", npc.id));
        if (sender instanceof Player player)
        {
            Sfx.of(module.config(), "sounds.remove").play(player);
        }
    }

    /**
     * Players get a paged inventory menu with one head icon per NPC; the console gets a
     * comma-joined id list instead.
     */
    private void list(CommandSender sender)
    {
        if (sender instanceof Player player)
        {
            ConfigurationSection icon = module.config().getConfigurationSection("gui.list.icon");
            new PagedGui<>(player,
                module.config().getString("gui.list.title", "NPCs"),
                new ArrayList<>(module.storage().all()),
                npc -> ItemBuilder.of(Material.PLAYER_HEAD)
                    .head(npc.skin.isEmpty() ? "MHF_Steve" : npc.skin)
                    .name(icon.getString("name", "<id>"), Text.ph("id", npc.id))
                    .lore(icon.getStringList("lore"),
                        Text.ph("id", npc.id),
                        Text.ph("location", npc.location() == null ? npc.locationRaw()
                            : Locations.pretty(npc.location())),
                        Text.ph("skin", npc.skin.isEmpty() ? "-" : npc.skin),
                        Text.ph("actions", npc.actions.size()),
                        Text.ph("crate", npc.hasCrate() ? npc.crate : "-"),
                        Text.ph("effect", npc.effect.name().toLowerCase(Locale.ROOT)))
                    .build(),
                (npc, event) ->
                {
                    // Right-click closes the menu and prints the info lines in chat; any other
                    // click teleports, and tp closes the menu itself.
                    if (event.isRightClick())
                    {
                        player.closeInventory();
                        info(player, npc);
                    }
                    else
                    {
                        tp(player, npc);
                    }
                }).open();
            Sfx.of(module.config(), "sounds.gui-open").play(player);
            return;
        }

        module.msg(sender, "list-console", Text.ph("ids", String.join(", ", module.storage().ids())));
    }

    private void tp(CommandSender sender, Npc npc)
    {
        Player player = player(sender);
        if (player == null)
        {
            return;
        }
        // A null location means the NPC's world isn't loaded, so there is nowhere to teleport to.
        Location loc = npc.location();
        if (loc == null)
        {
            module.msg(sender, "world-not-loaded");
            return;
        }
        // Closing first matters when the call comes from the list menu.
        player.closeInventory();
        module.plugin().teleports().teleport(player, loc);
    }

    private void moveHere(CommandSender sender, Npc npc)
    {
        Player player = player(sender);
        if (player == null)
        {
            return;
        }
        Location loc = player.getLocation();
        loc.setPitch(0f);
        // The respawn in save puts the entity at the new position.
        npc.location(loc);
        save(npc, true);
        module.msg(sender, "moved", Text.ph("id", npc.id));
        success(player, npc);
    }

    private void skin(CommandSender sender, Npc npc, String[] args)
    {
        if (args.length < 3)
        {
            usage(sender, usageOf("skin"));
            return;
        }
        String skin = args[2];
        // Longer values are taken as texture data, shorter ones must be player names.
        if (skin.length() <= 40 && !skin.matches("[A-Za-z0-9_]{1,16}"))
        {
            module.msg(sender, "invalid-skin");
            return;
        }
        npc.skin = skin;
        save(npc, true);
        // Texture data is reported as the word "texture" rather than echoing the long value.
        module.msg(sender, "skin-set", Text.ph("id", npc.id), Text.ph("skin", skin.length() > 40 ? "texture" : skin));
        // Warned only for player-body NPCs, because other entity types don't use the skin.
        if (npc.isPlayerBody() && Compat.mannequins() == null)
        {
            module.msg(sender, "skin-legacy");
        }
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void name(CommandSender sender, Npc npc, String[] args)
    {
        if (args.length < 3)
        {
            usage(sender, usageOf("name"));
            return;
        }
        // Words from index 2 on are joined with spaces, then split on "|": args [name, guide,
        // Hello, there|Click, me] give "Hello there|Click me", which becomes the two lines "Hello
        // there" and "Click me".
        String joined = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // "none" in any case clears every line; otherwise the whole line list is replaced.
        npc.lines = joined.equalsIgnoreCase("none") ? new ArrayList<>()
            : new ArrayList<>(Arrays.asList(joined.split("\\|")));
        // No respawn is needed; refreshHologram redraws the text on the existing entity.
        save(npc, false);
        module.manager().refreshHologram(npc);
        module.msg(sender, "lines-set", Text.ph("id", npc.id), Text.ph("count", npc.lines.size()));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void addLine(CommandSender sender, Npc npc, String[] args)
    {
        if (args.length < 3)
        {
            usage(sender, usageOf("addline"));
            return;
        }
        // The rest of the command, joined with spaces, becomes one new last line, and its 1-based
        // number equals the new list size.
        npc.lines.add(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        save(npc, false);
        module.manager().refreshHologram(npc);
        module.msg(sender, "line-added", Text.ph("id", npc.id), Text.ph("index", npc.lines.size()));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void removeLine(CommandSender sender, Npc npc, String[] args)
    {
        // index validates the 1-based number at args[2] against the current line count and returns
        // it 0-based: "2" with three lines gives 1.
        Integer index = index(sender, args, 2, npc.lines.size(), usageOf("removeline"));
        if (index == null)
        {
            return;
        }
        // intValue() makes this List.remove(int), removing by position; passing the Integer would
        // call remove(Object) and search for an equal element.
        npc.lines.remove(index.intValue());
        save(npc, false);
        module.manager().refreshHologram(npc);
        // Reported back 1-based, matching what the sender typed.
        module.msg(sender, "line-removed", Text.ph("id", npc.id), Text.ph("index", index.intValue() + 1));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void action(CommandSender sender, Npc npc, String[] args)
    {
        // Safe to read because execute already required more than two arguments for "action".
        String mode = args[1].toLowerCase(Locale.ROOT);
        switch (mode)
        {
            case "add" ->
            {
                if (args.length < 4)
                {
                    usage(sender, "/npc action add <id> <[type] value...>");
                    return;
                }
                // Everything after the id, joined with spaces, is stored as one action string in
                // its raw form.
                String action = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                npc.actions.add(action);
                save(npc, false);
                module.msg(sender, "action-added", Text.ph("id", npc.id),
                    Text.ph("action", action), Text.ph("index", npc.actions.size()));
                if (sender instanceof Player player)
                {
                    success(player, npc);
                }
            }
            case "remove" ->
            {
                // The index is the 1-based number at args[3], checked against the action count.
                Integer index = index(sender, args, 3, npc.actions.size(), "/npc action remove <id> <index>");
                if (index == null)
                {
                    return;
                }
                // Removed by position, as in removeLine; the removed text is echoed back.
                String removed = npc.actions.remove(index.intValue());
                save(npc, false);
                module.msg(sender, "action-removed", Text.ph("id", npc.id), Text.ph("action", removed));
                if (sender instanceof Player player)
                {
                    success(player, npc);
                }
            }
            case "list" ->
            {
                module.msg(sender, "action-header", Text.ph("id", npc.id), Text.ph("count", npc.actions.size()));
                // Actions are listed with 1-based numbers, the same numbers "action remove"
                // accepts.
                for (int i = 0; i < npc.actions.size(); i++)
                {
                    Text.sendPlain(sender, module.raw("action-line"),
                        Text.ph("index", i + 1), Text.ph("action", npc.actions.get(i)));
                }
                if (npc.actions.isEmpty())
                {
                    Text.sendPlain(sender, module.raw("action-none"));
                }
            }
            // An unknown mode only prints usage; the id was still checked by execute.
            default -> usage(sender, "/npc action <add|remove|list> <id> ...");
        }
    }

    private void equip(CommandSender sender, Npc npc)
    {
        Player player = player(sender);
        if (player == null)
        {
            return;
        }
        PlayerInventory inv = player.getInventory();

        // Clearing first means a slot that is empty on the player also ends up empty on the NPC.
        npc.equipment.clear();
        put(npc, EquipmentSlot.HAND, inv.getItemInMainHand());
        put(npc, EquipmentSlot.OFF_HAND, inv.getItemInOffHand());
        put(npc, EquipmentSlot.HEAD, inv.getHelmet());
        put(npc, EquipmentSlot.CHEST, inv.getChestplate());
        put(npc, EquipmentSlot.LEGS, inv.getLeggings());
        put(npc, EquipmentSlot.FEET, inv.getBoots());

        save(npc, true);
        // The count is how many of the six slots held a non-air item.
        module.msg(sender, "equipped", Text.ph("id", npc.id), Text.ph("count", npc.equipment.size()));
        Sfx.of(module.config(), "sounds.equip").play(player);
    }

    /**
     * Null and air items are skipped; the rest are cloned so later changes to the player's stack
     * don't reach the stored equipment.
     */
    private static void put(Npc npc, EquipmentSlot slot, ItemStack item)
    {
        if (item != null && !item.getType().isAir())
        {
            npc.equipment.put(slot, item.clone());
        }
    }

    private void lookClose(CommandSender sender, Npc npc, String[] args)
    {
        // Only "true" or "false" in any case is accepted; "yes" or "on" shows the usage line.
        if (args.length < 3 || !(args[2].equalsIgnoreCase("true") || args[2].equalsIgnoreCase("false")))
        {
            usage(sender, usageOf("lookclose"));
            return;
        }
        npc.lookClose = Boolean.parseBoolean(args[2].toLowerCase(Locale.ROOT));
        save(npc, false);
        module.msg(sender, "lookclose-set", Text.ph("id", npc.id),
            Text.ph("value", npc.lookClose ? "on" : "off"));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void effect(CommandSender sender, Npc npc, String[] args)
    {
        // null for both a missing and an unknown style.
        Npc.Effect effect = args.length < 3 ? null : Npc.Effect.parse(args[2]);
        if (effect == null)
        {
            usage(sender, usageOf("effect"));
            return;
        }

        // The particle is optional; without a fourth word the NPC keeps its current particle.
        if (args.length >= 4)
        {
            Particle particle = Fx.particle(args[3], null);
            // The particle is checked before anything is assigned, so a bad particle leaves both
            // effect and particle unchanged.
            if (particle == null)
            {
                module.msg(sender, "invalid-particle", Text.ph("input", args[3]));
                return;
            }
            npc.particle = particle;
        }

        npc.effect = effect;
        save(npc, false);
        module.msg(sender, "effect-set", Text.ph("id", npc.id),
            Text.ph("effect", effect.name().toLowerCase(Locale.ROOT)),
            Text.ph("particle", npc.particle.name().toLowerCase(Locale.ROOT)));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void crate(CommandSender sender, Npc npc, String[] args)
    {
        if (args.length < 3)
        {
            usage(sender, usageOf("crate"));
            return;
        }
        // Crate ids are lower-cased; "none" clears the link by storing an empty string, which
        // hasCrate reports as no crate.
        String crate = args[2].toLowerCase(Locale.ROOT);
        if (crate.equals("none"))
        {
            npc.crate = "";
        }
        else
        {
            CratesModule crates = module.plugin().modules().get(CratesModule.class);
            // Linking needs the crates module to be present and enabled; clearing with "none"
            // works even without it.
            if (crates == null || !crates.isEnabled())
            {
                module.msg(sender, "crates-disabled");
                return;
            }
            if (!crates.hasCrate(crate))
            {
                // The error lists the valid crate ids so the sender can retry.
                module.msg(sender, "unknown-crate", Text.ph("crate", crate),
                    Text.ph("crates", String.join(", ", crates.crateIds())));
                return;
            }
            npc.crate = crate;
        }

        save(npc, false);
        module.msg(sender, "crate-set", Text.ph("id", npc.id),
            Text.ph("crate", npc.hasCrate() ? npc.crate : "none"));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void pose(CommandSender sender, Npc npc, String[] args)
    {
        // Two checks apply: the name must resolve through NpcStorage.pose and also appear in
        // poses(), which offers only "standing" when mannequins are unavailable.
        Pose pose = args.length < 3 ? null : NpcStorage.pose(args[2]);
        if (pose == null || args.length < 3 || !poses().contains(args[2].toLowerCase(Locale.ROOT)))
        {
            usage(sender, usageOf("pose"));
            return;
        }
        npc.pose = pose;
        // Respawned so the new pose is shown on a fresh entity.
        save(npc, true);
        module.msg(sender, "pose-set", Text.ph("id", npc.id), Text.ph("pose", pose.name().toLowerCase(Locale.ROOT)));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void type(CommandSender sender, Npc npc, String[] args)
    {
        // "mannequin" (any case) marks the player body and is allowed even when no entity type is
        // resolved.
        EntityType type = args.length < 3 ? null : NpcStorage.entityType(args[2]);
        boolean playerBody = args.length >= 3 && args[2].equalsIgnoreCase("MANNEQUIN");
        if (type == null && !playerBody)
        {
            // The invalid-type message is sent only when a value was given; a missing value gets
            // just the usage line.
            if (args.length >= 3)
            {
                module.msg(sender, "invalid-type", Text.ph("input", args[2]));
            }
            usage(sender, usageOf("type"));
            return;
        }
        // A null type means the NPC uses the player body.
        npc.type = type; // null = mannequin body
        save(npc, true); // respawn with the new entity
        module.msg(sender, "type-set", Text.ph("id", npc.id), Text.ph("type", npc.typeName().toLowerCase(Locale.ROOT)));
        if (playerBody && Compat.mannequins() == null)
        {
            module.msg(sender, "legacy-body");
        }
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void scale(CommandSender sender, Npc npc, String[] args)
    {
        double raw;
        try
        {
            // Both a missing value and an unparsable one become -1, so they fall into the usage
            // check below.
            raw = args.length < 3 ? -1 : Double.parseDouble(args[2]);
        }
        catch (NumberFormatException e)
        {
            raw = -1;
        }
        // Double.parseDouble accepts "NaN", hence the explicit check; "0" and "-2" are refused,
        // while "1.5" is passed to NpcStorage.clampScale before it is stored.
        if (Double.isNaN(raw) || raw <= 0)
        {
            usage(sender, usageOf("scale"));
            return;
        }
        npc.scale = NpcStorage.clampScale(raw);
        save(npc, true);
        module.msg(sender, "scale-set", Text.ph("id", npc.id), Text.ph("scale", npc.scale));
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    private void animation(CommandSender sender, Npc npc, String[] args)
    {
        Npc.Animation animation = args.length < 3 ? null : Npc.Animation.parse(args[2]);
        if (animation == null)
        {
            usage(sender, usageOf("animation"));
            return;
        }
        npc.animation = animation;
        // The manager restarts the animation; no respawn follows, only a storage write.
        module.manager().resetAnimation(npc); // restart the animation
        save(npc, false);
        module.msg(sender, "animation-set", Text.ph("id", npc.id),
            Text.ph("animation", animation.name().toLowerCase(Locale.ROOT)));
        // The hint also appears for player-body NPCs, whose type is null and so never equals
        // CREEPER.
        if (animation == Npc.Animation.SWELL && npc.type != EntityType.CREEPER)
        {
            module.msg(sender, "swell-hint");
        }
        if (sender instanceof Player player)
        {
            success(player, npc);
        }
    }

    /**
     * The new NPC is placed at the sender's position, not the source's, so a player is required.
     */
    private void copy(CommandSender sender, Npc source, String[] args)
    {
        Player player = player(sender);
        if (player == null)
        {
            return;
        }
        if (args.length < 3)
        {
            usage(sender, usageOf("copy"));
            return;
        }

        // The new id goes through the same lower-casing, pattern, duplicate and limit checks as
        // create.
        String id = args[2].toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches())
        {
            module.msg(sender, "invalid-id");
            return;
        }
        if (module.storage().get(id) != null)
        {
            module.msg(sender, "npc-exists", Text.ph("id", id));
            return;
        }
        if (module.storage().all().size() >= module.config().getInt("max-npcs", 200))
        {
            module.msg(sender, "limit-reached", Text.ph("max", module.config().getInt("max-npcs", 200)));
            return;
        }

        Location loc = player.getLocation();
        loc.setPitch(0f);
        Npc copy = new Npc(id, loc);
        copy.skin = source.skin;
        // New lists, so editing the copy's lines or actions later doesn't change the source;
        // equipment items are cloned for the same reason.
        copy.lines = new ArrayList<>(source.lines);
        source.equipment.forEach((slot, item) -> copy.equipment.put(slot, item.clone()));
        copy.pose = source.pose;
        copy.lookClose = source.lookClose;
        copy.effect = source.effect;
        copy.particle = source.particle;
        copy.actions = new ArrayList<>(source.actions);
        copy.crate = source.crate;
        copy.type = source.type;
        copy.scale = source.scale;
        copy.animation = source.animation;

        // Added, written and spawned in the same order as create.
        module.storage().add(copy);
        module.storage().save();
        module.manager().spawn(copy);
        module.msg(sender, "copied", Text.ph("id", source.id), Text.ph("new", id));
        success(player, copy);
    }

    /**
     * Sends every configured info line with all placeholders filled; skins longer than 40
     * characters show as "texture", as in the skin reply.
     */
    private void info(CommandSender sender, Npc npc)
    {
        for (String line : module.config().getStringList("messages.info"))
        {
            Text.sendPlain(sender, line,
                Text.ph("id", npc.id),
                Text.ph("location", npc.location() == null ? npc.locationRaw() : Locations.pretty(npc.location())),
                Text.ph("skin", npc.skin.isEmpty() ? "-" : (npc.skin.length() > 40 ? "texture" : npc.skin)),
                Text.ph("lines", npc.lines.size()),
                Text.ph("actions", npc.actions.size()),
                Text.ph("crate", npc.hasCrate() ? npc.crate : "-"),
                Text.ph("pose", npc.pose.name().toLowerCase(Locale.ROOT)),
                Text.ph("lookclose", npc.lookClose ? "on" : "off"),
                Text.ph("effect", npc.effect.name().toLowerCase(Locale.ROOT)),
                Text.ph("particle", npc.particle.name().toLowerCase(Locale.ROOT)),
                Text.ph("type", npc.typeName().toLowerCase(Locale.ROOT)),
                Text.ph("scale", npc.scale),
                Text.ph("animation", npc.animation.name().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * Writes the whole storage each time; respawn is true only for handlers whose change needs a
     * new entity, such as location, skin, equipment, pose, type or scale.
     */
    private void save(Npc npc, boolean respawn)
    {
        module.storage().save();
        if (respawn)
        {
            module.manager().spawn(npc);
        }
    }

    /**
     * The burst of 18 particles appears 1.1 blocks above the live entity if it is spawned,
     * otherwise above the stored location; nothing is drawn when the world isn't loaded.
     */
    private void success(Player player, Npc npc)
    {
        Sfx.of(module.config(), "sounds.success").play(player);
        Location loc = npc.isSpawned() ? npc.entity.getLocation() : npc.location();
        if (loc != null)
        {
            Fx.burst(loc.add(0, 1.1, 0), Particle.HAPPY_VILLAGER, 18, 0.15);
        }
    }

    /**
     * Non-players get the players-only text from the plugin's own config, not the module config,
     * and callers simply return on null.
     */
    private Player player(CommandSender sender)
    {
        if (sender instanceof Player player)
        {
            return player;
        }
        Text.send(sender, module.plugin().getConfig().getString("messages.players-only"));
        return null;
    }

    /**
     * Reads the 1-based number at args[at] and returns it 0-based, or null after messaging the
     * sender. With size 3, "3" gives 2, while "4", "0" and "abc" all get invalid-index with max 3;
     * with size 0 every value is refused.
     */
    private Integer index(CommandSender sender, String[] args, int at, int size, String usage)
    {
        if (args.length <= at)
        {
            usage(sender, usage);
            return null;
        }
        try
        {
            int index = Integer.parseInt(args[at]);
            if (index >= 1 && index <= size)
            {
                return index - 1;
            }
        }
        catch (NumberFormatException ignored)
        {
            // reported as an invalid index below
        }
        module.msg(sender, "invalid-index", Text.ph("input", args[at]), Text.ph("max", size));
        return null;
    }

    private void usage(CommandSender sender, String usage)
    {
        module.msg(sender, "usage", Text.ph("usage", usage));
    }

    /**
     * Subcommands that take only an id fall to the default, e.g. "/npc tp <id>"; the pose and
     * animation forms list their current options.
     */
    private static String usageOf(String sub)
    {
        return switch (sub)
        {
            case "create" -> "/npc create <id> [skin]";
            case "skin" -> "/npc skin <id> <player name | texture base64>";
            case "name" -> "/npc name <id> <line1|line2|...>  (none = no hologram)";
            case "addline" -> "/npc addline <id> <text>";
            case "removeline" -> "/npc removeline <id> <line number>";
            case "action" -> "/npc action <add|remove|list> <id> ...";
            case "lookclose" -> "/npc lookclose <id> <true|false>";
            case "effect" -> "/npc effect <id> <none|helix|ring|aura|halo> [particle]";
            case "crate" -> "/npc crate <id> <crate|none>";
            case "pose" -> "/npc pose <id> <" + String.join("|", poses()) + ">";
            case "type" -> "/npc type <id> <mannequin|creeper|villager|zombie|...>";
            case "scale" -> "/npc scale <id> <0.1 - 8>  (1 = normal, 0.5 = mini, 3 = giant)";
            case "animation" -> "/npc animation <id> <" + String.join("|", ANIMATIONS) + ">";
            case "copy" -> "/npc copy <id> <new id>  (clone at your position)";
            default -> "/npc " + sub + " <id>";
        };
    }

    /**
     * Without mannequin support only "standing" is offered; otherwise it lists the sorted,
     * lower-cased poses that support reports.
     */
    private static List<String> poses()
    {
        if (Compat.mannequins() == null)
        {
            return List.of("standing");
        }
        return Compat.mannequins().poses().stream()
            .map(pose -> pose.name().toLowerCase(Locale.ROOT)).sorted().toList();
    }

    /**
     * args.length counts the word being typed, so length 1 means the subcommand itself is being
     * completed.
     */
    List<String> complete(CommandSender sender, String[] args)
    {
        if (args.length == 1)
        {
            return SUBS;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        List<String> ids = module.storage().ids();

        if (sub.equals("create"))
        {
            // For create, only the third word (the skin) gets suggestions, namely player names.
            return args.length == 3 ? CoreCommand.players() : List.of();
        }
        if (sub.equals("list") || sub.equals("help"))
        {
            return List.of();
        }
        // Positions shift by one here because the mode comes before the id.
        if (sub.equals("action"))
        {
            if (args.length == 2)
            {
                return List.of("add", "remove", "list");
            }
            if (args.length == 3)
            {
                return ids;
            }

            // May be null for an unknown id; only the remove branch relies on it, and it checks
            // for null.
            Npc npc = module.storage().get(args[2]);
            String mode = args[1].toLowerCase(Locale.ROOT);
            if (mode.equals("remove") && args.length == 4 && npc != null)
            {
                return numbers(npc.actions.size());
            }
            // Hints for the action type and the first value of some types.
            if (mode.equals("add"))
            {
                if (args.length == 4)
                {
                    return NpcActions.TYPES;
                }
                if (args.length == 5 && args[3].equalsIgnoreCase("[crate]"))
                    return crateIds();
                if (args.length == 5 && args[3].equalsIgnoreCase("[sound]"))
                    return List.of("entity.experience_orb.pickup", "entity.villager.yes",
                        "block.note_block.pling", "entity.player.levelup", "ui.button.click");
                if (args.length == 5 && args[3].equalsIgnoreCase("[player]"))
                    return List.of("spawn", "shop", "ah", "warp");
            }
            return List.of();
        }
        // For every other subcommand the second word is the NPC id.
        if (args.length == 2)
        {
            return ids;
        }

        // Null when the typed id doesn't exist; removeline then offers no numbers.
        Npc npc = module.storage().get(args[1]);
        return switch (sub)
        {
            case "skin" -> args.length == 3 ? CoreCommand.players() : List.of();
            case "name", "addline" ->
                args.length == 3 ? List.of("<gradient:#a855f7:#ec4899><b>Name</b>|<gray>Click me!") : List.of();
            case "removeline" -> args.length == 3 && npc != null ? numbers(npc.lines.size()) : List.of();
            case "lookclose" -> args.length == 3 ? List.of("true", "false") : List.of();
            case "effect" -> args.length == 3 ? EFFECTS
                : args.length == 4 ? PARTICLES : List.of();
            case "crate" ->
            {
                if (args.length != 3)
                {
                    yield List.of();
                }
                // A new list, so "none" can be appended to the crate ids.
                List<String> options = new ArrayList<>(crateIds());
                options.add("none");
                yield options;
            }
            case "pose" -> args.length == 3 ? poses() : List.of();
            case "type" -> args.length == 3 ? TYPES : List.of();
            case "scale" -> args.length == 3 ? List.of("0.5", "1", "1.5", "2", "3") : List.of();
            case "animation" -> args.length == 3 ? ANIMATIONS : List.of();
            default -> List.of();
        };
    }

    /**
     * Empty when the crates module is missing or disabled, so completion then offers no crate ids.
     */
    private List<String> crateIds()
    {
        CratesModule crates = module.plugin().modules().get(CratesModule.class);
        return crates != null && crates.isEnabled() ? crates.crateIds() : List.of();
    }

    /**
     * Gives "1" to size as strings, e.g. size 3 gives ["1", "2", "3"]; size 0 gives an empty list.
     */
    private static List<String> numbers(int size)
    {
        return IntStream.rangeClosed(1, size).mapToObj(String::valueOf).toList();
    }
}
