// Stand-in for Paper's org.bukkit.entity.Ageable: only the members NorsaRia calls.
package org.bukkit.entity;

/** A mob with an age: baby or adult. */
public interface Ageable extends Mob {

    int getAge();

    void setAge(int age);

    boolean isAdult();

    void setAdult();

    void setBaby();
}
