// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;

/** An invisible box that takes clicks. */
public class StandInInteraction extends StandInEntity implements Interaction {

    private float width = 1, height = 1;

    public StandInInteraction(Location at) {
        super(EntityType.INTERACTION, at);
    }

    @Override
    double width() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public void setInteractionWidth(float width) {
        this.width = width;
    }

    @Override
    public void setInteractionHeight(float height) {
        this.height = height;
    }
}
