/*
 * Holds one NPC's state: its id, where it stands, how it looks, its behaviour flags and two
 * ordered action lists for left and right click. NpcCommand changes this object directly and then
 * calls the service's save. NpcModule reads the action lists and the permission when a player
 * clicks the NPC.
 */
package net.lorletix.essentials.module.npc;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/**
 * A persistent non-player character: where it stands, how it looks, and the
 * actions it runs on left and right click.
 */
public final class Npc {

  private final String id;
  /**
   * The getters return these lists themselves, so callers add and clear actions in place, and the
   * changes persist only when the owner saves.
   */
  private final List<String> leftClick = new ArrayList<>();
  private final List<String> rightClick = new ArrayList<>();
  private Location location;
  private String displayName;
  private String skin;
  private boolean lookAtPlayers = true;
  private boolean immovable = true;
  private String permission;
  /**
   * Stored as an upper-case pose name; NpcCommand checks it against the mannequin's valid poses
   * before setting it.
   */
  private String pose = "STANDING";
  private List<String> description = new ArrayList<>();

  public Npc(String id, Location location, String displayName) {
    this.id = id;
    this.location = location;
    this.displayName = displayName;
  }

  public String id() {
    return id;
  }

  public Location location() {
    return location;
  }

  public void location(Location value) {
    this.location = value;
  }

  public String displayName() {
    // Falls back to the id when no usable name is set, e.g. id "guard" with name "  " shows
    // "guard".
    return displayName == null || displayName.isBlank() ? id : displayName;
  }

  public void displayName(String value) {
    this.displayName = value;
  }

  /**
   * Name of the player whose skin is used, or {@code null}.
   */
  public String skin() {
    return skin;
  }

  public void skin(String value) {
    this.skin = value;
  }

  public List<String> leftClick() {
    return leftClick;
  }

  public List<String> rightClick() {
    return rightClick;
  }

  public boolean lookAtPlayers() {
    return lookAtPlayers;
  }

  public void lookAtPlayers(boolean value) {
    this.lookAtPlayers = value;
  }

  public boolean immovable() {
    return immovable;
  }

  public void immovable(boolean value) {
    this.immovable = value;
  }

  public String permission() {
    return permission;
  }

  public void permission(String value) {
    this.permission = value;
  }

  public String pose() {
    return pose;
  }

  public void pose(String value) {
    this.pose = value;
  }

  public List<String> description() {
    return description;
  }

  public void description(List<String> value) {
    // Copies the given list, so later changes to the caller's list don't reach the NPC; a null
    // argument throws NullPointerException.
    this.description = new ArrayList<>(value);
  }

  /**
   * Whether the NPC does anything at all when interacted with.
   */
  public boolean hasActions() {
    return !leftClick.isEmpty() || !rightClick.isEmpty();
  }
}
