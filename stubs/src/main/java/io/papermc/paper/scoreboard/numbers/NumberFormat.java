// Stand-in for Paper's io.papermc.paper.scoreboard.numbers.NumberFormat: only the members NorsaRia calls.
package io.papermc.paper.scoreboard.numbers;

/** How the numbers of an objective are shown. */
public interface NumberFormat {

    /** No number at all. */
    static NumberFormat blank() {
        return Blank.INSTANCE;
    }

    /** The blank format. */
    enum Blank implements NumberFormat {
        INSTANCE
    }
}
