// Stand-in for the suite's island plug-in: the part of its island API the tab list reads.
package net.lorletix.skyblock.api;

public interface IslandProvider {

    String worldName();
}
