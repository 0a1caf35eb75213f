/*
 * Keeps pending teleport requests for each recipient and turns an answered one into a teleport.
 * send drops expired entries from the recipient's list, checks the per-recipient cap and duplicate
 * senders, then appends a Request. answer picks one request, either by sender name or the newest,
 * removes it, messages both players and moves one player to the other. Each per-recipient
 * ArrayList serves as its own lock, and every read or change of a list happens while synchronized
 * on it. Expiry and the cap come from the config given to the constructor, falling back to 60
 * seconds and 5.
 */
package net.lorletix.essentials.module.teleport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.ui.ChatButtons;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/** TPA request queue and response handling. */
public final class TpaService {

    /** A pending request held against its recipient. */
    public record Request(UUID from, UUID to, boolean here, long expiresAt) {
        /**
         * A request is live up to and including expiresAt; one created at t with a 60 s expiry
         * still counts at exactly t + 60000 ms and expires one millisecond later.
         */
        public boolean expired() { return System.currentTimeMillis() > expiresAt; }
    }

    private final ShadowCore core;
    private final TeleportService teleport;
    /**
     * Keyed by recipient UUID. send creates lists on demand and only clear removes them, so a list
     * emptied by answers or purging stays in the map.
     */
    private final Map<UUID, List<Request>> incoming = new ConcurrentHashMap<>();
    /**
     * Both defaults stay in force when the constructor gets a null config.
     */
    private Duration expiry = Duration.ofSeconds(60);
    private int maxPending = 5;

    public TpaService(ShadowCore core, TeleportService teleport, ConfigFile config) {
        this.core = core;
        this.teleport = teleport;
        if (config != null) {
            this.expiry = config.getDuration("requests.expire", Duration.ofSeconds(60));
            // The 1 and 50 arguments bound the configured cap, with 5 as the fallback.
            this.maxPending = config.getInt("requests.max-pending", 5, 1, 50);
        }
    }

    /** Sends a request. Returns false if it could not be delivered. */
    public boolean send(Player from, Player to, boolean here) {
        // A self-request is rejected before any queue is created for the recipient.
        if (from.equals(to)) {
            core.messages().send(from, "teleport.self-request");
            return false;
        }
        // computeIfAbsent on the concurrent map hands every concurrent sender the same list, so
        // locking on it serializes all access to one recipient's queue.
        List<Request> queue = incoming.computeIfAbsent(to.getUniqueId(), id -> new ArrayList<>());
        synchronized (queue) {
            // Purging first keeps expired requests from counting toward maxPending and from
            // blocking a new request by the same sender.
            purge(queue);
            // With maxPending 5, a recipient holding five live requests turns away the sixth
            // sender with the target-busy message.
            if (queue.size() >= maxPending) {
                core.messages().send(from, "teleport.target-busy", "player", to.getName());
                return false;
            }
            // Only one live request per sender per recipient is allowed, whatever its here flag.
            for (Request request : queue) {
                if (request.from().equals(from.getUniqueId())) {
                    core.messages().send(from, "teleport.already-requested", "player", to.getName());
                    return false;
                }
            }

            // Appending keeps each list in oldest-first order, and answer relies on that order to
            // find the newest at the tail.
            queue.add(new Request(from.getUniqueId(), to.getUniqueId(), here,
                    System.currentTimeMillis() + expiry.toMillis()));
        }

        // Messages go out after the lock is released, so the queue is never held during chat
        // output.
        core.messages().send(from, "teleport.request-sent",
                "player", to.getName(), "time", TimeUtil.format(expiry));
        core.messages().send(to, here ? "teleport.request-here-received" : "teleport.request-received",
                "player", from.getName(), "time", TimeUtil.format(expiry));

        // interactive accept/deny line
        to.sendMessage(ChatButtons.pair(core, to,
                "/tpaccept " + from.getName(), "/tpdeny " + from.getName(),
                "teleport.hover-accept", "teleport.hover-deny"));
        // Plays a note-block pling sound to the recipient only.
        to.playSound(to.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.6f);
        return true;
    }

    /** Answers a request for the given recipient. Passing a null from name answers the newest. */
    public boolean answer(Player target, String fromName, boolean accept) {
        // A missing list means nothing was ever queued for this player, or clear removed the list.
        List<Request> queue = incoming.get(target.getUniqueId());
        if (queue == null) {
            core.messages().send(target, "teleport.no-requests");
            return false;
        }
        Request request = null;
        synchronized (queue) {
            purge(queue);

            if (queue.isEmpty()) {
                core.messages().send(target, "teleport.no-requests");
                return false;
            }
            if (fromName != null) {
                for (Request candidate : queue) {
                    // Matching uses the sender's current name, case-insensitively, and takes the
                    // oldest match. An offline sender cannot be matched by name and is skipped.
                    Player sender = Bukkit.getPlayer(candidate.from());
                    if (sender != null && sender.getName().equalsIgnoreCase(fromName)) {
                        request = candidate;
                        break;
                    }
                }
            } else {
                // send appends to the end of the list, so the last element is the most recent
                // request.
                request = queue.get(queue.size() - 1); // newest by default
            }

            if (request == null) {
                core.messages().send(target, "teleport.no-requests");
                return false;
            }
            // The request is removed before the sender check, so a request whose sender has gone
            // offline is still consumed.
            queue.remove(request);
        }

        Player sender = Bukkit.getPlayer(request.from());
        if (sender == null) {
            core.messages().send(target, "teleport.requester-offline");
            return false;
        }

        // A denial notifies both players and still counts as a successful answer.
        if (!accept) {
            core.messages().send(target, "teleport.request-denied-you", "player", sender.getName());
            core.messages().send(sender, "teleport.request-denied", "player", target.getName());
            return true;
        }

        core.messages().send(target, "teleport.request-accepted-you", "player", sender.getName());
        core.messages().send(sender, "teleport.request-accepted", "player", target.getName());

        // In the here case the teleport is handed to the core scheduler bound to the sender, and
        // the sender's location is read when that task runs. The other case teleports at once to
        // the target's current location.
        if (request.here()) {
            // bring the target to the sender
            core.scheduler().entityNow(sender,
                    () -> teleport.teleport(target, sender.getLocation(), teleport.defaults()));
        } else {
            // send the sender to the target
            teleport.teleport(sender, target.getLocation(), teleport.defaults());
        }
        return true;
    }

    /**
     * Returns the live queue rather than a copy, so callers see later changes and any change they
     * make reaches the service. Callers iterate it while holding its lock.
     */
    public List<Request> pendingFor(UUID player) {
        List<Request> queue = incoming.get(player);
        if (queue == null) return List.of();
        synchronized (queue) {
            // Expired entries are dropped before the list is returned.
            purge(queue);
        }
        return queue;
    }

    /**
     * Removes the player's own incoming queue and every request they sent to anyone else.
     */
    public void clear(UUID player) {
        incoming.remove(player);
        // Each other recipient's list is locked in turn while the player's requests are filtered
        // out of it.
        for (List<Request> queue : incoming.values()) {
            synchronized (queue) {
                queue.removeIf(request -> request.from().equals(player));
            }
        }
    }

    /**
     * Callers must already hold the list's lock. Removing through the iterator lets entries go
     * during iteration without a ConcurrentModificationException.
     */
    private void purge(List<Request> queue) {
        Iterator<Request> iterator = queue.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().expired()) iterator.remove();
        }
    }
}
