package net.lorletix.essentials.module.armorstand;

/**
 * <p>
 * Which family an editable entity belongs to, as the module's own enum
 * rather than an API type.
 * </p>
 */
public enum StandKind {

    /** The classic armor stand. */
    ARMOR_STAND,
    /** The mannequin. */
    MANNEQUIN
}
