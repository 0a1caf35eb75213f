// Stand-in for the suite's permissions plug-in: where its API is found.
package net.lorletix.permissions.api;

import java.util.Optional;

public final class ShadowPermissionsProvider {

    private static volatile ShadowPermissionsAPI api;

    private ShadowPermissionsProvider() {
    }

    public static Optional<ShadowPermissionsAPI> getIfPresent() {
        return Optional.ofNullable(api);
    }

    public static void set(ShadowPermissionsAPI value) {
        api = value;
    }
}
