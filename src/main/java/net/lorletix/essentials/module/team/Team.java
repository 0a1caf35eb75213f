package net.lorletix.essentials.module.team;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A team: an id, a display name people see, and a set of members with roles.
 */
public final class Team {

    /** Ordered by authority: owner outranks officer outranks member. */
    public enum Role {
        MEMBER, OFFICER, OWNER;

        /** Whether this role has at least the authority of {@code other}. */
        public boolean atLeast(Role other) {
            // Compares by declaration order, so reordering or inserting constants changes every
            // rank check; a role is always at least itself.
            return ordinal() >= other.ordinal();
        }
    }

    private final String id;
    private String displayName;
    private String tag;
    private UUID owner;
    private final long createdAt;
    private final Map<UUID, Role> members = new LinkedHashMap<>();

    /** Whether anyone may join without an invite. */
    private boolean open;

    public Team(String id, String displayName, UUID owner, long createdAt) {
        this.id = id;
        this.displayName = displayName;
        this.owner = owner;
        this.createdAt = createdAt;
        // The owner is a member from the start, so a new team has size 1 and heir() returns null
        // until someone joins.
        this.members.put(owner, Role.OWNER);
    }

    public String id() { return id; }

    /**
     * Falls back to the id when no name or only whitespace is set, so callers always get something
     * to show.
     */
    public String displayName() { return displayName == null || displayName.isBlank() ? id : displayName; }

    public void displayName(String displayName) { this.displayName = displayName; }

    /** Short tag for the team. */
    public String tag() { return tag; }

    public void tag(String tag) { this.tag = tag; }

    public UUID owner() { return owner; }

    public long createdAt() { return createdAt; }

    public boolean open() { return open; }

    public void open(boolean open) { this.open = open; }

    /**
     * Returns the live map, so changes made through it skip the owner bookkeeping in transfer().
     */
    public Map<UUID, Role> members() { return members; }

    public int size() { return members.size(); }

    public boolean has(UUID member) { return members.containsKey(member); }

    public Role roleOf(UUID member) { return members.get(member); }

    public void add(UUID member, Role role) { members.put(member, role); }

    public void remove(UUID member) { members.remove(member); }

    /**
     * Only changes existing members; an unknown id is ignored rather than added.
     */
    public void role(UUID member, Role role) { if (members.containsKey(member)) members.put(member, role); }

    /** Hand ownership to {@code member}; the old owner steps down to officer. */
    public void transfer(UUID member) {
        // Transferring to a non-member does nothing, which keeps the owner always inside the map.
        if (!members.containsKey(member)) return;
        // Demoting first and then promoting is still right when member is already the owner: the
        // second put restores OWNER.
        members.put(owner, Role.OFFICER);
        members.put(member, Role.OWNER);
        owner = member;
    }

    /**
     * The highest-ranked member other than the owner. Among equal roles the one
     * later in join order wins; null if the owner is alone.
     */
    public UUID heir() {
        UUID best = null;
        Role bestRole = null;
        for (Map.Entry<UUID, Role> entry : members.entrySet()) {
            if (entry.getKey().equals(owner)) continue;
            // atLeast also passes on equal roles, so a later entry replaces an earlier one of the
            // same rank; LinkedHashMap keeps join order.
            if (bestRole == null || entry.getValue().atLeast(bestRole)) {
                best = entry.getKey();
                bestRole = entry.getValue();
            }
        }
        return best;
    }
}
