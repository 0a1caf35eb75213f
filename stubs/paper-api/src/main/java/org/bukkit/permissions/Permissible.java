// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible extends ServerOperator {

    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
