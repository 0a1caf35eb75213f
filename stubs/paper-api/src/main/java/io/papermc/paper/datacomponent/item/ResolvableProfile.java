// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

/** A player profile as item and mannequin data hold it. */
public interface ResolvableProfile {

    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        UUID id = profile.getId();
        String name = profile.getName();
        return new ResolvableProfile() {
            @Override
            public UUID uuid() {
                return id;
            }

            @Override
            public String name() {
                return name;
            }
        };
    }

    UUID uuid();

    String name();
}
