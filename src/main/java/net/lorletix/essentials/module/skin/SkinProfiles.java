package net.lorletix.essentials.module.skin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.lorletix.essentials.api.skin.SkinService;

import org.bukkit.Bukkit;

/** Builds Paper profiles carrying a skin. */
public final class SkinProfiles {

    /**
     * Only static helpers; not instantiated.
     */
    private SkinProfiles() {
    }

    /** A profile wearing the textures, with a UUID derived from them (stable per skin). */
    public static PlayerProfile profile(SkinService.Textures textures) {
        // The same textures always give the same UUID.
        UUID id = UUID.nameUUIDFromBytes(textures.value().getBytes(StandardCharsets.UTF_8));
        // A null name; the profile is identified only by the texture-derived UUID.
        PlayerProfile profile = Bukkit.createProfile(id, null);
        // The signature is passed as given; the property name "textures" is what clients read
        // skins from.
        profile.setProperty(new ProfileProperty("textures", textures.value(), textures.signature()));
        return profile;
    }

    /** The profile in the form item components expect. */
    public static ResolvableProfile resolvable(SkinService.Textures textures) {
        return ResolvableProfile.resolvableProfile(profile(textures));
    }

    /** True when the text parses as a skin source. */
    public static boolean isSource(String raw) {
        return SkinSource.parse(raw) != null;
    }
}
