package com.norsaria.modules.bounties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One player's open bounty.
 *
 * <p>The bounty is stored as its raw contributions: each row is one setter's
 * contribution to this target. The contributor list, total and oldest timestamp
 * are derived from those rows.
 */
final class Bounty {

    /** A single setter's contribution. {@code id} is the storage row identity. */
    record Contribution(String id, UUID setter, String setterName, double amount, long created) {}

    /** Aggregated per-setter view of one bounty, for the details menu. */
    record Contributor(UUID uuid, String name, double amount) {}

    /**
     * Contributions are only ever appended through the list returned by contributions(), and the
     * total, contributor list and oldest time are all derived from it.
     */
    private final UUID target;
    private String targetName;
    private final List<Contribution> contributions = new ArrayList<>();

    Bounty(UUID target, String targetName) {
        this.target = target;
        this.targetName = targetName;
    }

    UUID target() {
        return target;
    }

    String targetName() {
        return targetName;
    }

    void targetName(String targetName) {
        this.targetName = targetName;
    }

    List<Contribution> contributions() {
        return contributions;
    }

    double total() {
        double sum = 0;
        for (Contribution contribution : contributions) {
            sum += contribution.amount();
        }
        return sum;
    }

    long oldest() {
        long oldest = Long.MAX_VALUE;
        for (Contribution contribution : contributions) {
            oldest = Math.min(oldest, contribution.created());
        }
        // An empty bounty reports the current time rather than Long.MAX_VALUE, so age calculations
        // on it come out as zero instead of huge.
        return oldest == Long.MAX_VALUE ? System.currentTimeMillis() : oldest;
    }

    boolean isContributor(UUID uuid) {
        for (Contribution contribution : contributions) {
            if (contribution.setter().equals(uuid)) return true;
        }
        return false;
    }

    /** Per-setter totals, highest first — the details menu listing. */
    List<Contributor> contributors() {
        // Insertion order is first contribution per setter; merge sums amounts and keeps the
        // newest row's name. The sort is stable, so equal totals stay in first-contributed order.
        Map<UUID, Contributor> by = new LinkedHashMap<>();
        for (Contribution contribution : contributions) {
            by.merge(contribution.setter(),
                    new Contributor(contribution.setter(), contribution.setterName(), contribution.amount()),
                    (old, latest) -> new Contributor(old.uuid(), latest.name(), old.amount() + latest.amount()));
        }
        List<Contributor> list = new ArrayList<>(by.values());
        list.sort(Comparator.comparingDouble(Contributor::amount).reversed());
        return list;
    }
}
