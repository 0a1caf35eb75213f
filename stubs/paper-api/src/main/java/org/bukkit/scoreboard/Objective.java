// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

/** A named score table on a scoreboard. */
public interface Objective {

    void displayName(Component displayName);

    void setDisplaySlot(DisplaySlot slot);

    DisplaySlot getDisplaySlot();

    Score getScore(String entry);

    void numberFormat(NumberFormat format);
}
