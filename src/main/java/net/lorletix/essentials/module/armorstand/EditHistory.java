/*
 * Per-player bounded undo history of earlier values, each tagged with a stand and a group name.
 * Consecutive edits to the same stand and group within coalesceMillis merge into one entry that
 * keeps the oldest before value. The map is concurrent and each deque is guarded by synchronizing
 * on itself.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class EditHistory<T> {

    public record Entry<T>(UUID stand, String group, T before, long at) {
    }

    private final Map<UUID, Deque<Entry<T>>> byPlayer = new ConcurrentHashMap<>();
    private final int size;
    private final long coalesceMillis;

    public EditHistory(int size, long coalesceMillis) {
        // Negative arguments become 0; a size of 0 turns recording off.
        this.size = Math.max(0, size);
        this.coalesceMillis = Math.max(0, coalesceMillis);
    }

    /**
     * Returns true only when a new entry was added, false when skipped or merged. Example with
     * 1000 ms: edits at 0 and 800 merge into one entry stamped 800; an edit at 1700 is within 900
     * ms of that stamp and merges too, so the window slides.
     */
    public boolean record(UUID player, UUID stand, String group, T before, long now) {
        if (size == 0 || player == null || stand == null) {
            return false;
        }

        Deque<Entry<T>> deque = byPlayer.computeIfAbsent(player, key -> new ArrayDeque<>());
        synchronized (deque) {
            Entry<T> last = deque.peekLast();
            // A null group never merges.
            if (last != null && group != null && last.stand().equals(stand) && group.equals(last.group())
                    && now - last.at() <= coalesceMillis) {
                deque.pollLast();
                deque.addLast(new Entry<>(stand, group, last.before(), now));
                return false;
            }
            deque.addLast(new Entry<>(stand, group, before, now));
            // Once over capacity the oldest entries are dropped.
            while (deque.size() > size) {
                deque.pollFirst();
            }
            return true;
        }
    }

    public Entry<T> pop(UUID player) {
        Deque<Entry<T>> deque = byPlayer.get(player);
        if (deque == null) {
            return null;
        }
        synchronized (deque) {
            return deque.pollLast();
        }
    }

    public Entry<T> peek(UUID player) {
        Deque<Entry<T>> deque = byPlayer.get(player);
        if (deque == null) {
            return null;
        }
        synchronized (deque) {
            return deque.peekLast();
        }
    }

    public int size(UUID player) {
        Deque<Entry<T>> deque = byPlayer.get(player);
        if (deque == null) {
            return 0;
        }
        synchronized (deque) {
            return deque.size();
        }
    }

    public void clear(UUID player) {
        byPlayer.remove(player);
    }

    /**
     * Removes entries for this stand from every player's history.
     */
    public void forget(UUID stand) {
        for (Deque<Entry<T>> deque : byPlayer.values()) {
            synchronized (deque) {
                deque.removeIf(entry -> entry.stand().equals(stand));
            }
        }
    }

    public int capacity() {
        return size;
    }
}
