// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import org.bukkit.inventory.ItemStack;

/** Writes objects, item stacks included, for BukkitObjectInputStream to read back. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    /** An item stack goes out as its byte form. */
    @Override
    protected Object replaceObject(Object obj) throws IOException {
        // Bukkit's wraps every ConfigurationSerializable; this, only item stacks.
        return obj instanceof ItemStack stack ? new Wrapper(stack.serializeAsBytes()) : obj;
    }

    /** The stream form of an item stack. */
    record Wrapper(byte[] bytes) implements Serializable {
    }
}
