// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty: only the members NorsaRia calls.
package com.destroystokyo.paper.profile;

public class ProfileProperty {
}
