// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.permissions;

/** One permission a Permissible holds, with its value and where it came from. */
public class PermissionAttachmentInfo {

    private final Permissible permissible;
    private final String permission;
    private final PermissionAttachment attachment;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible permissible, String permission, PermissionAttachment attachment, boolean value) {
        if (permissible == null) throw new IllegalArgumentException("Permissible may not be null");
        if (permission == null) throw new IllegalArgumentException("Permission may not be null");
        this.permissible = permissible;
        this.permission = permission;
        this.attachment = attachment;
        this.value = value;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public String getPermission() {
        return permission;
    }

    /** Null for a permission the server grants by default. */
    public PermissionAttachment getAttachment() {
        return attachment;
    }

    public boolean getValue() {
        return value;
    }
}
