// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

import com.destroystokyo.paper.SkinParts;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.MainHand;

public interface Mannequin extends LivingEntity {

    // The empty profile: no id, no name.
    static ResolvableProfile defaultProfile() {
        return new ResolvableProfile.Plain(null, null);
    }

    static Component defaultDescription() {
        return Component.translatable("entity.minecraft.mannequin.label");
    }

    static Set<Pose> validPoses() {
        return Set.of(Pose.STANDING, Pose.SNEAKING, Pose.SWIMMING, Pose.FALL_FLYING, Pose.SLEEPING);
    }

    ResolvableProfile getProfile();

    void setProfile(ResolvableProfile profile);

    SkinParts.Mutable getSkinParts();

    void setSkinParts(SkinParts parts);

    Component getDescription();

    void setDescription(Component description);

    boolean isImmovable();

    void setImmovable(boolean immovable);

    MainHand getMainHand();

    void setMainHand(MainHand hand);
}
