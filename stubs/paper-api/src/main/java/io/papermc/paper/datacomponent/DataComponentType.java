// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** A kind of item data; {@link Valued} ones carry a value, the others are flags. */
public interface DataComponentType extends Keyed {

    interface Valued<T> extends DataComponentType {
    }

    interface NonValued extends DataComponentType {
    }
}
