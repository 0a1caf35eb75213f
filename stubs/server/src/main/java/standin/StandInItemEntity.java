// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public class StandInItemEntity extends StandInEntity implements Item {

    private ItemStack stack;

    public StandInItemEntity(Location at, ItemStack stack) {
        super(EntityType.ITEM, at);
        setItemStack(stack);
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack == null ? new ItemStack(Material.STONE) : stack.clone();
    }

    @Override
    public String getName() {
        return customName() != null ? super.getName() : words(stack.getType().name());
    }
}
