/*
 * Keeps audit entries in an append-only YAML file and reads the newest ones back. record turns an
 * entry into an ordered map on the caller's thread and hands the file work to the storage
 * executor. There append dumps the map as one flow-style line and appends it, adding the header
 * first when the file is new. recent also runs on that executor and parses lines from the end of
 * the file, so writing and reading both use the shared Yaml instance on the same executor.
 */
package net.lorletix.essentials.core.storage.yaml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.storage.repo.Repositories;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The audit log in {@code audit-log.yml}: a YAML list with one entry per line, oldest first.
 * Entries are only ever appended, so recording never rewrites the whole file.
 */
final class YamlAuditRepository implements Repositories.AuditRepository {

    /**
     * Both header lines start with #, so parse skips them as non-entries.
     */
    private static final String HEADER = "# ShadowEssentials - audit log of privileged actions, one per line,"
            + " oldest first.\n# at is the time in epoch milliseconds; actor is null for the console.\n";

    private final File file;
    private final Executor executor;
    private final Logger logger;
    /** One-line flow maps: newlines inside values come out escaped, so a line is an entry. */
    private final Yaml yaml;

    YamlAuditRepository(File dataFolder, Executor executor, Logger logger) {
        this.file = new File(dataFolder, "audit-log.yml");
        this.executor = executor;
        this.logger = logger;
        // Flow style with an unlimited width and line splitting off keeps each dumped map on one
        // line, the layout that parse relies on.
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        options.setWidth(Integer.MAX_VALUE);
        options.setSplitLines(false);
        this.yaml = new Yaml(options);
    }

    @Override
    public void record(Records.AuditEntry entry) {
        // The insertion order fixes the key order in each line, and the keys are the ones parse
        // reads back.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("at", entry.createdAt());
        row.put("actor", entry.actor() == null ? null : entry.actor().toString());
        row.put("actor-name", entry.actorName());
        row.put("action", entry.action());
        row.put("target", entry.target());
        row.put("detail", entry.detail());
        try {
            // The map is built before the hand-off, so only the file write is deferred.
            executor.execute(() -> append(row));
        } catch (RejectedExecutionException e) {
            // Storage is shutting down; the entry is dropped like any other failed write.
            logger.warning("Audit entry dropped, storage is closed: " + entry.action());
        }
    }

    /** Runs on the storage thread only, as a Yaml instance is not thread-safe. */
    private void append(Map<String, Object> row) {
        try {
            // The dump's trailing newline is trimmed, so the "- " prefix and the map make up
            // exactly one line.
            String line = "- " + yaml.dump(row).trim() + "\n";
            Files.createDirectories(file.getParentFile().toPath());
            // The header goes in only when the file does not exist yet, written together with the
            // first entry.
            String text = file.exists() ? line : HEADER + line;
            Files.writeString(file.toPath(), text, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write is logged and the entry is lost; nothing is retried.
            logger.warning("Could not write the audit log: " + e.getMessage());
        }
    }

    @Override
    public CompletableFuture<List<Records.AuditEntry>> recent(int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<Records.AuditEntry> out = new ArrayList<>();
            // A limit of zero or less, or no file yet, gives an empty list.
            if (limit <= 0 || !file.isFile()) return out;
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A read failure completes the future exceptionally instead of returning a partial
                // list.
                throw new IllegalStateException("Could not read the audit log: " + e.getMessage(), e);
            }
            // Newest first: the file is in the order entries were recorded.
            for (int i = lines.size() - 1; i >= 0 && out.size() < limit; i--) {
                Records.AuditEntry entry = parse(lines.get(i));
                if (entry != null) out.add(entry);
            }
            return out;
        }, executor);
    }

    /** Null for comments, blank lines and lines broken by hand. */
    private Records.AuditEntry parse(String line) {
        // Entry lines start with "- " as append writes them, and the prefix is stripped before the
        // map is loaded.
        if (!line.startsWith("- ")) return null;
        try {
            if (!(yaml.load(line.substring(2)) instanceof Map<?, ?> row)) return null;
            Object actor = row.get("actor");
            Object at = row.get("at");
            // A missing or empty actor means the console, a malformed UUID throws, and a
            // non-numeric at becomes 0.
            return new Records.AuditEntry(
                    actor == null || String.valueOf(actor).isEmpty() ? null : UUID.fromString(String.valueOf(actor)),
                    text(row.get("actor-name")), text(row.get("action")), text(row.get("target")),
                    text(row.get("detail")), at instanceof Number number ? number.longValue() : 0L);
        } catch (RuntimeException e) {
            // Any parse or conversion error drops only this line, so one damaged entry does not
            // stop recent.
            return null;
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
