package net.lorletix.essentials.core.ui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.essentials.ShadowCore;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * One-shot text capture for flows that need to read a string no command
 * can carry.
 *
 * <p>The prompt is sent as chat and ends in a clickable "cancel" button; the next
 * chat line from that player is intercepted instead of broadcast: it is
 * cancelled and handed to the callback on the entity thread.
 */
public final class InputService implements Listener {

    private record Request(Consumer<String> onInput, Runnable onCancel, long expiresAt) {
    }

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final ShadowCore core;
    private final Map<UUID, Request> waiting = new ConcurrentHashMap<>();
    private Duration timeout = Duration.ofSeconds(60);

    public InputService(ShadowCore core) {
        this.core = core;
    }

    /** How long a prompt waits before it is treated as abandoned. */
    public void timeout(Duration timeout) {
        if (timeout != null && !timeout.isZero() && !timeout.isNegative()) {
            this.timeout = timeout;
        }
    }

    /**
     * Closes the open inventory and asks the player to type their answer in chat.
     * The prompt carries a clickable cancel button; {@code onCancel} runs on the
     * entity thread when they back out.
     */
    public void request(Player player, String promptKey, Consumer<String> onInput,
            Runnable onCancel, Object... placeholders) {
        // This replaces any earlier request without running its onCancel.
        waiting.put(player.getUniqueId(),
                new Request(onInput, onCancel, System.currentTimeMillis() + timeout.toMillis()));
        // Close on the entity thread.
        core.scheduler().entity(player, player::closeInventory);
        core.messages().send(player, promptKey, placeholders);
        Component cancel = core.messages().render(player, "confirm.button-no")
                .clickEvent(ClickEvent.runCommand("/sbinput cancel"))
                .hoverEvent(HoverEvent.showText(core.messages().render(player, "input.hover-cancel")));
        player.sendMessage(Component.text("  ").append(cancel));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.8f);
    }

    public boolean isWaiting(UUID player) {
        Request request = waiting.get(player);
        if (request == null) {
            return false;
        }
        // An expired entry is removed when it is checked, so isWaiting can change the map.
        if (request.expiresAt() <= System.currentTimeMillis()) {
            waiting.remove(player);
            return false;
        }
        return true;
    }

    /** Backs out of the pending prompt; wired to the chat button's {@code /sbinput}. */
    public void cancel(Player player) {
        Request request = waiting.remove(player.getUniqueId());
        if (request == null) {
            core.messages().send(player, "input.nothing-pending");
            return;
        }
        core.messages().send(player, "confirm.cancelled");
        if (request.onCancel() != null) {
            core.scheduler().entity(player, request.onCancel());
        }
    }

    /**
     * LOWEST makes this handler run before other chat listeners, so they see the event already
     * cancelled. ignoreCancelled skips lines that were cancelled earlier.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Request request = waiting.get(player.getUniqueId());
        if (request == null) {
            return;
        }
        // Swallow the line whatever happens below: the text is the answer,
        // not a public message.
        event.setCancelled(true);
        // The request is removed before the expiry check, so a late line uses up the prompt and
        // does not reach the callback.
        waiting.remove(player.getUniqueId());
        if (request.expiresAt() <= System.currentTimeMillis()) {
            core.messages().send(player, "input.expired");
            return;
        }
        String text = PLAIN.serialize(event.message()).trim();
        // Typing "cancel" in any case, or a lone "!", backs out the same way the button does.
        if (text.equalsIgnoreCase("cancel") || text.equals("!")) {
            core.messages().send(player, "confirm.cancelled");
            if (request.onCancel() != null) {
                core.scheduler().entity(player, request.onCancel());
            }
            return;
        }
        // The event fires on an async thread, so the answer is passed to the entity thread.
        core.scheduler().entity(player, () -> request.onInput().accept(text));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving drops the request without running onCancel.
        waiting.remove(event.getPlayer().getUniqueId());
    }
}
