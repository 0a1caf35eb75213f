// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.scoreboard.numbers;

/** How the numbers next to scoreboard entries are shown. */
public interface NumberFormat {

    /** Shows no number at all. */
    static NumberFormat blank() {
        return BlankFormat.INSTANCE;
    }
}

/** The single blank format. */
enum BlankFormat implements NumberFormat {
    INSTANCE
}
