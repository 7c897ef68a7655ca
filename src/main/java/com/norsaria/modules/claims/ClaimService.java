package com.norsaria.modules.claims;

import com.norsaria.modules.regions.Region;
import com.norsaria.modules.regions.RegionsModule;
import com.norsaria.text.Text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The actions a claim can't do on its own — creating, resizing, deleting and
 * abandoning it, buying blocks, plus trusting, banning, naming, flags and
 * greetings — each checked against the configured rules.
 */
final class ClaimService {

    private final ClaimsModule module;
    private final ClaimManager manager;

    ClaimService(ClaimsModule module) {
        this.module = module;
        this.manager = module.manager();
    }

    private ConfigurationSection rules() {
        ConfigurationSection section = module.config().getConfigurationSection("rules");
        // Creates an empty section if none exists, so callers never get null and every getter
        // falls back to its default.
        return section != null ? section : module.config().createSection("rules");
    }

    /** Fails a command and plays the error sound in one step. */
    private void fail(Player player, String key, TagResolver... ph) {
        module.msg(player, key, ph);
        module.sound(player, "error");
    }

    // ---------------------------------------------------------------
    // Creating claims
    // ---------------------------------------------------------------

    /**
     * Checks the shape, then the limit, then the space and the distance rules,
     * then the block budget — and only then writes the claim. When it refuses,
     * it also tells the player why.
     *
     * @return the new claim, or {@code null} when something blocked it
     */
    Claim create(Player player, World world, int x1, int z1, int x2, int z2, int cornerY, boolean admin) {
        if (module.worldDisabled(world)) {
            fail(player, "world-disabled");
            return null;
        }
        // The corners are ordered so any two opposite corners give the same box. Bounds are
        // inclusive, so the width is max − min + 1.
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2), maxZ = Math.max(z1, z2);
        // Admin claims belong to nobody, so they dodge every per-player rule.
        UUID owner = admin ? null : player.getUniqueId();

        // The cheap shape and limit checks come before the overlap and region lookups.
        if (!admin) {
            if (!checkShape(player, maxX - minX + 1, maxZ - minZ + 1)) return null;
            int limit = module.claimLimit(player);
            // Uses >= so a limit of N allows exactly N claims.
            if (manager.owned(owner).size() >= limit) {
                fail(player, "limit-reached", Text.ph("limit", module.limitText(limit)));
                return null;
            }
        }

        if (!checkSpace(player, world, minX, minZ, maxX, maxZ, null, owner, admin, cornerY)) return null;

        // Cast to long before multiplying so very wide footprints cannot overflow int. Corners 0
        // and 9 on both axes give 10 × 10 = 100 blocks.
        long area = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (!admin) {
            long remaining = module.remainingBlocks(owner);
            if (area > remaining) {
                fail(player, "not-enough-blocks",
                        Text.ph("needed", area), Text.ph("remaining", remaining), Text.ph("missing", area - remaining));
                return null;
            }
        }

        Claim claim = new Claim(manager.nextId(), owner, module.defaultName(owner, admin),
                world.getName(), minX, minZ, maxX, maxZ, module.minY(world, cornerY), System.currentTimeMillis());
        manager.add(claim);
        module.storage().saveClaim(claim);
        // The claim is saved before the refresh, so positions are recomputed against the stored
        // footprint.
        module.movement().refreshAll(); // it may be covering where players are standing

        module.msg(player, admin ? "admin-claim-created" : "claim-created",
                placeholders(claim, Text.ph("remaining", admin ? 0L : module.remainingBlocks(owner))));
        module.sound(player, "claim-create");
        module.effect(player.getLocation().add(0, 1, 0), "create");
        module.visuals().show(player, claim, admin ? ClaimVisuals.Style.ADMIN : ClaimVisuals.Style.OWN);
        return claim;
    }

    /** A square claim of {@code radius} blocks either side of the player. */
    Claim claimRadius(Player player, int radius) {
        Location at = player.getLocation();
        // A radius r gives a side of 2r + 1, so r = 5 claims 11 × 11 = 121 blocks.
        return create(player, player.getWorld(),
                at.getBlockX() - radius, at.getBlockZ() - radius,
                at.getBlockX() + radius, at.getBlockZ() + radius,
                at.getBlockY(), module.adminMode(player));
    }

    /** One whole chunk around the player. */
    Claim claimChunk(Player player) {
        Location at = player.getLocation();
        // The arithmetic shift rounds toward negative infinity, so x = -1 lands in chunk -1 and
        // covers blocks -16 to -1, not chunk 0.
        int cx = at.getBlockX() >> 4, cz = at.getBlockZ() >> 4;
        // Always a 16 × 16 footprint of 256 blocks, aligned to the chunk grid.
        return create(player, player.getWorld(),
                cx << 4, cz << 4, (cx << 4) + 15, (cz << 4) + 15,
                at.getBlockY(), module.adminMode(player));
    }

    /** Min width/length and min/max area — the rules a footprint has to pass. */
    private boolean checkShape(Player player, int width, int length) {
        // Clamped to at least 1 so a 0 or negative setting cannot allow empty footprints.
        int minWidth = Math.max(1, rules().getInt("min-width", 5));
        if (width < minWidth || length < minWidth) {
            fail(player, "too-narrow", Text.ph("min", minWidth),
                    Text.ph("width", width), Text.ph("length", length));
            return false;
        }
        long area = (long) width * length;
        long minArea = rules().getLong("min-area", 100);
        if (area < minArea) {
            fail(player, "too-small", Text.ph("min", minArea), Text.ph("area", area));
            return false;
        }
        long maxArea = rules().getLong("max-area", 0);
        // A max-area of 0 or less means no upper limit.
        if (maxArea > 0 && area > maxArea) {
            fail(player, "too-large", Text.ph("max", maxArea), Text.ph("area", area));
            return false;
        }
        return true;
    }

    /**
     * Makes room: refuses to overlap another claim, enforces the distance rules
     * and the no-claims-over-regions block.
     */
    private boolean checkSpace(Player player, World world, int minX, int minZ, int maxX, int maxZ,
                               Claim except, UUID owner, boolean admin, int y) {
        // Claim footprints have to stay disjoint.
        List<Claim> overlap = manager.overlapping(world.getName(), minX, minZ, maxX, maxZ, except);
        if (!overlap.isEmpty()) {
            Claim clash = overlap.get(0);
            fail(player, "overlap", Text.ph("owner", module.ownerName(clash)), Text.ph("claim", clash.name()));
            // Show where they were trying to put the claim and what's in the way.
            List<ClaimVisuals.Box> boxes = new ArrayList<>();
            boxes.add(new ClaimVisuals.Box(minX, minZ, maxX, maxZ, ClaimVisuals.Style.SELECTION));
            for (Claim conflict : overlap) boxes.add(ClaimVisuals.Box.of(conflict, ClaimVisuals.Style.CONFLICT));
            module.visuals().show(player, boxes);
            return false;
        }

        // The footprint is grown by the distance on every side. Direct overlaps were already
        // refused above, so this only finds near neighbours.
        int distance = rules().getInt("min-distance", 0);
        if (!admin && distance > 0) {
            boolean ownToo = rules().getBoolean("min-distance-own", false);
            for (Claim near : manager.overlapping(world.getName(),
                    minX - distance, minZ - distance, maxX + distance, maxZ + distance, except)) {
                // The claimant's own claims are skipped unless min-distance-own is on.
                if (!ownToo && owner != null && near.isOwner(owner)) continue;
                fail(player, "too-close", Text.ph("distance", distance), Text.ph("owner", module.ownerName(near)));
                module.visuals().show(player, near, ClaimVisuals.Style.CONFLICT);
                return false;
            }
        }

        // No claiming over a region, unless admin claims are allowed to ignore them.
        String region = overlappingRegion(world, minX, minZ, maxX, maxZ, y, player.getLocation().getBlockY());
        // Admin claims skip the region rule unless admin-claims-ignore-regions is set to false.
        if (region != null && !(admin && rules().getBoolean("admin-claims-ignore-regions", true))) {
            fail(player, "region-overlap", Text.ph("region", region));
            return false;
        }
        return true;
    }

    /** The name of a region taking up any of the footprint, or {@code null} if none. */
    private String overlappingRegion(World world, int minX, int minZ, int maxX, int maxZ, int y1, int y2) {
        if (!rules().getBoolean("block-regions", true) || !module.plugin().modules().isActive("regions")) return null;
        try {
            RegionsModule regions = module.plugin().modules().get(RegionsModule.class);
            if (regions == null) return null;
            // A negative buffer is treated as 0. Ignored names are lowercased so matching them
            // does not depend on case.
            int buffer = Math.max(0, rules().getInt("region-distance", 0));
            Set<String> ignored = new HashSet<>();
            for (String name : rules().getStringList("ignored-regions")) ignored.add(name.toLowerCase(Locale.ROOT));
            for (Region region : regions.regionsIn(world.getName(),
                    minX - buffer, minZ - buffer, maxX + buffer, maxZ + buffer)) {
                if (!ignored.contains(region.name().toLowerCase(Locale.ROOT))) return region.name();
            }
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    // ---------------------------------------------------------------
    // Resizing
    // ---------------------------------------------------------------

    /**
     * Re-draws a claim between two corners — the same shape rules, the same
     * overlap rules as creating one, with the claim's own old footprint
     * excluded from the clash check so it can grow into or out of itself.
     */
    boolean resize(Player player, Claim claim, int oldCornerX, int oldCornerZ, int x, int z) {
        World world = claim.world();
        if (world == null || module.worldDisabled(world)) {
            fail(player, "world-disabled");
            return false;
        }
        int minX = Math.min(oldCornerX, x), maxX = Math.max(oldCornerX, x);
        int minZ = Math.min(oldCornerZ, z), maxZ = Math.max(oldCornerZ, z);
        boolean admin = claim.isAdmin();

        if (!admin && !checkShape(player, maxX - minX + 1, maxZ - minZ + 1)) return false;
        // Passing the claim as the exception keeps its old footprint from counting as a clash or
        // as a too-close neighbour.
        if (!checkSpace(player, world, minX, minZ, maxX, maxZ, claim, claim.owner(), admin, player.getLocation().getBlockY())) {
            return false;
        }

        long newArea = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        // Negative when the claim shrinks. Shrinking is never charged or refunded here; only
        // growth is checked against the remaining blocks. Going from 10×10 to 12×10 costs 20.
        long delta = newArea - claim.area();
        if (!admin && delta > 0) {
            long remaining = module.remainingBlocks(claim.owner());
            if (delta > remaining) {
                fail(player, "not-enough-blocks",
                        Text.ph("needed", delta), Text.ph("remaining", remaining), Text.ph("missing", delta - remaining));
                return false;
            }
        }
        manager.reshape(claim, minX, minZ, maxX, maxZ);
        module.storage().saveClaim(claim);
        module.movement().refreshAll();
        module.msg(player, "claim-resized",
                placeholders(claim, Text.ph("remaining", admin ? 0L : module.remainingBlocks(claim.owner()))));
        module.sound(player, "resize");
        module.visuals().show(player, claim, admin ? ClaimVisuals.Style.ADMIN : ClaimVisuals.Style.OWN);
        return true;
    }

    /**
     * Lowers the claim's floor to {@code claim-shape.depth-below-corners} blocks
     * below {@code y}, never below the world's minimum height and never upwards.
     */
    void extendDown(Claim claim, int y) {
        World world = claim.world();
        if (world == null) return;
        int depth = Math.max(0, module.config().getInt("claim-shape.depth-below-corners", 5));
        // The floor never drops below the world minimum. For example, y = 64 with depth 5 gives
        // 59.
        int newMin = Math.max(world.getMinHeight(), y - depth);
        // Returns early so a higher y can never raise the floor.
        if (newMin >= claim.minY()) return;
        claim.minY(newMin);
        module.storage().saveClaim(claim);
    }

    // ---------------------------------------------------------------
    // Deleting, abandoning, buying
    // ---------------------------------------------------------------

    /** Removes a claim from memory and storage and refreshes who is inside what. */
    void delete(Claim claim) {
        manager.remove(claim);
        module.storage().deleteClaim(claim.id());
        module.movement().refreshAll();
    }

    /**
     * Gives the land up and tells the actor what was lost. Unless it's an admin
     * claim, the share of its area not returned by the abandon ratio is taken
     * from the owner's claim blocks.
     */
    void abandon(Player actor, Claim claim) {
        long lost = 0;
        if (!claim.isAdmin()) {
            double ratio = Math.max(0.0, Math.min(1.0,
                    module.config().getDouble("claim-blocks.abandon-return-ratio", 1.0)));
            // With area 100 and ratio 0.75, 25 blocks are lost; a ratio of 1 loses nothing. The
            // ratio is clamped to 0..1 so a bad config can neither add blocks nor take more than
            // the area.
            lost = Math.round(claim.area() * (1.0 - ratio));
            if (lost > 0) {
                PlayerClaimData data = module.data(claim.owner());
                // Clamped so the owner's balance never goes below zero.
                data.blocks = Math.max(0, data.blocks - lost);
                module.storage().savePlayer(data);
            }
        }
        // The message below still reads the removed claim's fields, and the remaining count is
        // taken after the removal.
        delete(claim);
        module.visuals().hide(actor);
        module.msg(actor, "claim-abandoned", placeholders(claim, Text.ph("lost", lost),
                Text.ph("remaining", claim.isAdmin() ? 0L : module.remainingBlocks(claim.owner()))));
        module.sound(actor, "abandon");
        module.effect(actor.getLocation().add(0, 1, 0), "abandon");
    }

    /**
     * Abandons every claim the player owns, with the same block loss as
     * abandoning each one on its own.
     *
     * @return how many claims were released
     */
    int abandonAll(Player player) {
        // Loops over a copy, because each claim is removed from the manager inside the loop.
        List<Claim> claims = new ArrayList<>(manager.owned(player.getUniqueId()));
        if (claims.isEmpty()) return 0;

        double ratio = Math.max(0.0, Math.min(1.0, module.config().getDouble("claim-blocks.abandon-return-ratio", 1.0)));
        long lost = 0;
        for (Claim claim : claims) {
            // Rounded per claim and then summed, so the total matches abandoning each one alone.
            // Three claims of area 5 at ratio 0.5 lose 3 each, 9 in all, where rounding the sum
            // would give 8.
            lost += Math.round(claim.area() * (1.0 - ratio));
            manager.remove(claim); // removing directly: we're deleting a whole list in one pass
            module.storage().deleteClaim(claim.id());
        }
        if (lost > 0) {
            PlayerClaimData data = module.data(player.getUniqueId());
            data.blocks = Math.max(0, data.blocks - lost);
            module.storage().savePlayer(data);
        }
        // Player positions are refreshed once, after all the claims are gone, rather than per
        // claim.
        module.movement().refreshAll();
        module.visuals().hide(player);
        module.msg(player, "claims-abandoned-all", Text.ph("count", claims.size()),
                Text.ph("lost", lost), Text.ph("remaining", module.remainingBlocks(player.getUniqueId())));
        module.sound(player, "abandon");
        module.effect(player.getLocation().add(0, 1, 0), "abandon");
        return claims.size();
    }

    /**
     * Sells claim blocks through the economy, when buying is enabled under
     * {@code claim-blocks.buy}.
     *
     * @return {@code true} if the blocks were added
     */
    boolean buyBlocks(Player player, long amount) {
        ConfigurationSection buy = module.config().getConfigurationSection("claim-blocks.buy");
        // A missing buy section counts as disabled, even though enabled defaults to true.
        if (buy == null || !buy.getBoolean("enabled", true)) {
            fail(player, "buy-disabled");
            return false;
        }
        // A max-per-purchase of 0 or less means no per-purchase limit.
        long max = buy.getLong("max-per-purchase", 10000);
        if (amount <= 0 || (max > 0 && amount > max)) {
            fail(player, "buy-invalid-amount", Text.ph("max", max));
            return false;
        }
        PlayerClaimData data = module.data(player.getUniqueId());
        long total = buy.getLong("max-total", 0);
        // The max-total cap counts blocks already held. With 900 held and a cap of 1000, at most
        // 100 more can be bought.
        if (total > 0 && data.blocks + amount > total) {
            long can = Math.max(0, total - data.blocks);
            fail(player, "buy-cap", Text.ph("max", total), Text.ph("can", can));
            return false;
        }
        // The price per block is clamped to at least 0. For example, 100 blocks at 2.0 cost 200.0.
        double price = amount * Math.max(0.0, buy.getDouble("price-per-block", 2.0));
        String formatted = module.plugin().economy().format(price);
        // The money is taken before any blocks are added, so a failed withdrawal leaves the
        // player's data untouched.
        if (!module.plugin().economy().withdraw(player.getUniqueId(), price)) {
            fail(player, "buy-no-money", Text.ph("price", formatted), Text.ph("amount", amount));
            return false;
        }
        data.blocks += amount;
        module.storage().savePlayer(data);
        module.msg(player, "buy-success", Text.ph("amount", amount),
                Text.ph("price", formatted), Text.ph("remaining", module.remainingBlocks(player.getUniqueId())));
        module.sound(player, "buy");
        module.effect(player.getLocation().add(0, 1, 0), "buy");
        return true;
    }

    // ---------------------------------------------------------------
    // Trust, bans, naming, flags and texts — the String-returning ones
    // give null on success, or a lang key naming the reason, so callers
    // can tell the player exactly what was refused.
    // ---------------------------------------------------------------

    /** Gives {@code target} a trust level. */
    String trust(Player actor, Claim claim, UUID target, TrustLevel level) {
        if (!module.canManage(actor, claim)) return "not-manager";
        if (claim.isOwner(target)) return "trust-owner";

        boolean owner = module.isOwnerOrAdmin(actor, claim);
        if (!owner) {
            // A non-owner may grant MANAGER only when trust.managers-can-add-managers is on.
            if (level == TrustLevel.MANAGER && !module.config().getBoolean("trust.managers-can-add-managers", false)) {
                return "trust-manager-owner-only";
            }
            TrustLevel current = claim.explicitTrust(target);
            // A non-owner cannot change the level of an existing manager, whether raising or
            // lowering it.
            if (current == TrustLevel.MANAGER) return "trust-manager-owner-only";
        }

        claim.trust(target, level);
        // The ban is lifted and saved first, then the trust is saved, so storage never holds both
        // a ban and a trust for the target.
        claim.ban(target, false); // trusting someone lifts their ban
        module.storage().saveBan(claim.id(), target, false);
        module.storage().saveTrust(claim.id(), target, level);
        return null;
    }

    /** Takes a trust level away. */
    String untrust(Player actor, Claim claim, UUID target) {
        if (!module.canManage(actor, claim)) return "not-manager";
        TrustLevel current = claim.explicitTrust(target);
        if (current == null) return "not-trusted";
        // Only the owner or an admin can remove a manager.
        if (current == TrustLevel.MANAGER && !module.isOwnerOrAdmin(actor, claim)) return "trust-manager-owner-only";
        claim.trust(target, null);
        module.storage().saveTrust(claim.id(), target, null);
        return null;
    }

    /**
     * Removes every trust entry the actor may remove; managers stay unless the
     * actor is the owner or an admin. Bans stay. @return how many were removed
     */
    int untrustAll(Player actor, Claim claim) {
        boolean owner = module.isOwnerOrAdmin(actor, claim);
        int removed = 0;
        // Loops over a copy of the keys, since clearing trust removes entries during the loop.
        for (UUID uuid : new ArrayList<>(claim.trusted().keySet())) {
            if (!owner && claim.explicitTrust(uuid) == TrustLevel.MANAGER) continue;
            claim.trust(uuid, null);
            module.storage().saveTrust(claim.id(), uuid, null);
            removed++;
        }
        return removed;
    }

    /** Sets how much the whole public is trusted; MANAGER is lowered to BUILD. */
    void setPublicTrust(Claim claim, TrustLevel level) {
        // The public can never hold MANAGER.
        claim.publicTrust(level == TrustLevel.MANAGER ? TrustLevel.BUILD : level);
        module.storage().saveClaim(claim);
    }

    /**
     * Bans a player from the claim. A ban on someone who was trusted also
     * strips that trust.
     */
    String ban(Player actor, Claim claim, UUID target) {
        if (!module.canManage(actor, claim)) return "not-manager";
        if (claim.isOwner(target) || target.equals(actor.getUniqueId())) return "ban-self";

        Player online = Bukkit.getPlayer(target);
        // The staff check only works while the target is online; offline staff can still be
        // banned.
        if (online != null && (online.hasPermission("core.claims.admin") || online.hasPermission("core.claims.bypass"))) {
            return "ban-staff";
        }
        TrustLevel current = claim.explicitTrust(target);
        if (current == TrustLevel.MANAGER && !module.isOwnerOrAdmin(actor, claim)) return "trust-manager-owner-only";

        // Returns before touching trust, so banning someone already banned changes nothing.
        if (!claim.ban(target, true)) return "already-banned";
        if (current != null) {
            claim.trust(target, null);
            module.storage().saveTrust(claim.id(), target, null);
        }
        module.storage().saveBan(claim.id(), target, true);

        // A banned player standing inside is sent out right away.
        if (online != null && claim.contains2D(online.getLocation().getBlockX(), online.getLocation().getBlockZ())
                && claim.worldName().equals(online.getWorld().getName())) {
            module.movement().eject(online, claim);
            module.msg(online, "you-were-banned",
                    Text.ph("owner", module.ownerName(claim)), Text.ph("claim", claim.name()));
        }
        return null;
    }

    /** Lifts a ban. */
    String unban(Player actor, Claim claim, UUID target) {
        if (!module.canManage(actor, claim)) return "not-manager";
        if (!claim.ban(target, false)) return "not-banned";
        module.storage().saveBan(claim.id(), target, false);
        return null;
    }

    /** Renames a claim — owner or admin only. */
    String rename(Player actor, Claim claim, String name) {
        if (!module.isOwnerOrAdmin(actor, claim)) return "not-owner";
        // A null name becomes empty and is then judged by validName like any other input.
        String trimmed = name == null ? "" : name.trim();
        if (!module.validName(trimmed)) return "invalid-name";
        claim.name(trimmed);
        module.storage().saveClaim(claim);
        return null;
    }

    /**
     * Flips a flag. Only the <i>editable</i> flags can be changed. Turning ENTRY
     * off immediately sends visitors out of the claim.
     *
     * @return the new state, or {@code null} when it isn't the caller's to change
     */
    Boolean toggleFlag(Player actor, Claim claim, ClaimFlag flag) {
        // A null return means refused; it is distinct from a new state of false.
        if (!module.canManage(actor, claim) || !module.editableFlags().contains(flag)) return null;
        // The effective flag value is inverted, so the first toggle of an unset flag flips its
        // default.
        boolean value = !module.flag(claim, flag);
        claim.flag(flag, value);
        module.storage().saveClaim(claim);
        if (flag == ClaimFlag.ENTRY && !value) module.movement().ejectVisitors(claim);
        return value;
    }

    /** Sets (or, with nothing, clears) the text a player sees when entering or leaving. */
    String setText(Player actor, Claim claim, boolean greeting, String raw) {
        if (!module.canManage(actor, claim)) return "not-manager";
        String value = raw == null ? null : raw.trim();
        // An empty value, "clear" or "none" in any case removes the text instead of storing it.
        if (value != null && (value.isEmpty() || value.equalsIgnoreCase("clear") || value.equalsIgnoreCase("none"))) {
            value = null;
        }
        // The length is measured after trimming. It defaults to 64 characters.
        if (value != null && value.length() > module.config().getInt("movement.max-greeting-length", 64)) {
            return "text-too-long";
        }
        if (greeting) claim.greeting(value); else claim.farewell(value);
        module.storage().saveClaim(claim);
        return null;
    }

    // ---------------------------------------------------------------
    // Placeholders
    // ---------------------------------------------------------------

    /** The full set of per-claim placeholders, plus whatever callers add. */
    TagResolver[] placeholders(Claim claim, TagResolver... extra) {
        List<TagResolver> list = new ArrayList<>(List.of(
                Text.ph("claim", claim.name()),
                Text.ph("name", claim.name()),
                Text.ph("id", claim.id()),
                Text.ph("owner", module.ownerName(claim)),
                Text.ph("world", claim.worldName()),
                Text.ph("x", claim.centerX()),
                Text.ph("z", claim.centerZ()),
                Text.ph("min_x", claim.minX()),
                Text.ph("min_z", claim.minZ()),
                Text.ph("max_x", claim.maxX()),
                Text.ph("max_z", claim.maxZ()),
                Text.ph("min_y", claim.minY()),
                Text.ph("width", claim.width()),
                Text.ph("length", claim.length()),
                Text.ph("size", claim.width() + "x" + claim.length()),
                Text.ph("area", claim.area()),
                Text.ph("trusted", claim.trusted().size()),
                Text.ph("banned", claim.banned().size()),
                Text.ph("created", module.date(claim.created())),
                Text.phParsed("public", trustName(claim.publicTrust())),
                Text.ph("greeting", claim.greeting() == null ? module.raw("none") : claim.greeting()),
                Text.ph("farewell", claim.farewell() == null ? module.raw("none") : claim.farewell())));
        // Caller extras are appended after the standard set, never in place of it.
        list.addAll(List.of(extra));
        return list.toArray(new TagResolver[0]);
    }

    /** A trust level as the player sees it in {@code config.yml}'s {@code format.trust}. */
    String trustName(TrustLevel level) {
        // A null level means no public trust, shown with the format.trust.none text.
        if (level == null) return module.config().getString("format.trust.none", "<dark_gray>None");
        // A level with no configured format shows its raw key.
        return module.config().getString("format.trust." + level.key(), level.key());
    }
}
