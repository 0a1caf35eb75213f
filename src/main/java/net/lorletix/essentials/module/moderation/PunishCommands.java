/*
 * Defines the moderation commands as nested ShadowCommand subclasses that share a few static
 * helpers. Ban, Mute, Warn and Kick follow one path. They read the name, an optional or required
 * duration and the reason from the arguments, then turn the name into a UUID through resolve. If
 * exempt refuses the target they stop; otherwise resolveReason expands any '#id' template,
 * ModerationService.punish records the punishment and the sender gets a reply. Jail follows the
 * same path without template expansion. Pardon, History and Alts instead wait on futures from the
 * service or storage and reply when those complete, while Freeze flips a toggle through
 * ModerationService for an online player.
 */
package net.lorletix.essentials.module.moderation;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.PlayerLookup;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PunishCommands {

    private PunishCommands() {}

    /**
     * Pattern for permission nodes; Pardon swaps the placeholder for its command name, so a
     * command named unmute needs shadowessentials.command.unmute.
     */
    public static final String PERM_COMMAND = "shadowessentials.command.<command>";

    /**
     * Hands the typed name to PlayerLookup.resolveOrTell with this command's sender; every step
     * that needs the target's UUID is placed in the callback rather than after this call.
     */
    static void resolve(ShadowCore core, CommandCtx ctx, String name, Consumer<UUID> then) {
        PlayerLookup.resolveOrTell(core, ctx.sender(), name, then);
    }

    /**
     * An address is known only for a player who is online and has a socket address; otherwise null
     * is passed on to punish, so a punishment of an offline player carries no IP.
     */
    static String ipOf(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null && online.getAddress() != null) {
            return online.getAddress().getAddress().getHostAddress();
        }
        return null;
    }

    /**
     * Completion source for the player-name argument, built fresh on each call from the players
     * online at that moment.
     */
    static List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Serves both /ban and /tempban; the temporary flag picks the command name, the alias, the
     * permission, the usage key and whether a duration is required.
     */
    public static final class Ban extends ShadowCommand {

        private final ModerationService moderation;
        private final boolean temporary;

        public Ban(ShadowCore core, ModerationService moderation, boolean temporary) {
            super(core, temporary ? "tempban" : "ban");
            this.moderation = moderation;
            this.temporary = temporary;
            if (temporary) {
                aliases("tban");
            }
            description(temporary ? "Ban a player for a while" : "Ban a player");
            permission(temporary ? "shadowessentials.command.tempban" : "shadowessentials.command.ban");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.msg(temporary ? "moderation.tempban-usage" : "moderation.ban-usage");
                return;
            }
            // Arguments are name, then duration, then reason. For example, '/ban Steve 7d
            // griefing' parses 7d at index 1, so the reason starts at index 2; if index 1 does not
            // parse as a duration, the reason starts at index 1.
            int reasonFrom = 1;
            Duration duration;
            if (temporary) {
                duration = ctx.duration(1);
                if (duration == null) {
                    // A temporary ban needs a duration that parses at index 1; ctx.str(1, "") puts
                    // an empty value into the message when that argument is missing.
                    throw ctx.fail("moderation.bad-duration", "value", ctx.str(1, ""));
                }
                reasonFrom = 2;
            } else {
                // A permanent ban still accepts a duration, so a second word that parses as one is
                // taken as the length and not as part of the reason.
                duration = ctx.duration(1);
                if (duration != null) {
                    reasonFrom = 2;
                }
            }
            String rawReason = ctx.rest(reasonFrom);

            resolve(core, ctx, name, target -> {
                // The exemption check needs the resolved UUID, so it runs inside the callback;
                // returning here ends the command after exempt has sent its own message.
                if (exempt(ctx, target)) {
                    return;
                }
                // resolved.duration() is the typed duration when there is one, else the step the
                // template gives for this player's earlier matching offences, else null.
                resolveReason(core, moderation, target, rawReason, duration, resolved -> {
                    moderation.punish("BAN", target, name, ipOf(target), ctx.sender(),
                            resolved.reason(), resolved.duration(), null);
                    // A null reason is shown as '-', and timeLabel is given null when there is no
                    // duration.
                    ctx.msg("moderation.banned", "player", name,
                            "time", ModerationService.timeLabel(resolved.duration()),
                            "reason", resolved.reason() == null ? "-" : resolved.reason());
                });
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return List.of("10m", "1h", "1d", "7d", "30d");
            }
            if (index == (temporary ? 2 : 1)) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    /**
     * Kicks an online player, with no name lookup and no duration.
     */
    public static final class Kick extends ShadowCommand {

        private final ModerationService moderation;

        public Kick(ShadowCore core, ModerationService moderation) {
            super(core, "kick");
            this.moderation = moderation;
            description("Kick a player");
            permission("shadowessentials.command.kick");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayer(0);
            if (exempt(ctx, target.getUniqueId())) {
                return;
            }

            // Only the reason is taken from the template; punish always gets a null duration for a
            // kick, even if the template would give one.
            resolveReason(core, moderation, target.getUniqueId(), ctx.rest(1), null, resolved -> {

                moderation.punish("KICK", target.getUniqueId(), target.getName(),
                        ipOf(target.getUniqueId()), ctx.sender(), resolved.reason(), null, null);
                ctx.msg("moderation.kicked", "player", target.getName(),
                        "reason", resolved.reason() == null ? "-" : resolved.reason());
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    /**
     * Same argument parsing and template handling as Ban, for /mute and /tempmute, recording a
     * MUTE.
     */
    public static final class Mute extends ShadowCommand {

        private final ModerationService moderation;
        private final boolean temporary;

        public Mute(ShadowCore core, ModerationService moderation, boolean temporary) {
            super(core, temporary ? "tempmute" : "mute");
            this.moderation = moderation;
            this.temporary = temporary;
            if (temporary) {
                aliases("tmute");
            }
            description(temporary ? "Mute a player for a while" : "Mute a player");
            permission(temporary ? "shadowessentials.command.tempmute" : "shadowessentials.command.mute");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.msg(temporary ? "moderation.tempmute-usage" : "moderation.mute-usage");
                return;
            }
            int reasonFrom = 1;
            Duration duration;
            // A temporary mute fails without a duration that parses at index 1; a plain mute only
            // takes one if index 1 parses.
            if (temporary) {
                duration = ctx.duration(1);
                if (duration == null) {
                    throw ctx.fail("moderation.bad-duration", "value", ctx.str(1, ""));
                }
                reasonFrom = 2;
            } else {
                duration = ctx.duration(1);
                if (duration != null) {
                    reasonFrom = 2;
                }
            }
            String rawReason = ctx.rest(reasonFrom);

            resolve(core, ctx, name, target -> {
                if (exempt(ctx, target)) {
                    return;
                }
                resolveReason(core, moderation, target, rawReason, duration, resolved -> {

                    // Name is passed as typed, next to the resolved UUID.
                    moderation.punish("MUTE", target, name, ipOf(target), ctx.sender(),
                            resolved.reason(), resolved.duration(), null);
                    ctx.msg("moderation.muted", "player", name,
                            "time", ModerationService.timeLabel(resolved.duration()),
                            "reason", resolved.reason() == null ? "-" : resolved.reason());
                });
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return List.of("10m", "1h", "12h", "7d");
            }
            if (index == (temporary ? 2 : 1)) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    public static final class Warn extends ShadowCommand {

        private final ModerationService moderation;

        public Warn(ShadowCore core, ModerationService moderation) {
            super(core, "warn");
            this.moderation = moderation;
            description("Warn a player");
            permission("shadowessentials.command.warn");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.msg("moderation.warn-usage");
                return;
            }
            // Everything after the name is the reason or a '#id' template; a warning never carries
            // a duration.
            String rawReason = ctx.rest(1);
            resolve(core, ctx, name, target -> {
                if (exempt(ctx, target)) {
                    return;
                }
                resolveReason(core, moderation, target, rawReason, null, resolved -> {
                    moderation.punish("WARN", target, name, ipOf(target), ctx.sender(),
                            resolved.reason(), null, null);
                    ctx.msg("moderation.warned", "player", name,
                            "reason", resolved.reason() == null ? "-" : resolved.reason());
                });
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return templateSuggestions(moderation);
            }
            return List.of();
        }
    }

    public static final class Jail extends ShadowCommand {

        private final ModerationService moderation;

        public Jail(ShadowCore core, ModerationService moderation) {
            super(core, "jail");
            this.moderation = moderation;
            description("Send a player to a jail cell");
            permission("shadowessentials.command.jail");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            String cellName = ctx.str(1);
            // Both a player name and a cell name are required before any lookup is made.
            if (name == null || cellName == null) {
                ctx.msg("moderation.jail-usage");
                return;
            }
            // Cells are matched by lower-cased key, so 'CellA' finds a key 'cella'; the name is
            // still passed on to punish as typed.
            if (!moderation.cells().containsKey(cellName.toLowerCase(Locale.ROOT))) {
                throw ctx.fail("moderation.unknown-cell", "cell", cellName);
            }

            // The duration is optional. If a third argument exists but does not parse, duration is
            // null and the reason starts at index 2, so that word becomes the first word of the
            // reason.
            Duration duration = ctx.has(2) ? ctx.duration(2) : null;
            String reason = ctx.rest(duration == null ? 2 : 3);

            resolve(core, ctx, name, target -> {
                if (exempt(ctx, target)) {
                    return;
                }
                // Jail does not call resolveReason, so a '#id' reason is stored as typed; a blank
                // reason becomes null.
                moderation.punish("JAIL", target, name, ipOf(target), ctx.sender(),
                        reason.isBlank() ? null : reason, duration, cellName);
                ctx.msg("moderation.jailed", "player", name, "cell", cellName,
                        "time", ModerationService.timeLabel(duration));
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return onlineNames();
            }
            if (index == 1) {
                return new ArrayList<>(moderation.cells().keySet());
            }
            if (index == 2) {
                return List.of("10m", "1h", "1d", "perm");
            }
            return List.of();
        }
    }

    /**
     * One class for each lift command; type selects the kind of punishment that is pardoned, and
     * the name becomes the command label, its permission node and the 'pardon' alias for unban.
     */
    public static final class Pardon extends ShadowCommand {

        private final ModerationService moderation;
        private final String type;

        public Pardon(ShadowCore core, ModerationService moderation, String type, String name) {
            super(core, name);
            this.moderation = moderation;
            this.type = type;
            if (name.equals("unban")) {
                aliases("pardon");
            }
            description("Lift a " + type.toLowerCase(Locale.ROOT));
            permission(PERM_COMMAND.replace("<command>", name));
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // This local name shadows name(), which still returns the command label used in the
            // usage message.
            String name = ctx.str(0);
            if (name == null) {
                ctx.msg("moderation.pardon-usage", "command", name());
                return;
            }
            String reason = ctx.rest(1);
            // The future from pardon yields how many records were lifted; a count of zero selects
            // the nothing-to-pardon message, and the count is passed to both messages.
            resolve(core, ctx, name, target ->
                    moderation.pardon(target, type, ctx.sender(), reason.isBlank() ? null : reason)
                            .thenAccept(count -> {
                                core.messages().send(ctx.sender(),
                                        count > 0 ? "moderation.pardoned" : "moderation.nothing-to-pardon",
                                        "player", name,
                                        "type", ModerationService.typeLabel(type),
                                        "count", String.valueOf(count));
                                // Lifting a jail also moves the player out, but only if they are
                                // online; the teleport to releaseSpawn runs on the entity
                                // scheduler for that player. An offline player is not moved here.
                                if (count > 0 && type.equals("JAIL")) {
                                    Player online = Bukkit.getPlayer(target);
                                    if (online != null) {
                                        core.scheduler().entity(online, () -> {
                                            online.teleportAsync(moderation.releaseSpawn(online));
                                            core.messages().send(online, "moderation.jail-released");
                                        });
                                    }
                                }
                            }));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    public static final class Freeze extends ShadowCommand {

        private final ModerationService moderation;

        public Freeze(ShadowCore core, ModerationService moderation) {
            super(core, "freeze");
            this.moderation = moderation;
            description("Stop a player from moving during a check");
            permission("shadowessentials.command.freeze");
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayer(0);
            // toggleFreeze returns the new state: true means the player is now frozen, and both
            // the target and the sender are told which way it went.
            boolean frozen = moderation.toggleFreeze(target.getUniqueId());
            core.messages().send(target, frozen ? "moderation.you-are-frozen" : "moderation.you-are-unfrozen");
            ctx.msg(frozen ? "moderation.froze" : "moderation.unfroze", "player", target.getName());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    public static final class History extends ShadowCommand {

        public History(ShadowCore core, ModerationService moderation) {
            super(core, "history");
            aliases("punishments");
            description("Show a player's punishment history");
            permission("shadowessentials.command.history");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.msg("moderation.history-usage");
                return;
            }
            // Fetches up to 25 records for the target, then moves to the global scheduler before
            // any message is sent.
            resolve(core, ctx, name, target ->
                    core.storage().punishments().history(target, 25).thenAccept(records ->
                            core.scheduler().global(() -> {
                                if (records.isEmpty()) {
                                    core.messages().send(ctx.sender(), "moderation.history-empty", "player", name);
                                    return;
                                }
                                core.messages().send(ctx.sender(), "moderation.history-header",
                                        "player", name, "count", String.valueOf(records.size()));
                                long now = System.currentTimeMillis();
                                for (Records.PunishmentRecord record : records) {
                                    // Revocation comes first: a revoked record reads 'revoked'
                                    // even if it would still be active, and only otherwise does
                                    // active(now) choose between active and expired.
                                    String state = record.revokedAt() != null ? "revoked"
                                            : record.active(now) ? "active" : "expired";
                                    // The state word is rendered for the viewer from the key
                                    // moderation.state-<state>, so each state has its own message
                                    // key.
                                    core.messages().send(ctx.sender(), "moderation.history-entry",
                                            "type", ModerationService.typeLabel(record.type()),
                                            "date", DATE.format(Instant.ofEpochMilli(record.createdAt())),
                                            "actor", record.actorName() == null ? "-" : record.actorName(),
                                            "reason", record.reason() == null ? "-" : record.reason(),
                                            "state", core.messages().render(ctx.sender(), "moderation.state-" + state));
                                }
                            })));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }

        /**
         * Dates are shown in the server's default zone; for example, a record created at epoch
         * millis 0 shows as 01/01/1970 00:00 on a host set to UTC.
         */
        private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                .withZone(ZoneId.systemDefault());
    }

    public static final class Alts extends ShadowCommand {

        public Alts(ShadowCore core) {
            super(core, "alts");
            description("Show accounts that share an address with a player");
            permission("shadowessentials.command.alts");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.msg("moderation.alts-usage");
                return;
            }

            // Only an exact online name is accepted, because the address is read from the live
            // connection; an offline player fails with alts-need-online.
            Player online = Bukkit.getPlayerExact(name);
            String ip = online != null && online.getAddress() != null
                    ? online.getAddress().getAddress().getHostAddress() : null;
            if (ip == null) {
                throw ctx.fail("moderation.alts-need-online", "player", name);
            }
            // findByIp yields the stored players with that address; the target is left out by a
            // case-insensitive name match and the rest are joined with ', '.
            core.storage().players().findByIp(ip).thenAccept(others ->
                    core.scheduler().global(() -> {
                        List<String> names = new ArrayList<>();
                        for (Records.PlayerRecord other : others) {
                            if (!other.name().equalsIgnoreCase(name)) {
                                names.add(other.name());
                            }
                        }
                        if (names.isEmpty()) {
                            core.messages().send(ctx.sender(), "moderation.alts-none", "player", name);
                            return;
                        }
                        core.messages().send(ctx.sender(), "moderation.alts-found",
                                "player", name, "alts", String.join(", ", names));
                    }));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    /**
     * Result of resolveReason; previousOffences counts the earlier records whose reason matches
     * the template's display text, and is zero when no template was used.
     */
    private record Resolved(String reason, Duration duration, boolean fromTemplate, int previousOffences) {}

    /**
     * With no '#' prefix, or with an unknown id, the callback runs at once on the calling thread,
     * given the raw text (blank becomes null) and the explicit duration. With a known template it
     * runs later, on the global scheduler, after the history lookup.
     */
    private static void resolveReason(ShadowCore core, ModerationService moderation, UUID target,
                                      String rawReason, Duration explicitDuration,
                                      Consumer<Resolved> then) {
        if (rawReason == null || !rawReason.startsWith("#")) {
            then.accept(new Resolved(rawReason == null || rawReason.isBlank() ? null : rawReason,
                    explicitDuration, false, 0));
            return;
        }
        // The id is the text after '#' up to the first space, so '#spam extra' gives 'spam'; when
        // a template matches, the reason becomes its display text and the extra words are not
        // kept.
        String id = rawReason.substring(1).split(" ")[0];
        Optional<ModerationService.Template> template = moderation.template(id);
        if (template.isEmpty()) {
            then.accept(new Resolved(rawReason.isBlank() ? null : rawReason, explicitDuration, false, 0));
            return;
        }
        ModerationService.Template t = template.get();
        // A failed history read counts as no earlier offences, so the punishment still goes ahead.
        core.storage().punishments().history(target, 100).exceptionally(error -> List.of())
                .thenAccept(history -> {
                    int previous = 0;
                    for (Records.PunishmentRecord record : history) {
                        // Earlier offences are matched by reason text, ignoring case, over at most
                        // 100 records; a record with a null reason never matches.
                        if (t.display().equalsIgnoreCase(record.reason())) {
                            previous++;
                        }
                    }
                    // A typed duration overrides the template's steps; otherwise, for example, two
                    // earlier matching records give t.durationFor(2).
                    Duration duration = explicitDuration != null ? explicitDuration : t.durationFor(previous);
                    // previous changes inside the loop, so an effectively final copy is needed to
                    // capture it in the lambda.
                    int rung = previous;
                    core.scheduler().global(() -> then.accept(
                            new Resolved(t.display(), duration, true, rung)));
                });
    }

    /**
     * Suggests each template id with the '#' prefix that resolveReason looks for.
     */
    private static List<String> templateSuggestions(ModerationService moderation) {
        List<String> options = new ArrayList<>();
        for (String id : moderation.templates().keySet()) {
            options.add("#" + id);
        }
        return options;
    }

    /**
     * Only an online target can be exempt, since the permission is checked on the Player; an
     * offline target always returns false. A sender with the override permission gets past the
     * exemption; otherwise the sender is told, and true stops the command.
     */
    private static boolean exempt(CommandCtx ctx, UUID target) {
        Player online = Bukkit.getPlayer(target);
        if (online == null) {
            return false;
        }
        if (!online.hasPermission("shadowessentials.moderation.exempt")) {
            return false;
        }
        if (ctx.sender().hasPermission("shadowessentials.moderation.exempt.override")) {
            return false;
        }
        ctx.msg("moderation.exempt", "player", online.getName());
        return true;
    }
}
