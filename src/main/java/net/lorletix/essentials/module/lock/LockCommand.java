/*
 * Handles every /lock subcommand against the protectable block the player is looking at. target()
 * turns the crosshair into a block plus the lock stored there, and most subcommands check rights
 * through LockRules and the player's bypass state before they save a changed Lock through
 * LockManager. Subcommands that name another player resolve the name first, run the rest on the
 * region of the sender's location, and read the lock again before saving, because it may have
 * changed in the meantime. Transfer, remove, purge and import wait for a confirmation before they
 * act. Tab completion offers the same subcommand words, and it shows bypass and admin only to
 * senders who hold those permissions.
 */
package net.lorletix.essentials.module.lock;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.LockChangeEvent;
import net.lorletix.essentials.api.event.LockCreateEvent;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.util.PlayerLookup;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /lock}: protect and manage the chest, barrel, furnace or door the player looks at. */
final class LockCommand extends ShadowCommand {

    /**
     * Formats a lock's creation time as a calendar date in the server's default time zone for the
     * info output.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Used to open menus and for the removal and purge work that the module owns.
     */
    private final LockModule module;
    /**
     * Source of lock lookup, saving, settings, viewer roles, bypass state and the per-owner index.
     */
    private final LockManager locks;
    /**
     * Runs the LWC and Bolt imports started from /lock admin import.
     */
    private final LockImporter importer;

    LockCommand(ShadowCore core, LockModule module, LockManager locks, LockImporter importer) {
        super(core, "lock");
        this.module = module;
        this.locks = locks;
        this.importer = importer;
        description("Locks the chest, barrel, furnace or door you look at, and chooses who else may open it");
        permission("shadowessentials.command.lock");
    }

    /**
     * The block a subcommand acts on, paired with the lock found when the player looked at it;
     * lock is null when the block is unprotected.
     */
    private record Target(Block block, Lock lock) {
    }

    /**
     * Uses the exact block in the crosshair within the configured command range and fails on
     * nothing or air. When the block is the lock's sign, the target moves to the lock's first
     * protected block, so menus, info and saves refer to the container or door and not the sign.
     * The lock itself is still looked up from the block originally hit, and if no first block is
     * found the sign stays the target.
     */
    private Target target(CommandCtx ctx) {
        Player player = ctx.player();
        Block block = player.getTargetBlockExact(locks.settings().commandRange());
        if (block == null || block.getType().isAir()) {
            throw ctx.fail("lock.look-at-block");
        }
        Lock lock = locks.lockAt(block);
        if (lock != null && lock.isSign(LockManager.pos(block))) {
            Block first = LockModule.firstBlock(block.getWorld(), lock);
            if (first != null) {
                block = first;
            }
        }
        return new Target(block, lock);
    }

    /**
     * Like target(), but fails with lock.not-locked when nothing protects the block, so callers
     * can rely on target.lock() being non-null.
     */
    private Target locked(CommandCtx ctx) {
        Target target = target(ctx);
        if (target.lock() == null) {
            throw ctx.fail("lock.not-locked");
        }
        return target;
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument means bare /lock. Otherwise the word is lowercased with
        // Locale.ROOT, so "INFO" matches "info" whatever the server locale. Unknown words print
        // usage instead of failing.
        String sub = ctx.str(0);
        if (sub == null) {
            lookedAt(ctx);
            return;
        }
        switch (sub.toLowerCase(Locale.ROOT)) {
            case "menu" -> menu(ctx);
            case "info" -> info(ctx);
            case "trust" -> trust(ctx);
            case "untrust" -> untrust(ctx);
            case "public" -> mode(ctx, Lock.Mode.PUBLIC);
            case "private" -> mode(ctx, Lock.Mode.PRIVATE);
            case "deposit" -> mode(ctx, Lock.Mode.DEPOSIT);
            case "flag" -> flag(ctx);
            case "group" -> group(ctx);
            case "transfer" -> transfer(ctx);
            case "remove" -> remove(ctx);
            case "list" -> list(ctx);
            case "limit" -> limit(ctx);
            case "bypass" -> bypass(ctx);
            case "admin" -> admin(ctx);
            default -> ctx.msg("lock.usage", "command", name());
        }
    }

    /** Bare {@code /lock}: protect what is looked at, or open its menu. */
    private void lookedAt(CommandCtx ctx) {
        Player player = ctx.player();
        Target target = target(ctx);
        if (target.lock() == null) {
            if (!player.hasPermission("shadowessentials.lock.create")) {
                ctx.msg("command.no-permission", "perm", "shadowessentials.lock.create");
                return;
            }

            // Creates a lock owned by the sender with no extra members. The Created result carries
            // a message key and placeholders, and they are sent as they are for success and for
            // refusal alike.
            LockManager.Created created = locks.create(player, player.getUniqueId(), target.block(), null,
                    LockCreateEvent.Origin.COMMAND, true, List.of());
            ctx.msg(created.key(), created.placeholders());
            return;
        }
        // Managers, and players in bypass, get the management menu; anyone else only sees the
        // read-only info.
        if (mayManage(player, target)) {
            new LockMenu(core, player, locks, module, target.block()).open();
        } else {
            info(ctx);
        }
    }

    /**
     * True when LockRules allows management at the current time, or when the player is in bypass
     * mode.
     */
    private boolean mayManage(Player player, Target target) {
        return LockRules.canManage(target.lock(), locks.viewer(player, target.lock(), target.block()), LockManager.now())
                || locks.bypassing(player);
    }

    private void menu(CommandCtx ctx) {
        Player player = ctx.player();
        Target target = locked(ctx);
        if (!mayManage(player, target)) {
            throw ctx.fail("lock.not-yours");
        }
        // Reached only after locked() found a lock and the management check passed.
        new LockMenu(core, player, locks, module, target.block()).open();
    }

    private void info(CommandCtx ctx) {
        Target target = locked(ctx);
        Lock lock = target.lock();
        Block block = target.block();

        ctx.msg("lock.info.header", "block", LockManager.blockName(block.getType()), "where", LockManager.where(block));
        ctx.msg("lock.info.owner", "owner", locks.ownerName(lock.owner()));
        ctx.msg("lock.info.mode", "mode", ctx.text("lock.mode." + lock.mode().name().toLowerCase(Locale.ROOT)));

        long now = LockManager.now();
        List<String> managers = new ArrayList<>();
        List<String> users = new ArrayList<>();
        // Expired member entries are skipped. A member with a positive expiry has its remaining
        // time appended: expires set 3600 seconds after now is formatted as a one-hour duration.
        // An expiry of 0 means permanent and adds nothing.
        for (Lock.Member member : lock.members()) {
            if (member.expired(now)) {
                continue;
            }
            String name = locks.ownerName(member.id())
                    + (member.expires() > 0 ? " (" + TimeUtil.format(Duration.ofSeconds(member.expires() - now)) + ")" : "");
            (member.role() == Lock.Role.MANAGER ? managers : users).add(name);
        }
        // The names are joined as plain strings, so the "none" text is flattened to plain text
        // before it goes into the same placeholder.
        String none = core.messages().plain(ctx.text("lock.info.none"));
        ctx.msg("lock.info.managers", "names", managers.isEmpty() ? none : String.join(", ", managers));
        ctx.msg("lock.info.users", "names", users.isEmpty() ? none : String.join(", ", users));
        if (!lock.groups().isEmpty()) {
            ctx.msg("lock.info.groups", "groups", String.join(", ", lock.groups()));
        }
        if (!lock.pending().isEmpty()) {
            ctx.msg("lock.info.pending", "names", String.join(", ", lock.pending()));
        }
        ctx.msg("lock.info.flags", "flags", flags(ctx, lock));
        // created is held in epoch seconds.
        ctx.msg("lock.info.created", "date", DATE.format(Instant.ofEpochSecond(lock.created()).atZone(ZoneId.systemDefault())));

        // Shown only when the owner counts as expired, and it names the configured number of days
        // and the configured expiry action.
        if (locks.ownerExpired(lock)) {
            ctx.msg("lock.info.expired", "days",
                    String.valueOf(locks.settings().expiryDays()),
                    "action", ctx.text("lock.expiry-action." + locks.settings().expiryAction().name().toLowerCase(Locale.ROOT)));
        }

        // The personal "can you open it" line is added only when the sender is a player, and it
        // uses canOpen with the lock's expiry state.
        Player player = ctx.playerOrNull();
        if (player != null) {
            boolean access = LockRules.canOpen(lock, locks.viewer(player, lock, block), now, locks.expiry(lock));
            ctx.msg(access ? "lock.info.you-yes" : "lock.info.you-no");
        }
    }

    /**
     * Lists the enabled flag names in a fixed order, plus "autoclose Ns" when the auto-close delay
     * is above zero. With nothing enabled it returns the localized "none" text.
     */
    Component flags(CommandCtx ctx, Lock lock) {
        List<String> on = new ArrayList<>();
        if (lock.flag(Lock.HOPPER_IN)) {
            on.add("hopper-in");
        }
        if (lock.flag(Lock.HOPPER_OUT)) {
            on.add("hopper-out");
        }
        if (lock.flag(Lock.REDSTONE)) {
            on.add("redstone");
        }
        if (lock.flag(Lock.EXPLOSIONS)) {
            on.add("explosions");
        }
        if (lock.autoClose() > 0) {
            on.add("autoclose " + lock.autoClose() + "s");
        }
        return on.isEmpty() ? ctx.text("lock.info.none") : Component.text(String.join(", ", on));
    }

    /**
     * Options after the player name are scanned in any order: "manager" or "gestore" grants the
     * manager role, and "for" or "per" reads the next argument as a duration. For /lock trust Alex
     * manager for 2h, index 2 sets manager, index 3 reads "2h" from index 4, and i moves on past
     * it. Other words are ignored.
     */
    private void trust(CommandCtx ctx) {
        Player player = ctx.player();
        Target target = locked(ctx);
        String name = ctx.str(1);
        if (name == null) {
            throw ctx.fail("lock.usage", "command", name());
        }

        boolean asManager = false;
        Duration forHowLong = null;
        for (int i = 2; i < ctx.size(); i++) {
            String word = ctx.str(i, "").toLowerCase(Locale.ROOT);
            if (word.equals("manager") || word.equals("gestore")) {
                asManager = true;
            } else if (word.equals("for") || word.equals("per")) {
                forHowLong = ctx.duration(i + 1);
                if (forHowLong == null) {
                    throw ctx.fail("lock.bad-duration", "value", ctx.str(i + 1, ""));
                }
                // Skips the duration argument just consumed so it is not read again as an option.
                i++;
            }
        }

        // Rights are checked before the name lookup. Anyone allowed to manage may add users, but
        // granting the manager role also needs canManageManagers or bypass.
        LockRules.Viewer viewer = locks.viewer(player, target.lock(), target.block());
        boolean bypass = locks.bypassing(player);
        if (!LockRules.canManage(target.lock(), viewer, LockManager.now()) && !bypass) {
            throw ctx.fail("lock.not-yours");
        }
        if (asManager && !LockRules.canManageManagers(target.lock(), viewer) && !bypass) {
            throw ctx.fail("lock.owner-only");
        }

        // Effectively final copies that the lookup callback can capture.
        boolean asManager_ = asManager;
        Duration forHowLong_ = forHowLong;
        resolve(ctx, name, id -> {
            // The callback runs after the name lookup, so the lock is read again; if it no longer
            // exists, nothing happens.
            Lock current = fresh(target);
            if (current == null) {
                return;
            }
            if (id.equals(current.owner())) {
                ctx.msg("lock.already-owner", "player", name);
                return;
            }
            // Only the owner (or bypass) can change another manager's access.
            Lock.Member existing = current.member(id);
            if (existing != null && existing.role() == Lock.Role.MANAGER
                    && !LockRules.canManageManagers(current, viewer) && !bypass) {
                ctx.msg("lock.owner-only");
                return;
            }
            // 0 stores permanent access; otherwise expires is an absolute epoch second, e.g. now
            // 1000 plus 2h gives 8200.
            long expires = forHowLong_ == null || TimeUtil.isPermanent(forHowLong_)
                    ? 0 : LockManager.now() + forHowLong_.toSeconds();
            Lock updated = current.withMember(new Lock.Member(id, asManager_ ? Lock.Role.MANAGER : Lock.Role.USER, expires));
            // Saved with the player as the actor and MEMBERS as the change kind.
            locks.save(target.block().getWorld(), updated, player, LockChangeEvent.Change.MEMBERS);
            ctx.msg("lock.member-added", "player", name,
                    "role", ctx.text(asManager_ ? "lock.role.manager" : "lock.role.user"));
            if (expires > 0) {
                ctx.msg("lock.access-expires", "player", name, "time", TimeUtil.format(forHowLong_));
            }
        });
    }

    private void untrust(CommandCtx ctx) {
        Player player = ctx.player();
        Target target = locked(ctx);
        String name = ctx.str(1);
        if (name == null) {
            throw ctx.fail("lock.usage", "command", name());
        }

        // The management check runs before the name lookup, so a player without rights gets an
        // error without waiting for the lookup.
        LockRules.Viewer viewer = locks.viewer(player, target.lock(), target.block());
        boolean bypass = locks.bypassing(player);
        if (!LockRules.canManage(target.lock(), viewer, LockManager.now()) && !bypass) {
            throw ctx.fail("lock.not-yours");
        }
        resolve(ctx, name, id -> {
            Lock current = fresh(target);
            if (current == null) {
                return;
            }
            Lock.Member member = current.member(id);
            // The name resolved but is not in the current member list of the lock as read again.
            if (member == null) {
                ctx.msg("lock.not-member", "player", name);
                return;
            }
            // Removing a manager needs the same owner-level right as granting the role.
            if (member.role() == Lock.Role.MANAGER && !LockRules.canManageManagers(current, viewer) && !bypass) {
                ctx.msg("lock.owner-only");
                return;
            }
            locks.save(target.block().getWorld(), current.withoutMember(id), player, LockChangeEvent.Change.MEMBERS);
            ctx.msg("lock.member-removed", "player", name);
        });
    }

    /** Resolves a name to a uuid, telling the sender when nobody is found. */
    private void resolve(CommandCtx ctx, String name, Consumer<UUID> then) {
        // The anchor is captured now, before the lookup, so the continuation runs on the region
        // that holds the sender's position when the command ran.
        Player player = ctx.player();
        Block anchor = player.getLocation().getBlock();
        PlayerLookup.resolve(core, name, id -> {
            // An unknown name is reported directly to the player, and then is never called.
            if (id == null) {
                core.messages().send(player, "lock.unknown-player", "name", name);
                return;
            }
            // The found id goes to the continuation through the scheduler's regionNow for the
            // anchor location, so the lock work runs in that block's region context.
            core.scheduler().regionNow(anchor.getLocation(), () -> then.accept(id));
        });
    }

    private Lock fresh(Target target) {
        // Looks the lock up again by id in the store, and falls back to whatever lock now sits at
        // the target block; the result can be null.
        Lock current = locks.store().byId(target.lock().id());
        return current == null ? locks.lockAt(target.block()) : current;
    }

    private void mode(CommandCtx ctx, Lock.Mode mode) {
        Player player = ctx.player();

        // PUBLIC and DEPOSIT both need the public permission, and DEPOSIT also needs deposit mode
        // switched on in the settings. These checks come before the block lookup.
        if (mode != Lock.Mode.PRIVATE && !player.hasPermission("shadowessentials.lock.public")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.lock.public");
        }

        if (mode == Lock.Mode.DEPOSIT && !locks.settings().depositMode()) {
            throw ctx.fail("lock.deposit-off");
        }

        Target target = locked(ctx);
        
        if (!mayManage(player, target)) {
            throw ctx.fail("lock.not-yours");
        }
        
        locks.save(target.block().getWorld(), target.lock().withMode(mode), player, LockChangeEvent.Change.MODE);
        ctx.msg("lock.mode-set", "mode", ctx.text("lock.mode." + mode.name().toLowerCase(Locale.ROOT)));
    }

    private void flag(CommandCtx ctx) {
        Player player = ctx.player();
        Target target = locked(ctx);
        String which = ctx.str(1, "").toLowerCase(Locale.ROOT);
        String value = ctx.str(2, "");

        LockRules.Viewer viewer = locks.viewer(player, target.lock(), target.block());
        boolean bypass = locks.bypassing(player);
        Lock lock = target.lock();

        Lock changed;
        // autoclose needs general management rights, while each other flag goes through
        // canChangeFlag for its own bit.
        if (which.equals("autoclose")) {
            if (!LockRules.canManage(lock, viewer, LockManager.now()) && !bypass) {
                throw ctx.fail("lock.not-yours");
            }
            // A bare number counts as seconds: "10" becomes "10s", 10 seconds. An empty value
            // yields null, which is rejected below.
            Duration wait = value.isEmpty() ? null : TimeUtil.parse(value.matches("\\d+") ? value + "s" : value);

            // Permanent durations and anything above 255 seconds are refused; 0 is accepted, and
            // flags() then treats auto-close as off.
            if (wait == null || TimeUtil.isPermanent(wait) || wait.toSeconds() > 255) {
                throw ctx.fail("lock.bad-duration", "value", value);
            }

            changed = lock.withAutoClose((int) wait.toSeconds());
        } else {
            // Maps a flag name to its Lock bit; an unknown name fails with usage.
            int bit = switch (which) {
                case "hopper-in" -> Lock.HOPPER_IN;
                case "hopper-out" -> Lock.HOPPER_OUT;
                case "redstone" -> Lock.REDSTONE;
                case "explosions" -> Lock.EXPLOSIONS;
                default -> throw ctx.fail("lock.usage", "command", name());
            };

            // The value must read as on or off (see onOff); anything else fails with usage.
            Boolean on = onOff(value);
            if (on == null) {
                throw ctx.fail("lock.usage", "command", name());
            }

            // Explosion protection is the only flag with its own extra permission, checked before
            // the general flag right.
            if (bit == Lock.EXPLOSIONS && !player.hasPermission("shadowessentials.lock.flag.explosions")) {
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.lock.flag.explosions");
            }

            if (!LockRules.canChangeFlag(lock, viewer, LockManager.now(), bit) && !bypass) {
                throw ctx.fail("lock.not-yours");
            }

            changed = lock.withFlag(bit, on);
        }

        locks.save(target.block().getWorld(), changed, player, LockChangeEvent.Change.FLAGS);
        // Echoes the value as typed, e.g. "yes" or "10", not a normalized form.
        ctx.msg("lock.flag-set", "flag", which, "value", value);
    }

    /**
     * Null is treated as empty. Only the listed words are recognized, in any case, and anything
     * else returns null so that callers can show usage.
     */
    static Boolean onOff(String raw) {
        return switch (raw == null ? "" : raw.toLowerCase(Locale.ROOT)) {
            case "on", "true", "si", "yes" -> Boolean.TRUE;
            case "off", "false", "no" -> Boolean.FALSE;
            default -> null;
        };
    }

    /**
     * Checked in order: groups permission, a lock under the crosshair, management rights, a valid
     * group name, then the add or remove action.
     */
    private void group(CommandCtx ctx) {
        Player player = ctx.player();
        if (!player.hasPermission("shadowessentials.lock.groups")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.lock.groups");
        }
        
        Target target = locked(ctx);
        if (!mayManage(player, target)) {
            throw ctx.fail("lock.not-yours");
        }
        
        String action = ctx.str(1, "").toLowerCase(Locale.ROOT);
        // Group names are lowercased before validation and storage, so "Team" and "team" are the
        // same group.
        String group = ctx.str(2, "").toLowerCase(Locale.ROOT);
        
        if (!LockMenu.validGroup(group)) {
            throw ctx.fail("lock.bad-group", "group", group);
        }

        boolean on = switch (action) {
            case "add" -> true;
            case "remove" -> false;
            default -> throw ctx.fail("lock.usage", "command", name());
        };
        
        locks.save(target.block().getWorld(), target.lock().withGroup(group, on), player, LockChangeEvent.Change.GROUPS);
        ctx.msg(on ? "lock.group-added" : "lock.group-removed", "group", group);
    }

    private void transfer(CommandCtx ctx) {
        Player player = ctx.player();
        Target target = locked(ctx);
        String name = ctx.str(1);
        
        if (name == null) {
            throw ctx.fail("lock.usage", "command", name());
        }

        // Ownership transfer needs canTransfer or bypass, which is stricter than general
        // management.
        if (!LockRules.canTransfer(target.lock(), locks.viewer(player, target.lock(), target.block()))
                && !locks.bypassing(player)) {
            throw ctx.fail("lock.owner-only");
        }
        // The name is resolved first, then the sender must confirm. Only the confirmed action
        // reads the lock again and saves it with the new owner.
        resolve(ctx, name, id -> core.confirmations().ask(player, "lock.transfer-confirm", () -> {
            Lock current = fresh(target);

            if (current == null) {
                return;
            }

            locks.save(target.block().getWorld(), current.withOwner(id), player, LockChangeEvent.Change.OWNER);
            core.messages().send(player, "lock.transferred", "player", name);
        }, "player", name));
    }

    private void remove(CommandCtx ctx) {
        Player player = ctx.player();
        Target target = locked(ctx);
        LockRules.Viewer viewer = locks.viewer(player, target.lock(), target.block());
        
        // canRemove is also passed the lock's expiry state, and bypass overrides it. Removal runs
        // through the module after the player confirms.
        if (!LockRules.canRemove(target.lock(), viewer, locks.expiry(target.lock())) && !locks.bypassing(player)) {
            throw ctx.fail("lock.owner-only");
        }

        core.confirmations().ask(player, "lock.remove-confirm", () ->
                module.removeBy(player, target.block(), target.lock()), "block", LockManager.blockName(target.block().getType()));
    }

    /**
     * With no name it lists the sender's own locks; naming someone else needs the inspect
     * permission (see whose).
     */
    private void list(CommandCtx ctx) {
        whose(ctx, 1, (owner, name) -> {
            List<Records.LockIndexRecord> rows = locks.index().of(owner);
            ctx.msg("lock.list.header", "player", name, "count", String.valueOf(rows.size()));
            if (rows.isEmpty()) {
                ctx.msg("lock.list.empty");
            }
            
            int shown = 0;
            for (Records.LockIndexRecord row : rows) {
                // At most 20 entries are printed. On the 21st row a "more" line gives the rest and
                // the loop stops, so 25 rows print 20 entries and "5 more".
                if (++shown > 20) {
                    ctx.msg("lock.list.more", "count", String.valueOf(rows.size() - 20));
                    break;
                }
                // A ":auto" suffix is removed from the stored type before it is shown.
                ctx.msg("lock.list.entry", "type", row.type().replace(":auto", "").toLowerCase(Locale.ROOT),
                        "world", row.world(), "x", String.valueOf(row.x()), "y", String.valueOf(row.y()), "z", String.valueOf(row.z()));
            }
        });
    }

    private void limit(CommandCtx ctx) {
        whose(ctx, 1, (owner, name) -> {
            // Permission-based limits can only be read from an online player; for offline owners
            // the configured default limit is shown.
            Player online = Bukkit.getPlayer(owner);
            int limit = online == null ? locks.settings().defaultLimit() : locks.limitOf(online);
            ctx.msg("lock.limit-info", "player", name,
                    "count", String.valueOf(locks.index().count(owner)),
                    "limit", limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit));
        });
    }

    /** Resolves the optional {@code [player]} argument, defaulting to the sender, and hands over a uuid. */
    private void whose(CommandCtx ctx, int index, BiConsumer<UUID, String> then) {
        // With no name at the index the sender is used as the player. A name needs the inspect
        // permission and is resolved with PlayerLookup, which reports unknown names itself; the
        // typed name is passed on for display.
        String name = ctx.str(index);
        
        if (name == null) {
            Player player = ctx.player();
            then.accept(player.getUniqueId(), player.getName());
            return;
        }

        if (!ctx.sender().hasPermission("shadowessentials.lock.inspect")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.lock.inspect");
        }
        
        PlayerLookup.resolveOrTell(core, ctx.sender(), name, id -> then.accept(id, name));
    }

    private void bypass(CommandCtx ctx) {
        Player player = ctx.player();
        if (!player.hasPermission("shadowessentials.lock.bypass")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.lock.bypass");
        }
        // With an argument, on or off is parsed. Without one, the current state is toggled. The
        // cast keeps the conditional typed as Boolean, so a null from onOff stays null and is not
        // unboxed into a NullPointerException.
        Boolean wanted = ctx.has(1) ? onOff(ctx.str(1)) : (Boolean) !locks.bypassing(player);
        if (wanted == null) {
            throw ctx.fail("lock.usage", "command", name());
        }
        locks.bypass(player, wanted);

        // Each change is written to the audit log as lock-bypass-on or lock-bypass-off.
        core.audit().record(player, "lock-bypass-" + (wanted ? "on" : "off"), player.getName(), null);
        ctx.msg(wanted ? "lock.bypass-on" : "lock.bypass-off");
    }

    /** Administrative subcommands: create, purge and import. */
    private void admin(CommandCtx ctx) {
        CommandSender sender = ctx.sender();
        if (!sender.hasPermission("shadowessentials.lock.admin")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.lock.admin");
        }
        switch (ctx.str(1, "").toLowerCase(Locale.ROOT)) {
            case "create" -> adminCreate(ctx);
            case "purge" -> adminPurge(ctx);
            case "import" -> adminImport(ctx);
            default -> ctx.msg("lock.admin-usage", "command", name());
        }
    }

    private void adminCreate(CommandCtx ctx) {
        int x;
        int y;
        int z;
        try {
            // Coordinates are arguments 2 to 4. A missing one defaults to "", which makes parseInt
            // throw and leads to the usage message.
            x = Integer.parseInt(ctx.str(2, ""));
            y = Integer.parseInt(ctx.str(3, ""));
            z = Integer.parseInt(ctx.str(4, ""));
        } catch (NumberFormatException e) {
            throw ctx.fail("lock.admin-usage", "command", name());
        }
        Player player = ctx.playerOrNull();
        String worldName = ctx.str(5);
        String ownerName = ctx.str(6);

        // A single trailing word that is not a known world is taken as the owner name.
        if (worldName != null && ownerName == null && Bukkit.getWorld(worldName) == null) {
            ownerName = worldName;
            worldName = null;
        }
        // With no world given, the player's world is used, or for a non-player sender the server's
        // first world.
        World world = worldName == null
                ? (player == null ? Bukkit.getWorlds().get(0) : player.getWorld())
                : Bukkit.getWorld(worldName);
        if (world == null) {
            throw ctx.fail("lock.unknown-world", "world", String.valueOf(worldName));
        }
        // Coordinates are used as given; with a single trailing word such as "Steve" that is not a
        // world name, the block is in the default world and Steve is the owner.
        Block block = world.getBlockAt(x, y, z);

        Consumer<UUID> make = owner -> core.scheduler().regionNow(block.getLocation(), () -> {
            // Only lock blocks whose chunk is already loaded.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                core.messages().send(ctx.sender(), "lock.chunk-not-loaded");
                return;
            }
            // Created with no acting player and the Origin COMMAND. The reply is sent to the
            // sender via the messages service.
            LockManager.Created created = locks.create(null, owner, block, null,
                    LockCreateEvent.Origin.COMMAND, false, List.of());
            // Success uses the admin message with owner name and location; failure reuses the
            // refusal key and placeholders from Created.
            core.messages().send(ctx.sender(), created.ok() ? "lock.admin-created" : created.key(),
                    created.ok()
                            ? new Object[] {"owner", locks.ownerName(owner), "where", LockManager.where(block)}
                            : created.placeholders());
        });
        // No owner means the sender owns the lock, which needs a player sender; "#server" makes a
        // server-owned lock, and any other word is looked up as a player name.
        if (ownerName == null) {
            if (player == null) {
                throw ctx.fail("lock.admin-usage", "command", name());
            }
            make.accept(player.getUniqueId());
        } else if (ownerName.equalsIgnoreCase("#server")) {
            make.accept(Lock.SERVER);
        } else {
            PlayerLookup.resolveOrTell(core, ctx.sender(), ownerName, make);
        }
    }

    private void adminPurge(CommandCtx ctx) {
        String name = ctx.str(2);
        if (name == null) {
            throw ctx.fail("lock.admin-usage", "command", name());
        }
        Player player = ctx.player();

        // The confirmation text shows how many locks the index lists at the moment of asking; the
        // result message uses the size of what purgeOwner returned.
        PlayerLookup.resolveOrTell(core, ctx.sender(), name, id ->
                core.confirmations().ask(player, "lock.purge-confirm", () -> {
                    int count = module.purgeOwner(id, player).size();
                    core.messages().send(player, "lock.purged", "player", name, "count", String.valueOf(count));
                }, "player", name, "count", String.valueOf(locks.index().of(id).size())));
    }

    private void adminImport(CommandCtx ctx) {
        Player player = ctx.player();
        String kind = ctx.str(2, "").toLowerCase(Locale.ROOT);
        String path = ctx.str(3);

        switch (kind) {
            // LWC and Bolt imports start only after confirmation. path is the optional third
            // argument and may be null.
            case "lwc", "bolt" -> core.confirmations().ask(player, "lock.import.confirm", () -> {
                core.messages().send(player, "lock.import.started", "plugin", kind);
                importer.run(player, kind, path);
            }, "plugin", kind);
            // Sign import does nothing here and only sends instructions.
            case "signs" -> ctx.msg("lock.import.signs-how");
            default -> ctx.msg("lock.admin-usage", "command", name());
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The first word offers all player subcommands; bypass and admin are added only for
        // senders who hold those permissions. The partial text is not used to narrow the list.
        if (index == 0) {
            List<String> out = new ArrayList<>(List.of("menu", "info", "trust", "untrust", "public", "private",
                    "deposit", "flag", "group", "transfer", "remove", "list", "limit"));
            if (ctx.sender().hasPermission("shadowessentials.lock.bypass")) {
                out.add("bypass");
            }
            if (ctx.sender().hasPermission("shadowessentials.lock.admin")) {
                out.add("admin");
            }
            return out;
        }
        String first = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1) {
            return switch (first) {
                // Subcommands that take a player name get the names of online players.
                case "trust", "untrust", "transfer", "list", "limit" -> online();
                case "flag" -> List.of("hopper-in", "hopper-out", "redstone", "autoclose", "explosions");
                case "group" -> List.of("add", "remove");
                case "bypass" -> List.of("on", "off");
                case "admin" -> List.of("create", "purge", "import");
                default -> List.of();
            };
        }
        if (index == 2) {
            return switch (first) {
                case "trust" -> List.of("manager", "for");
                // Flag values offer on and off, and also 3, 5 and 10, which suit autoclose
                // seconds.
                case "flag" -> List.of("on", "off", "3", "5", "10");
                case "group" -> {
                    List<String> groups = new ArrayList<>(List.of("team", "island", "region"));
                    // Configured permission groups are offered with the "perm:" prefix, after the
                    // built-in team, island and region.
                    for (String perm : locks.settings().permissionGroups()) {
                        groups.add("perm:" + perm);
                    }
                    yield groups;
                }
                case "admin" -> switch (ctx.str(1, "").toLowerCase(Locale.ROOT)) {
                    case "purge" -> online();
                    case "import" -> List.of("lwc", "bolt", "signs");
                    default -> List.of();
                };
                default -> List.of();
            };
        }
        return List.of();
    }

    /**
     * Returns the names of the players online right now, in a new list.
     */
    private static List<String> online() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }
}
