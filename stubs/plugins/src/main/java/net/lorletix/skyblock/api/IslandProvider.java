// Stand-in for ShadowSkyBlock: the part of its island API the tab list reads.
package net.lorletix.skyblock.api;

public interface IslandProvider {

    String worldName();
}
