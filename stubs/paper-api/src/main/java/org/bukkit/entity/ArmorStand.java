// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.entity;

import io.papermc.paper.math.Rotations;

import org.bukkit.inventory.EquipmentSlot;

public interface ArmorStand extends LivingEntity {

    Rotations getHeadRotations();

    void setHeadRotations(Rotations rotations);

    Rotations getBodyRotations();

    void setBodyRotations(Rotations rotations);

    Rotations getLeftArmRotations();

    void setLeftArmRotations(Rotations rotations);

    Rotations getRightArmRotations();

    void setRightArmRotations(Rotations rotations);

    Rotations getLeftLegRotations();

    void setLeftLegRotations(Rotations rotations);

    Rotations getRightLegRotations();

    void setRightLegRotations(Rotations rotations);

    boolean hasArms();

    void setArms(boolean arms);

    boolean hasBasePlate();

    void setBasePlate(boolean basePlate);

    boolean isSmall();

    void setSmall(boolean small);

    boolean isMarker();

    void setMarker(boolean marker);

    boolean isVisible();

    void setVisible(boolean visible);

    boolean hasEquipmentLock(EquipmentSlot slot, LockType lockType);

    void addEquipmentLock(EquipmentSlot slot, LockType lockType);

    void removeEquipmentLock(EquipmentSlot slot, LockType lockType);

    /**
     * Only ADDING_OR_CHANGING exists here, while Bukkit's LockType also has REMOVING_OR_CHANGING
     * and ADDING.
     */
    enum LockType {
        ADDING_OR_CHANGING
    }
}
