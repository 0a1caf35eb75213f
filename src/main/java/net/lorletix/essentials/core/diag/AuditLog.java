package net.lorletix.essentials.core.diag;

import java.util.UUID;

import net.lorletix.essentials.core.storage.StorageService;
import net.lorletix.essentials.core.storage.model.Records;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Records privileged actions to the audit table.
 */
public final class AuditLog {
    private final StorageService storage;
    private boolean enabled = true;

    public AuditLog(StorageService storage) {
        this.storage = storage;
    }

    public void enabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Records one action. Does nothing while disabled or while storage is not ready.
     *
     * @param actor  who did it; {@code null} is recorded as {@code CONSOLE}
     * @param action short action key, e.g. {@code ban}
     * @param target affected player or subject
     * @param detail free text
     */
    public void record(CommandSender actor, String action, String target, String detail) {
        // Storage that is missing or not ready drops the entry silently; nothing is queued for
        // later.
        if (!enabled || storage == null || !storage.isReady()) {
            return;
        }
        // Only players carry an id; console and other senders are stored with a null actor id and
        // only a name.
        UUID actorId = actor instanceof Player player ? player.getUniqueId() : null;
        String actorName = actor == null ? "CONSOLE" : actor.getName();
        storage.audit().record(new Records.AuditEntry(
                actorId, actorName, trim(action, 64),
                trim(target, 64), trim(detail, 512),
                System.currentTimeMillis()));
    }

    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        // Cuts to the column limits used above: 64 for action and target, 512 for detail. Longer
        // text keeps its first max characters.
        return value.length() <= max ? value : value.substring(0, max);
    }
}
