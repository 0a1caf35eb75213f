/*
 * Checks that cooldowns are kept apart by bucket name and by player id, that a zero duration sets
 * no cooldown, that a short one runs out, and that clearAll drops every bucket of one player.
 */
package net.lorletix.essentials.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CooldownsTest {

    @Test
    void keepsBucketsApartAndIgnoresEmptyDurations() throws InterruptedException {
        Cooldowns cooldowns = new Cooldowns();
        UUID id = UUID.randomUUID();
        cooldowns.set("warp", id, Duration.ofMinutes(1));
        cooldowns.set("home", id, Duration.ofMillis(20));
        cooldowns.set("kit", id, Duration.ZERO);
        assertTrue(cooldowns.isOnCooldown("warp", id));
        assertFalse(cooldowns.isOnCooldown("kit", id));
        assertFalse(cooldowns.isOnCooldown("warp", UUID.randomUUID()));
        // Sleeps twice the 20 ms cooldown of the home bucket so that it has surely lapsed before
        // the check.
        Thread.sleep(40);
        assertFalse(cooldowns.isOnCooldown("home", id));
        cooldowns.clearAll(id);
        assertFalse(cooldowns.isOnCooldown("warp", id));
    }
}
