package net.lorletix.essentials.core.util;

import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Resolves a player <em>name</em> (possibly offline) to a <em>UUID</em> for commands like
 * {@code /sethome <player> <home>}, trying in order:
 *
 * <ol>
 *   <li>Online player with that exact name — authoritative.</li>
 *   <li>Known to the profile cache.</li>
 *   <li>An asynchronous lookup through the profile service.</li>
 * </ol>
 *
 * The asynchronous result is delivered on the global thread.
 */
public final class PlayerLookup {

    private PlayerLookup() {
    }

    /** Delivers the UUID on the global region (main) thread, or {@code null} if not found. */
    public static void resolve(ShadowCore core, String name, Consumer<UUID> callback) {
        if (name == null || name.isBlank()) {
            callback.accept(null);
            return;
        }

        // An online exact-name match wins immediately and the callback runs on the calling thread.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            callback.accept(online.getUniqueId());
            return;
        }

        // Without a profile service, offline names can never resolve and the callback gets null.
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            callback.accept(null);
            return;
        }

        // Cache hits are also delivered synchronously; only the asynchronous path defers to the
        // global thread.
        UUID cached = profiles.cachedUuid(name);
        if (cached != null) {
            callback.accept(cached);
            return;
        }

        // The future completes off the main thread, so the callback is rescheduled onto the global
        // scheduler before use.
        profiles.findUuid(name).thenAccept(uuid ->
            core.scheduler().global(() -> callback.accept(uuid))
        ).exceptionally(ex -> {
            // A failed lookup is reported as not found instead of leaving the callback uncalled.
            core.scheduler().global(() -> callback.accept(null));
            return null;
        });
    }

    /** Convenience: resolve and, if missing, send the standard "unknown player" message. */
    public static void resolveOrTell(ShadowCore core, CommandSender sender, String name, Consumer<UUID> callback) {
        resolve(core, name, uuid -> {
            if (uuid == null) {
                // Sent from the callback, so for asynchronous lookups the message arrives on the
                // global thread.
                core.messages().send(sender, "command.unknown-player", "name", name);
                return;
            }
            callback.accept(uuid);
        });
    }
}
