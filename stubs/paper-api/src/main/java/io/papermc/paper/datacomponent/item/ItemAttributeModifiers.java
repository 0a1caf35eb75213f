// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.datacomponent.item;

import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

public interface ItemAttributeModifiers {

    List<Entry> modifiers();

    interface Entry {

        Attribute attribute();

        AttributeModifier modifier();

        default EquipmentSlotGroup getGroup() {
            return modifier().getSlotGroup();
        }
    }
}
