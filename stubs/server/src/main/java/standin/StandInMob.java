// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.entity.Shearable;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Tameable;

/** A mob: a living entity with a target. Wolves can be tamed, sheep sheared. */
public class StandInMob extends StandInLiving implements Mob {

    private LivingEntity target;

    public StandInMob(EntityType type, Location at) {
        super(type, at);
    }

    static StandInMob of(EntityType type, Location at) {
        return switch (type) {
            case WOLF -> new Tame(type, at);
            case SHEEP -> new Sheep(type, at);
            default -> new StandInMob(type, at);
        };
    }

    @Override
    public LivingEntity getTarget() {
        return target;
    }

    @Override
    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public static final class Tame extends StandInMob implements Tameable {

        private boolean tamed;

        Tame(EntityType type, Location at) {
            super(type, at);
        }

        @Override
        public boolean isTamed() {
            return tamed;
        }

        public void setTamed(boolean tamed) {
            this.tamed = tamed;
        }
    }

    public static final class Sheep extends StandInMob implements Shearable {

        private boolean sheared;

        Sheep(EntityType type, Location at) {
            super(type, at);
        }

        /**
         * Only the sheared flag counts here; on a Paper server a dead sheep or a baby sheep is not
         * ready to be sheared either.
         */
        @Override
        public boolean readyToBeSheared() {
            return !sheared;
        }

        public void setSheared(boolean sheared) {
            this.sheared = sheared;
        }
    }
}
