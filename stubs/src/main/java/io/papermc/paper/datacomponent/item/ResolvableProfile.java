// Stand-in for Paper's io.papermc.paper.datacomponent.item.ResolvableProfile: only the members NorsaRia calls.
package io.papermc.paper.datacomponent.item;

public interface ResolvableProfile {
}
