// Stand-in for Paper's io.papermc.paper.scoreboard.numbers.NumberFormat: only the members NorsaRia calls.
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
}
