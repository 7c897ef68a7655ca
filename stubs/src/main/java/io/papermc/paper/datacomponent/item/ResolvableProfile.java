// Stand-in for Paper's io.papermc.paper.datacomponent.item.ResolvableProfile: only the members NorsaRia calls.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.profile.ProfileProperty;

/** A profile given by id, name and/or properties, resolved when shown. */
public interface ResolvableProfile {

    static Builder resolvableProfile() {
        return new Builder();
    }

    /** Builds a profile. */
    final class Builder {

        private UUID uuid;
        private String name;
        private final List<ProfileProperty> properties = new ArrayList<>();

        private Builder() {
        }

        public Builder uuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder addProperty(ProfileProperty property) {
            properties.add(property);
            return this;
        }

        public ResolvableProfile build() {
            return new Built(uuid, name, List.copyOf(properties));
        }
    }

    /** A built profile. */
    record Built(UUID uuid, String name, List<ProfileProperty> properties) implements ResolvableProfile {
    }
}
