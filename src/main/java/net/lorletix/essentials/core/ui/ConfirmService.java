package net.lorletix.essentials.core.ui;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * One-time yes/no prompts, answered by clicking a chat button.
 *
 * <p>The prompt message carries a confirm and a cancel button; each click runs
 * {@code /sbconfirm <token>} (or the cancel variant), and the token pins the
 * answer to the prompt that created it: a stale click from an older prompt, a
 * click by another player, or a second click after the first is dead air. Expired
 * prompts are purged lazily on every ask and answer.
 */
public final class ConfirmService {

    private record Pending(UUID player, Runnable onConfirm, Runnable onCancel, long expiresAt) {
    }

    private static final String CANCEL_PREFIX = "cancel-";

    private final ShadowCore core;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private Duration timeout = Duration.ofSeconds(30);

    public ConfirmService(ShadowCore core) {
        this.core = core;
    }

    /** How long a prompt's buttons stay live. */
    public void timeout(Duration timeout) {
        if (timeout != null && !timeout.isZero() && !timeout.isNegative()) {
            this.timeout = timeout;
        }
    }

    /**
     * Sends the question with the confirm/cancel buttons and runs
     * {@code onConfirm} on the entity thread if the player clicks yes in time.
     * A new prompt supersedes the player's earlier one.
     */
    public void ask(Player player, String questionKey, Runnable onConfirm, Object... placeholders) {
        ask(player, questionKey, onConfirm, null, placeholders);
    }

    /**
     * As {@link #ask(Player, String, Runnable, Object...)}, plus {@code onCancel}
     * for the no click.
     */
    public void ask(Player player, String questionKey, Runnable onConfirm, Runnable onCancel,
            Object... placeholders) {
        purgeExpired();
        // At most one prompt per player: any earlier token stops working here.
        pending.values().removeIf(p -> p.player().equals(player.getUniqueId()));

        // The token is the counter in base 36 plus up to two base-36 characters of nanoTime noise,
        // since nanoTime % 1296 is below 36². Uniqueness comes from the counter.
        String token = Long.toString(sequence.incrementAndGet(), 36)
                + Long.toString(System.nanoTime() % 1296, 36);
        pending.put(token, new Pending(player.getUniqueId(), onConfirm, onCancel,
                System.currentTimeMillis() + timeout.toMillis()));

        core.messages().send(player, questionKey, placeholders);
        player.sendMessage(buttons(player, token));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.6f);
    }

    private Component buttons(Player viewer, String token) {
        return ChatButtons.pair(core, viewer, "/sbconfirm " + token, "/sbconfirm " + CANCEL_PREFIX + token);
    }

    /** Called by {@code /sbconfirm} with the click's token. */
    public void answer(Player player, String rawToken) {
        purgeExpired();
        boolean cancel = rawToken.startsWith(CANCEL_PREFIX);
        // A cancel click carries the same token with a prefix, so both buttons point at one entry.
        String token = cancel ? rawToken.substring(CANCEL_PREFIX.length()) : rawToken;
        // Removing before checking the owner makes every token single-use. A click by the wrong
        // player also uses it up.
        Pending pending = this.pending.remove(token);
        if (pending == null || !pending.player().equals(player.getUniqueId())) {
            // Covers a replayed token, a token clicked by the wrong player after
            // being replaced, and a token that simply never existed.
            core.messages().send(player, "confirm.expired");
            return;
        }
        if (cancel) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.8f);
            core.messages().send(player, "confirm.cancelled");
            if (pending.onCancel() != null) {
                // Callbacks run on the player's entity thread, not on the thread that handled the
                // command.
                core.scheduler().entity(player, pending.onCancel());
            }
            return;
        }
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);
        core.scheduler().entity(player, pending.onConfirm());
    }

    /** Drops a player's outstanding prompt. */
    public void clear(UUID player) {
        // Unlike answer, this sends the player no message and runs no onCancel.
        pending.values().removeIf(p -> p.player().equals(player));
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        // Expiry compares wall-clock times, so an entry whose expiry time equals now is already
        // dead.
        pending.values().removeIf(p -> p.expiresAt() <= now);
    }

    public int pendingCount() {
        return pending.size();
    }
}
