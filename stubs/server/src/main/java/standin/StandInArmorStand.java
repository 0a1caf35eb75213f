// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.math.Rotations;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;

/** An armour stand: its pose, parts and equipment locks. */
public class StandInArmorStand extends StandInLiving implements ArmorStand {

    private Rotations head = Rotations.ofDegrees(0, 0, 0);
    private Rotations body = Rotations.ofDegrees(0, 0, 0);
    private Rotations leftArm = Rotations.ofDegrees(-10, 0, -10);
    private Rotations rightArm = Rotations.ofDegrees(-15, 0, 10);
    private Rotations leftLeg = Rotations.ofDegrees(-1, 0, -1);
    private Rotations rightLeg = Rotations.ofDegrees(1, 0, 1);
    private boolean arms, basePlate = true, small, marker, visible = true;
    private final Set<EquipmentSlot> locked = EnumSet.noneOf(EquipmentSlot.class);

    public StandInArmorStand(Location at) {
        super(EntityType.ARMOR_STAND, at);
    }

    @Override
    double width() {
        return marker ? 0 : small ? 0.25 : 0.5;
    }

    @Override
    public double getHeight() {
        return marker ? 0 : small ? 0.9875 : 1.975;
    }

    @Override
    public Rotations getHeadRotations() {
        return head;
    }

    @Override
    public void setHeadRotations(Rotations rotations) {
        head = rotations;
    }

    @Override
    public Rotations getBodyRotations() {
        return body;
    }

    @Override
    public void setBodyRotations(Rotations rotations) {
        body = rotations;
    }

    @Override
    public Rotations getLeftArmRotations() {
        return leftArm;
    }

    @Override
    public void setLeftArmRotations(Rotations rotations) {
        leftArm = rotations;
    }

    @Override
    public Rotations getRightArmRotations() {
        return rightArm;
    }

    @Override
    public void setRightArmRotations(Rotations rotations) {
        rightArm = rotations;
    }

    @Override
    public Rotations getLeftLegRotations() {
        return leftLeg;
    }

    @Override
    public void setLeftLegRotations(Rotations rotations) {
        leftLeg = rotations;
    }

    @Override
    public Rotations getRightLegRotations() {
        return rightLeg;
    }

    @Override
    public void setRightLegRotations(Rotations rotations) {
        rightLeg = rotations;
    }

    @Override
    public boolean hasArms() {
        return arms;
    }

    @Override
    public void setArms(boolean arms) {
        this.arms = arms;
    }

    @Override
    public boolean hasBasePlate() {
        return basePlate;
    }

    @Override
    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    @Override
    public boolean isSmall() {
        return small;
    }

    @Override
    public void setSmall(boolean small) {
        this.small = small;
    }

    @Override
    public boolean isMarker() {
        return marker;
    }

    @Override
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The lock type is ignored, so one set of locked slots serves every LockType. Adding any lock
     * on a slot makes every lock type on that slot report true, and removing any lock clears them
     * all. Paper keeps each slot and lock type pair separately.
     */
    @Override
    public boolean hasEquipmentLock(EquipmentSlot slot, LockType lockType) {
        return locked.contains(slot);
    }

    @Override
    public void addEquipmentLock(EquipmentSlot slot, LockType lockType) {
        locked.add(slot);
    }

    @Override
    public void removeEquipmentLock(EquipmentSlot slot, LockType lockType) {
        locked.remove(slot);
    }
}
