// Stand-in for the Paper API: only what ShadowEssentials calls.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {

    UUID getId();

    String getName();

    Set<ProfileProperty> getProperties();

    boolean hasProperty(String property);

    void setProperty(ProfileProperty property);

    boolean removeProperty(String property);

    boolean complete(boolean textures);
}
