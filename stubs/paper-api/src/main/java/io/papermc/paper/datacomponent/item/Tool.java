// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.datacomponent.item;

/** Marks an item as a mining tool; ShadowEssentials only asks whether an item has it. */
public interface Tool {
}
