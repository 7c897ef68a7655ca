/*
 * Holds one punishment: its id, type, target, address, issuer, reason and timing, plus three
 * volatile fields that revoke updates when it is lifted. Its helpers derive whether it is
 * permanent, expired or in force, how much time remains, and which config key names it.
 */
package com.norsaria.modules.moderation;

import java.util.UUID;

/** One punishment. Immutable except for the fields that record its revocation. */
public final class Punishment {

    private final int id;
    private final PunishmentType type;
    /** Null for an IP-only punishment. */
    private final UUID target;
    private final String targetName;
    private final String ip;
    private final String staff;
    private final UUID staffUuid;
    private final String reason;
    private final long created;
    /** Epoch millis, or 0 for permanent. */
    private final long expires;
    /**
     * These fields are volatile so that a revoke done by one thread is seen by threads that check
     * inForce.
     */
    private volatile boolean active;
    private volatile String removedBy;
    private volatile long removedAt;

    public Punishment(int id, PunishmentType type, UUID target, String targetName, String ip,
                      String staff, UUID staffUuid, String reason, long created, long expires,
                      boolean active, String removedBy, long removedAt) {
        this.id = id;
        this.type = type;
        this.target = target;
        this.targetName = targetName;
        this.ip = ip;
        this.staff = staff;
        this.staffUuid = staffUuid;
        this.reason = reason;
        this.created = created;
        this.expires = expires;
        this.active = active;
        this.removedBy = removedBy;
        this.removedAt = removedAt;
    }

    public int id() { return id; }
    public PunishmentType type() { return type; }
    public UUID target() { return target; }
    /**
     * Without a stored name, the address is shown, and "?" when there is no address either.
     */
    public String targetName() { return targetName == null ? (ip == null ? "?" : ip) : targetName; }
    public String ip() { return ip; }
    public String staff() { return staff; }
    public UUID staffUuid() { return staffUuid; }
    public String reason() { return reason; }
    public long created() { return created; }
    public long expires() { return expires; }
    public boolean active() { return active; }
    public String removedBy() { return removedBy; }
    public long removedAt() { return removedAt; }

    /**
     * An expiry of zero or below means the punishment never ends.
     */
    public boolean permanent() { return expires <= 0; }

    public boolean expired(long now) {
        // A permanent punishment never expires; a timed one expires at its expiry time exactly,
        // not one millisecond later.
        return expires > 0 && now >= expires;
    }

    /** True when this punishment currently does something to its target. */
    public boolean inForce() {
        // A kick is never in force; other types stop being in force once revoked or once their
        // time passes.
        return type.lasting() && active && !expired(System.currentTimeMillis());
    }

    /** Millis remaining, -1 for permanent, otherwise never negative. */
    public long remainingMillis() {
        if (permanent()) {
            return -1;
        }
        // For example, 5000 ms before expiry this returns 5000, and it returns 0 once the expiry
        // time has passed.
        return Math.max(0, expires - System.currentTimeMillis());
    }

    /** Config key for this punishment: ban, tempban, ipban, kick, ... */
    public String key() {
        return switch (type) {
            // Bans, IP bans and mutes split into a permanent and a temp key; warn and kick always
            // use one key.
            case BAN -> permanent() ? "ban" : "tempban";
            case IPBAN -> permanent() ? "ipban" : "tempipban";
            case MUTE -> permanent() ? "mute" : "tempmute";
            case WARN -> "warn";
            case KICK -> "kick";
        };
    }

    /**
     * This is package-private, and the storage calls it before it drops the punishment from its
     * caches.
     */
    void revoke(String by, long at) {
        this.active = false;
        this.removedBy = by;
        this.removedAt = at;
    }
}
