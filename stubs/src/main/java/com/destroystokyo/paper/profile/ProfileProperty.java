// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty: only the members NorsaRia calls.
package com.destroystokyo.paper.profile;

import java.util.Objects;

/** A named property of a profile, e.g. {@code textures} with the skin's base64 value. */
public final class ProfileProperty {

    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && p.name.equals(name) && p.value.equals(value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
