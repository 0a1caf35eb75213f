/*
 * Imports locks from a Bolt or LWC database, where any type other than "bolt" is read as LWC, and
 * from the text of legacy [Private] signs. run reads every row on the async scheduler and turns it
 * into a draft with ImportRows. queue then resolves the world, owner and members. A lock whose
 * chunk is loaded is built by apply on that chunk's region thread; otherwise it goes to LockIndex
 * to wait for the chunk. importSign works on one sign at a time, either making a new lock or
 * extending an existing one. Each run writes a text report and sends its messages through the
 * global scheduler.
 */
package net.lorletix.essentials.module.lock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.LockCreateEvent;
import net.lorletix.essentials.core.storage.sql.SqlBackend;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;

/** Imports locks from another plugin's database (Bolt, LWC) and signs from old [Private] plugins. */
final class LockImporter {

    private final ShadowCore core;
    private final LockManager locks;

    LockImporter(ShadowCore core, LockManager locks) {
        this.core = core;
        this.locks = locks;
    }

    /**
     * Returns at once, because the work runs on the async scheduler. made counts locks built now
     * as well as locks queued for later. skipped counts rows rejected by ImportRows and drafts
     * rejected by queue, and each of these adds a SKIPPED line to the report.
     */
    void run(CommandSender sender, String type, String arg) {
        core.scheduler().async(() -> {
            long start = System.currentTimeMillis();
            List<String> report = new ArrayList<>();
            int made = 0;
            int skipped = 0;
            // open returns null only when the SQLite driver class is absent. try-with-resources
            // accepts a null resource and simply skips closing it, so the null check runs inside
            // the block.
            try (Connection connection = open(type, arg)) {
                if (connection == null) {
                    tell(sender, "lock.import.no-driver");
                    return;
                }
                // Bolt rows are read from the table "blocks". LWC rows come from the table name
                // set in the lock settings.
                String table = type.equals("bolt") ? "blocks" : locks.settings().lwcTable();
                try (Statement statement = connection.createStatement();
                     ResultSet rows = statement.executeQuery("SELECT * FROM " + table)) {
                    ResultSetMetaData meta = rows.getMetaData();
                    while (rows.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            // Column labels are lowercased with Locale.ROOT so ImportRows can look
                            // up keys whatever case the source database uses.
                            row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rows.getObject(i));
                        }
                        ImportRows.Result result = type.equals("bolt") ? ImportRows.bolt(row) : ImportRows.lwc(row);
                        if (result instanceof ImportRows.Skip skip) {
                            skipped++;
                            report.add("SKIPPED " + skip.skipped().row() + ": " + skip.skipped().reason());
                            continue;
                        }
                        // Any result that is not a Skip is cast straight to Ok to get its draft.
                        ImportRows.Draft draft = ((ImportRows.Ok) result).draft();
                        String skip = queue(draft);
                        if (skip != null) {
                            skipped++;
                            report.add("SKIPPED " + draft.world() + " " + draft.x() + " " + draft.y() + " " + draft.z()
                                + ": " + skip);
                            continue;
                        }
                        made++;
                        // A draft with a non-empty note is still counted as made, and its note
                        // goes into the report as a NOTE line.
                        if (!draft.note().isEmpty()) {
                            report.add("NOTE " + draft.world() + " " + draft.x() + " " + draft.y() + " "
                                + draft.z() + ": " + draft.note());
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the import with the failed message and writes no report. This
                // includes a missing file and asking for "mysql" while the backend is not SQL.
                // String.valueOf turns a null exception message into the text "null".
                tell(sender, "lock.import.failed", "error", String.valueOf(e.getMessage()));
                return;
            }
            String file = writeReport(type, made, skipped, report);
            tell(sender, "lock.import.done",
                "made", String.valueOf(made),
                "skipped", String.valueOf(skipped),
                "file", file,
                "ms", String.valueOf(System.currentTimeMillis() - start));
        });
    }

    /**
     * The argument "mysql", in any case, reuses this plugin's own SQL backend connection. Any
     * other non-blank argument is a file path. A blank or null argument falls back to Bolt/bolt.db
     * or LWC/lwc.db in the folder above this plugin's data folder.
     */
    private Connection open(String type, String arg) throws Exception {
        if ("mysql".equalsIgnoreCase(arg)) {
            if (core.storage().backend() instanceof SqlBackend sql) return sql.openConnection();
            throw new IllegalStateException("ShadowEssentials is not on MySQL: give the path of the .db file");
        }
        File file = arg != null && !arg.isBlank()
            ? new File(arg)
            : new File(core.plugin().getDataFolder().getParentFile(),
                type.equals("bolt") ? "Bolt/bolt.db" : "LWC/lwc.db");
        if (!file.isFile()) throw new IllegalStateException("file not found: " + file.getPath());
        try {
            // Loading the class by name registers the SQLite driver with DriverManager. If the
            // class is missing, open returns null, which run reports as no driver.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException missing) {
            return null;
        }
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    /** @return why the lock was skipped, or null when it went through. */
    private String queue(ImportRows.Draft draft) {
        // Returns a reason string for the report, or null once the lock has been scheduled or
        // queued.
        World world = Bukkit.getWorld(draft.world());
        if (world == null) return "no world called " + draft.world() + " on this server";
        UUID owner = resolve(draft.owner());
        if (owner == null) return "the owner " + draft.owner() + " never played on this server";
        List<Lock.Member> members = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        // The owner is never added as a member. A name that resolves to no uuid is kept as a
        // pending name only when SignText.name accepts it; any other such entry is dropped.
        for (ImportRows.Who who : draft.members()) {
            UUID id = resolve(who.who());
            if (id != null) {
                if (!id.equals(owner)) members.add(new Lock.Member(id, who.role(), 0));
            } else if (SignText.name(who.who()) != null) {
                // A player whose uuid could not be found: the name waits until it can be resolved.
                pending.add(who.who());
            }
        }
        LockIndex.Queued queued = new LockIndex.Queued(world.getName(), draft.x(), draft.y(), draft.z(),
            owner, draft.mode(), members, pending, draft.flags(), draft.autoClose());
        // The chunk coordinate is the block coordinate shifted right by 4, so x = -17 gives chunk
        // -2. If the chunk is loaded, apply runs on its region thread. If not, LockIndex keeps the
        // lock and saves it to its pending file.
        if (world.isChunkLoaded(draft.x() >> 4, draft.z() >> 4)) {
            Block block = world.getBlockAt(draft.x(), draft.y(), draft.z());
            core.scheduler().region(block.getLocation(), () -> apply(world, queued));
        } else {
            locks.index().queue(queued);
        }
        return null;
    }

    /**
     * Resolution runs in this order: null or blank gives null, then "#server", then uuid text,
     * then the lock manager's known names. Last comes ProfileService, and the async thread blocks
     * for up to 5 seconds waiting for it. Any failure or timeout gives null.
     */
    private UUID resolve(String who) {
        if (who == null || who.isBlank()) return null;
        if (who.equalsIgnoreCase("#server")) return Lock.SERVER;
        try {
            return UUID.fromString(who.trim());
        } catch (IllegalArgumentException name) {
            UUID known = locks.knownUuid(who);
            if (known != null) return known;
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            if (profiles == null) return null;
            try {
                return profiles.findUuid(who).get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /** Run on the chunk's region thread, whether the block was queued or read out of the level. */
    void apply(World world, LockIndex.Queued queued) {
        // The block is checked again at apply time, since it may have changed after the row was
        // read or queued. An existing lock at the block wins, and the import then does nothing.
        Block block = world.getBlockAt(queued.x(), queued.y(), queued.z());
        if (!locks.lockable(block.getType())) {
            core.logger().info("Import: " + LockManager.where(block) + " is " + block.getType()
                + " now, not a lockable block: skipped.");
            return;
        }
        if (locks.lockAt(block) != null) return;
        List<Block> blocks = locks.covered(block);
        LockCreateEvent event = new LockCreateEvent(null, queued.owner(), blocks, LockCreateEvent.Origin.IMPORT);
        // The event carries origin IMPORT, and a listener that cancels it stops the lock from
        // being made.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // A new lock starts at revision 1, created now. It covers every block returned by covered
        // and has no signs and no groups.
        Lock lock = new Lock(UUID.randomUUID(), 1, queued.owner(), queued.mode(), queued.flags(),
            queued.autoClose(), LockManager.now(), LockManager.positions(blocks), List.of(),
            queued.members(), List.of(), queued.pending());
        locks.save(world, lock, null, null);
    }

    /** Brings one [Private] / [More Users] sign, and opens its lock when it has none yet. */
    void importSign(Sign sign, LockSettings settings, boolean more) {
        // Only the four lines on the front side are read, each serialized to plain text before
        // SignText parses them.
        Block block = sign.getBlock();
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            lines[i] = PlainTextComponentSerializer.plainText().serialize(sign.getSide(Side.FRONT).line(i));
        }
        SignText.Legacy legacy = SignText.legacy(lines, settings.legacyPrivateTags(), settings.legacyMoreTags());
        if (legacy == null) return;
        Block target = locks.signTarget(block);
        if (target == null) return;
        // The uuids stored in the sign's data container count as well as those on its lines.
        List<UUID> ids = new ArrayList<>(legacy.ids());
        ids.addAll(LockModule.uuidsIn(sign.getPersistentDataContainer()));
        Lock existing = locks.lockAt(target);
        // A [More Users] sign never creates a lock. It only adds its own position and its names to
        // the lock that already covers the target.
        if (legacy.kind() == SignText.Kind.MORE_USERS) {
            if (existing == null) return;
            Lock grown = existing.withSign(LockManager.pos(block));
            grown = withNames(grown, legacy.names(), ids);
            locks.save(block.getWorld(), grown, null, null);
            return;
        }
        if (existing != null) return; // the block is already owned
        // The owner comes from the sign's owner name if that name is known. Otherwise it is the
        // first uuid found, taking the sign lines before the data container.
        UUID owner = legacy.owner() == null ? null : locks.knownUuid(legacy.owner());
        if (owner == null && !ids.isEmpty()) owner = ids.get(0);
        if (owner == null) {
            core.logger().info("Import of signs: the owner of the [Private] sign at " + LockManager.where(block)
                + " (" + legacy.owner() + ") never played here: left as it is.");
            return;
        }
        List<Block> blocks = locks.covered(target);
        LockCreateEvent event = new LockCreateEvent(null, owner, blocks, LockCreateEvent.Origin.IMPORT);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The legacy redstone option becomes the flag value 7; without it the flags are 0.
        int flags = legacy.redstone() ? 7 : 0;
        // The new lock is PUBLIC when the sign marks it for everyone, and PRIVATE otherwise. The
        // sign's own position is kept in the lock's sign list.
        Lock lock = new Lock(UUID.randomUUID(), 1, owner,
            legacy.everyone() ? Lock.Mode.PUBLIC : Lock.Mode.PRIVATE, flags, legacy.timer(),
            LockManager.now(), LockManager.positions(blocks),
            List.of(LockManager.pos(block)), List.of(), List.of(), List.of());
        lock = withNames(lock, legacy.names(), ids);
        locks.save(block.getWorld(), lock, null, null);
    }

    /**
     * A known name becomes a USER member. An unknown name is added to pending only once, and each
     * such addition rebuilds the lock with its revision raised by one. For example, revision 1
     * with two new unknown names ends at revision 3. Finally every uuid except the owner's is
     * added as a USER member.
     */
    private Lock withNames(Lock lock, List<String> names, List<UUID> ids) {
        Lock out = lock;
        for (String name : names) {
            UUID id = locks.knownUuid(name);
            if (id != null) {
                out = out.withMember(new Lock.Member(id, Lock.Role.USER, 0));
                continue;
            }
            if (!out.hasPending(name)) {
                List<String> pending = new ArrayList<>(out.pending());
                pending.add(name);
                out = new Lock(out.id(), out.revision() + 1, out.owner(), out.mode(), out.flags(),
                    out.autoClose(), out.created(), out.blocks(), out.signs(), out.members(),
                    out.groups(), pending);
            }
        }
        for (UUID id : ids) {
            if (!id.equals(out.owner())) out = out.withMember(new Lock.Member(id, Lock.Role.USER, 0));
        }
        return out;
    }

    /**
     * The report goes to imports/<type>-<stamp>.txt in the data folder, with a stamp to the
     * second. A write failure is only logged, and the relative path is returned either way.
     */
    private String writeReport(String type, int made, int skipped, List<String> lines) {
        String stamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        File file = new File(core.plugin().getDataFolder(), "imports/" + type + "-" + stamp + ".txt");
        List<String> out = new ArrayList<>();
        out.add("ShadowEssentials - import of locks from " + type.toUpperCase(Locale.ROOT) + ", " + stamp);
        out.add("Locks made or queued for their chunk: " + made);
        out.add("Rows skipped: " + skipped);
        out.add("");
        out.addAll(lines);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            core.logger().warning("Could not write " + file.getName() + ": " + e.getMessage());
        }
        return "imports/" + file.getName();
    }

    /**
     * Sending through the global scheduler keeps messaging off the async thread that run works on.
     */
    private void tell(CommandSender sender, String key, Object... placeholders) {
        // The import runs on the async scheduler: the message is sent from the global scheduler.
        core.scheduler().global(() -> core.messages().send(sender, key, placeholders));
    }
}
