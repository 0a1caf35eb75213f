// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import com.destroystokyo.paper.SkinParts;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;
import org.bukkit.inventory.MainHand;

/** A player-shaped mob: profile (skin), skin parts, description, hand. */
public class StandInMannequin extends StandInLiving implements Mannequin {

    private ResolvableProfile profile = Mannequin.defaultProfile();
    private Parts parts = new Parts();
    private Component description = Mannequin.defaultDescription();
    private boolean immovable;
    private MainHand mainHand = MainHand.RIGHT;

    public StandInMannequin(Location at) {
        super(EntityType.MANNEQUIN, at);
    }

    @Override
    public ResolvableProfile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(ResolvableProfile profile) {
        this.profile = profile;
    }

    @Override
    public SkinParts.Mutable getSkinParts() {
        return parts.copy();
    }

    @Override
    public void setSkinParts(SkinParts parts) {
        Parts copy = new Parts();
        copy.setCapeEnabled(parts.hasCapeEnabled());
        copy.setJacketEnabled(parts.hasJacketEnabled());
        copy.setLeftSleeveEnabled(parts.hasLeftSleeveEnabled());
        copy.setRightSleeveEnabled(parts.hasRightSleeveEnabled());
        copy.setLeftPantsEnabled(parts.hasLeftPantsEnabled());
        copy.setRightPantsEnabled(parts.hasRightPantsEnabled());
        copy.setHatsEnabled(parts.hasHatsEnabled());
        this.parts = copy;
    }

    @Override
    public Component getDescription() {
        return description;
    }

    @Override
    public void setDescription(Component description) {
        this.description = description;
    }

    @Override
    public boolean isImmovable() {
        return immovable;
    }

    @Override
    public void setImmovable(boolean immovable) {
        this.immovable = immovable;
    }

    @Override
    public MainHand getMainHand() {
        return mainHand;
    }

    @Override
    public void setMainHand(MainHand hand) {
        mainHand = hand;
    }

    /** Skin parts as bits: cape, jacket, left/right sleeve, left/right pants, hat; all on at first. */
    static final class Parts implements SkinParts.Mutable {

        private int bits = 0x7F;

        Parts copy() {
            Parts copy = new Parts();
            copy.bits = bits;
            return copy;
        }

        private boolean has(int bit) {
            return (bits & 1 << bit) != 0;
        }

        private void set(int bit, boolean on) {
            bits = on ? bits | 1 << bit : bits & ~(1 << bit);
        }

        @Override
        public boolean hasCapeEnabled() {
            return has(0);
        }

        @Override
        public boolean hasJacketEnabled() {
            return has(1);
        }

        @Override
        public boolean hasLeftSleeveEnabled() {
            return has(2);
        }

        @Override
        public boolean hasRightSleeveEnabled() {
            return has(3);
        }

        @Override
        public boolean hasLeftPantsEnabled() {
            return has(4);
        }

        @Override
        public boolean hasRightPantsEnabled() {
            return has(5);
        }

        @Override
        public boolean hasHatsEnabled() {
            return has(6);
        }

        @Override
        public void setCapeEnabled(boolean enabled) {
            set(0, enabled);
        }

        @Override
        public void setJacketEnabled(boolean enabled) {
            set(1, enabled);
        }

        @Override
        public void setLeftSleeveEnabled(boolean enabled) {
            set(2, enabled);
        }

        @Override
        public void setRightSleeveEnabled(boolean enabled) {
            set(3, enabled);
        }

        @Override
        public void setLeftPantsEnabled(boolean enabled) {
            set(4, enabled);
        }

        @Override
        public void setRightPantsEnabled(boolean enabled) {
            set(5, enabled);
        }

        @Override
        public void setHatsEnabled(boolean enabled) {
            set(6, enabled);
        }
    }
}
