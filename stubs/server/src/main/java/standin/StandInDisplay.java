// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

/** A display entity: its transformation, view range and billboard; Text and Item are the kinds. */
public abstract class StandInDisplay extends StandInEntity implements Display {

    /**
     * Starts null, so getTransformation gives null until a transformation is set, while on Paper a
     * new display reports an identity transformation.
     */
    private Transformation transformation;
    private float viewRange = 1;
    private Billboard billboard = Billboard.FIXED;

    StandInDisplay(EntityType type, Location at) {
        super(type, at);
    }

    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setViewRange(float range) {
        viewRange = range;
    }

    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public static final class Text extends StandInDisplay implements TextDisplay {

        private Component text = Component.empty();
        private boolean shadowed, seeThrough, defaultBackground;
        private Color background;
        private int lineWidth = 200;
        private TextAlignment alignment = TextAlignment.CENTER;

        Text(Location at) {
            super(EntityType.TEXT_DISPLAY, at);
        }

        public Component text() {
            return text;
        }

        @Override
        public void text(Component text) {
            this.text = text == null ? Component.empty() : text;
        }

        @Override
        public void setShadowed(boolean shadow) {
            shadowed = shadow;
        }

        public boolean isShadowed() {
            return shadowed;
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
            this.seeThrough = seeThrough;
        }

        public boolean isSeeThrough() {
            return seeThrough;
        }

        @Override
        public void setDefaultBackground(boolean defaultBackground) {
            this.defaultBackground = defaultBackground;
        }

        public boolean isDefaultBackground() {
            return defaultBackground;
        }

        @Override
        public void setBackgroundColor(Color color) {
            background = color;
        }

        public Color getBackgroundColor() {
            return background;
        }

        @Override
        public void setLineWidth(int width) {
            lineWidth = width;
        }

        public int getLineWidth() {
            return lineWidth;
        }

        @Override
        public void setAlignment(TextAlignment alignment) {
            this.alignment = alignment;
        }

        public TextAlignment getAlignment() {
            return alignment;
        }
    }

    public static final class Item extends StandInDisplay implements ItemDisplay {

        private ItemStack item;

        Item(Location at) {
            super(EntityType.ITEM_DISPLAY, at);
        }

        public ItemStack getItemStack() {
            return item == null ? ItemStack.empty() : item.clone();
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? null : item.clone();
        }
    }
}
