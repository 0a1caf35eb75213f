// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

/** A player profile as item and mannequin data hold it. */
public interface ResolvableProfile {

    /**
     * Drops the profile's properties, which Paper keeps.
     */
    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        return new Plain(profile.getId(), profile.getName());
    }

    UUID uuid();

    String name();

    /** Two profiles with the same id and name are equal. */
    record Plain(UUID uuid, String name) implements ResolvableProfile {
    }
}
