// Stand-in for Paper's org.bukkit.block.data.Ageable: only the members NorsaRia calls.
package org.bukkit.block.data;

/** Block data with a growth age (crops). */
public interface Ageable extends BlockData {

    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
