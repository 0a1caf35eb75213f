/*
 * Implements the administration command: run lowercases the first argument and dispatches to one
 * handler per subcommand, and unknown or missing input falls through to the help list. The
 * handlers read state from the shared core object and reply through the command context using
 * localized message keys. Reload, profile, storage migrate and import also check a permission node
 * of their own. Migration and import do their work on the async scheduler and send every reply
 * back through the global scheduler. For a player sender, migration always waits for a
 * confirmation, and import waits for one only on a real run. Tab completion offers the same
 * subcommand words, plus module ids and language tags.
 */
package net.lorletix.essentials.module.core;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.diag.ErrorReporter;
import net.lorletix.essentials.core.diag.Profiler;
import net.lorletix.essentials.core.storage.StorageBackend;
import net.lorletix.essentials.core.storage.StorageMigrator;
import net.lorletix.essentials.core.text.LangFile;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.text.WordFilter;

import org.bukkit.Bukkit;

/**
 * {@code /se} - administration for the suite itself.
 */
public final class ShadowEssentialsCommand extends ShadowCommand {

    private final ProfileService profiles;

    /**
     * Registers under the name shadowessentials with the se alias and a base permission. The extra
     * per-action nodes are checked inside the handlers below.
     */
    public ShadowEssentialsCommand(ShadowCore core, ProfileService profiles) {
        super(core, "shadowessentials");
        this.profiles = profiles;
        aliases("se");
        description("ShadowEssentials administration");
        permission("shadowessentials.command.shadowessentials");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A bare command takes the default "help". Lowercasing with Locale.ROOT keeps matching
        // independent of the server's default locale; under a Turkish locale, for example, "I"
        // would otherwise lowercase to a dotless i.
        String sub = ctx.str(0, "help").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "version" -> version(ctx);
            case "status" -> status(ctx);
            case "suite" -> suite(ctx);
            case "reload" -> reload(ctx);
            case "lang" -> lang(ctx);
            case "storage" -> storage(ctx);
            case "errors" -> errors(ctx);
            case "profile" -> profile(ctx);
            case "import" -> importData(ctx);
            case "config" -> config(ctx);
            // modules is accepted as another word for status, so both print the same module table.
            case "modules" -> status(ctx);
            // Both spellings open the same preview.
            case "obfuscated", "obf" -> obfuscated(ctx);
            case "filter" -> filter(ctx);
            default -> help(ctx);
        }
    }

    // =====================================================================
    //   Obfuscation
    // =====================================================================

    /**
     * Shows what {@code &k} effectively turns into, previewing each option
     * through MiniMessage the same way a message is rendered.
     */
    private void obfuscated(CommandCtx ctx) {
        ctx.msg("admin.obf-title");
        ctx.msg("admin.obf-explain");

        // The closing </font> is literal, so barsFont() has to return the matching opening font
        // tag. The bars character sits between the scrambling tags.
        String bars = net.lorletix.essentials.core.text.LegacyColors.barsFont()
            + "<obfuscated>" + net.lorletix.essentials.core.text.LegacyColors.barsChar() + "</obfuscated></font>";
        // Each option uses the same markup on both sides of the sample name so it can be judged in
        // context. The stop row passes empty strings, which gives the bare name as a baseline.
        preview(ctx, "bars", ctx.text("admin.obf-bars"), bars, bars);
        preview(ctx, "keep", ctx.text("admin.obf-keep"), "<obfuscated>i</obfuscated>", "<obfuscated>i</obfuscated>");
        preview(ctx, "stop", ctx.text("admin.obf-stop"), "", "");

        ctx.msg("admin.obf-widths");
        ctx.msg("admin.obf-now", "value", net.lorletix.essentials.core.text.LegacyColors.obfuscated());
    }

    /** One compare line, rendered with MiniMessage. */
    private void preview(CommandCtx ctx, String name, net.kyori.adventure.text.Component verdict, String left, String right) {
        net.kyori.adventure.text.minimessage.MiniMessage mini = net.kyori.adventure.text.minimessage.MiniMessage.miniMessage();
        // left and right go straight into MiniMessage, so they may contain tags. The verdict is
        // appended as a finished Component and is not parsed again. The second <aqua> sets the
        // colour back after the dark_purple sample word.
        ctx.sender().sendMessage(mini.deserialize("<aqua>" + left + "<dark_purple>Founder<aqua>" + right
            + "  <dark_gray>|  <white>" + name + "  <dark_gray>|  ").append(verdict));
    }

    // =====================================================================
    //   Word filter
    // =====================================================================

    /**
     * Tests a phrase against the word filter and shows which word matched.
     */
    private void filter(CommandCtx ctx) {
        // Everything from the second argument on is treated as one phrase, so multi-word input is
        // tested as a whole. A blank phrase prints usage and stops.
        String text = ctx.rest(1);
        if (text.isBlank()) {
            ctx.msg("admin.filter-usage");
            return;
        }
        var service = core.wordFilter();

        // The header with the word count prints even when the filter is disabled. In that case the
        // method stops right after, without checking the phrase.
        ctx.msg("admin.filter-header", "count", String.valueOf(service.size()));
        if (!service.enabled()) {
            ctx.msg("admin.filter-off");
            return;
        }

        WordFilter.Result result = service.filter().check(text);
        ctx.msg("admin.filter-in", "text", text);
        // The outcomes are tested in order. Blocked wins over changed, and a phrase that is
        // neither is reported as clean.
        if (result.blocked()) {
            ctx.msg("admin.filter-refused");
        } else if (result.changed()) {
            ctx.msg("admin.filter-out", "text", result.message());
        } else {
            ctx.msg("admin.filter-clean");
        }
        // The matched word is printed apart from the outcome above, whenever the result carries
        // one.
        if (result.matched() != null) ctx.msg("admin.filter-hit", "word", result.matched());
        // normalise runs on the raw phrase and is printed on every enabled path, whatever the
        // outcome.
        ctx.msg("admin.filter-normalised", "text", service.filter().normalise(text));
    }

    // =====================================================================
    //   Status
    // =====================================================================

    private void help(CommandCtx ctx) {
        ctx.msg("admin.help-header", "version", core.version());
        // Each entry maps to an admin.help-<name> key, so adding a subcommand needs both an entry
        // here and that key in the language files. modules and obf are not listed.
        for (String line : List.of("version", "status", "suite", "reload", "lang", "storage", "errors", "profile",
            "obfuscated", "filter", "config", "import")) {
            ctx.msg("admin.help-" + line);
        }
    }

    private void version(CommandCtx ctx) {
        ctx.msg("admin.version-header", "version", core.version());
        ctx.msg("admin.version-server", "server", Bukkit.getVersion());
        ctx.msg("admin.version-java", "java", System.getProperty("java.version"));
        // The Folia answer is itself localized: the yes or no text is resolved first and then
        // passed in as the placeholder value.
        ctx.msg("admin.version-folia", "folia", ctx.text(core.scheduler().isFolia() ? "admin.answer-yes" : "admin.answer-no"));
        ctx.msg("admin.version-storage", "mode", core.storage().describe());
        ctx.msg("admin.version-economy", "economy", core.economy().source().name());
        ctx.msg("admin.version-startup", "ms", String.valueOf(core.startupMillis()));
    }

    private void status(CommandCtx ctx) {
        ctx.msg("admin.status-header", "on", String.valueOf(core.modules().enabledCount()),
            "total", String.valueOf(core.modules().totalCount()));
        for (var entry : core.modules().states().entrySet()) {
            // Turns the state constant into a message key. A constant such as SOME_STATE becomes
            // admin.state-some-state.
            String state = "admin.state-" + entry.getValue().name().toLowerCase(Locale.ROOT).replace('_', '-');
            // reason may be null. Then the reason placeholder is an empty string instead of the
            // wrapped status-reason text.
            MessageService.Line reason = core.modules().reason(entry.getKey());
            ctx.msg("admin.status-entry",
                "id", entry.getKey(),
                "state", ctx.text(state),
                "reason", reason == null ? "" : ctx.text("admin.status-reason", "reason", reason));
        }
        ctx.msg("admin.status-commands", "count", String.valueOf(core.commands().registeredCount()));
    }

    private void suite(CommandCtx ctx) {
        ctx.msg("admin.suite-header");
        // installed() maps each suite name to whether it is present, and the flag chooses the
        // installed or missing label.
        for (var entry : core.suite().installed().entrySet()) {
            boolean present = entry.getValue();
            ctx.msg("admin.suite-entry", "name", entry.getKey(),
                "state", ctx.text(present ? "admin.suite-installed" : "admin.suite-missing"));
        }
        ctx.msg("admin.suite-economy", "economy", core.economy().source().name());
    }

    // =====================================================================
    //   Reload - dispatched to every module, optionally a single one
    // =====================================================================

    private void reload(CommandCtx ctx) {
        // Reload needs its own permission on top of the command permission. ctx.fail builds the
        // error that is thrown here to abort the command.
        if (!ctx.sender().hasPermission("shadowessentials.admin.reload")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.admin.reload");
        }

        // Timing starts before anything is read, so the reported milliseconds cover the whole
        // reload. Only the full reload path prints it.
        long start = System.currentTimeMillis();
        // The scope comes from the second argument: all by default, lang, or any other word taken
        // as a module id.
        String target = ctx.str(1, "all").toLowerCase(Locale.ROOT);

        // Configs, languages and the word filter always reload.
        core.configs().load();
        core.messages().load();
        core.wordFilter().load();
        // The web services are reconfigured on every path, including lang and single-module
        // reloads, right after the main config has been re-read.
        reconfigureWeb();

        // A lang reload stops after the shared steps, so modules are not touched.
        if (target.equals("lang")) {
            ctx.msg("admin.reload-lang", "count", String.valueOf(core.messages().languages().size()));
            return;
        }

        if (!target.equals("all")) {
            // A single module only.
            boolean ok = core.modules().reload(target);
            ctx.msg(ok ? "admin.reload-module" : "admin.reload-module-failed", "module", target);
            return;
        }

        core.modules().reloadAll();
        ctx.msg("admin.reload-done", "ms", String.valueOf(System.currentTimeMillis() - start));

        // Problems found by the config load above are listed only after a full reload. The count
        // shows the total, but at most ten lines are printed: 14 problems print the count 14 and
        // the first 10.
        List<ConfigFile.Problem> problems = core.configs().issues();
        if (!problems.isEmpty()) {
            ctx.msg("admin.config-problems", "count", String.valueOf(problems.size()));
            for (ConfigFile.Problem problem : problems.subList(0, Math.min(10, problems.size()))) {
                ctx.msg(problem.line());
            }
        }

        reportRestartNeeded(ctx);
    }

    /**
     * Pushes the freshly-read config into the webhook and web API services,
     * starting or stopping the API to match {@code web.api.enabled}.
     */
    private void reconfigureWeb() {
        // When main() returns null, nothing is reconfigured and both web services keep their
        // current settings.
        var main = core.configs().main();
        if (main == null) return;

        core.webhooks().configure(main);
        core.webApi().configure(main);
        // start is called whenever the flag is true, even if the API is already running. stop is
        // called only while it is running, so an API that is disabled and stopped is left alone.
        if (main.getBool("web.api.enabled", false)) {
            core.webApi().start();
        } else if (core.webApi().isRunning()) {
            core.webApi().stop();
        }
    }

    /**
     * Reports command settings that changed in the config but only take
     * effect after a restart.
     */
    private void reportRestartNeeded(CommandCtx ctx) {
        // Drift is compared against the configs just loaded by reload, so this must run after
        // core.configs().load().
        List<MessageService.Line> drifted = core.commands().driftedFromConfig(core.configs());
        if (drifted.isEmpty()) return;

        ctx.msg("admin.drift-header");
        // At most eight drifted settings are shown. With 11, eight lines print and then the
        // remainder message with count 3.
        for (MessageService.Line line : drifted.subList(0, Math.min(8, drifted.size()))) {
            ctx.msg(line);
        }
        if (drifted.size() > 8) {
            ctx.msg("admin.drift-more", "count", String.valueOf(drifted.size() - 8));
        }
        ctx.msg("admin.drift-restart");
    }

    // =====================================================================
    //   Languages
    // =====================================================================

    private void lang(CommandCtx ctx) {
        // With no action, the list of loaded languages is shown.
        String action = ctx.str(1, "list").toLowerCase(Locale.ROOT);
        switch (action) {
            case "check" -> {
                // check uses the default locale when no tag is given. A typed tag is passed as
                // written, without case normalisation.
                String tag = ctx.str(2, core.messages().defaultLocale());
                List<String> missing = core.messages().missingKeys(tag);
                if (missing.isEmpty()) {
                    ctx.msg("admin.lang-complete", "tag", tag);
                } else {
                    ctx.msg("admin.lang-missing", "tag", tag, "count", String.valueOf(missing.size()));
                    // At most 25 missing keys are listed, while the message above gives the full
                    // count.
                    for (String key : missing.subList(0, Math.min(25, missing.size()))) {
                        ctx.msg("admin.lang-missing-entry", "entry", key);
                    }
                }
            }
            case "stats" -> {
                for (LangFile lang : core.messages().languages()) {
                    ctx.msg("admin.lang-stats-entry",
                        "tag", lang.tag(),
                        "name", lang.displayName(),
                        "count", String.valueOf(lang.size()),
                        "percent", String.valueOf(core.messages().completeness(lang.tag())));
                }
            }
            case "reload" -> {
                // Unlike /se reload lang, this reloads only the language files, not the configs,
                // the word filter or the web services.
                core.messages().load();
                ctx.msg("admin.reload-lang", "count", String.valueOf(core.messages().languages().size()));
            }
            case "export" -> exportLanguage(ctx);
            default -> {
                ctx.msg("admin.lang-list-header");
                for (LangFile lang : core.messages().languages()) {
                    // The default placeholder is filled only for the language whose tag equals the
                    // default locale; every other row gets an empty string.
                    ctx.msg("admin.lang-list-entry",
                        "tag", lang.tag(),
                        "name", lang.displayName(),
                        "percent", String.valueOf(core.messages().completeness(lang.tag())),
                        "default", lang.tag().equals(core.messages().defaultLocale())
                            ? ctx.text("admin.lang-list-default") : "");
                }
            }
        }
    }

    // =====================================================================
    //   Storage
    // =====================================================================

    private void storage(CommandCtx ctx) {
        // Anything other than flush or migrate, including no argument, shows the status view.
        String action = ctx.str(1, "status").toLowerCase(Locale.ROOT);
        switch (action) {
            case "flush" -> {
                core.storage().flush();
                ctx.msg("admin.storage-flushed");
            }
            case "migrate" -> migrate(ctx);
            default -> {
                ctx.msg("admin.storage-header");
                // One line is printed for each entry in the backend's stats map.
                core.storage().stats().forEach((key, value) ->
                    ctx.msg("admin.storage-stat", "name", key, "value", String.valueOf(value)));
                ctx.msg("admin.storage-ready", "ready",
                    ctx.text(core.storage().isReady() ? "admin.answer-yes" : "admin.answer-no"));
            }
        }
    }

    /**
     * Copies all data to the other backend, YAML to MySQL or back.
     *
     * <p>Players are asked to confirm. A timestamped backup of the data folder
     * is taken on the async pool before anything else, and old backups are
     * pruned.
     */
    private void migrate(CommandCtx ctx) {
        // Migration has its own permission node, checked before the readiness test.
        if (!ctx.sender().hasPermission("shadowessentials.admin.storage")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.admin.storage");
        }
        // Migration will not start while the current backend is not ready.
        if (!core.storage().isReady()) {
            ctx.msg("admin.storage-not-ready");
            return;
        }

        // The destination is the other of the two modes. YAML goes to MYSQL, and any other mode
        // goes to YAML.
        String from = core.storage().mode().name();
        String to = core.storage().mode() == net.lorletix.essentials.core.storage.StorageService.Mode.YAML
            ? "MYSQL" : "YAML";

        // work wraps the whole migration so it can run at once or be handed to a confirmation
        // prompt. Nothing is backed up or copied until it runs.
        Runnable work = () -> {
            ctx.msg("admin.migrate-start", "from", from, "to", to);

            // The backup and the copy run on the async pool. Every message to the sender,
            // including progress lines from the migrator, is routed through scheduler().global.
            core.scheduler().async(() -> {
                // Backup first.
                String stamp = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                    .withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.now());
                java.io.File backup = net.lorletix.essentials.core.storage.StorageBackup
                    .zipData(core.plugin().getDataFolder(), stamp);
                // A null result from zipData means no backup was made. The migration still
                // continues, and pruning runs only when a backup was written.
                if (backup != null) {
                    net.lorletix.essentials.core.storage.StorageBackup
                        .prune(core.plugin().getDataFolder(), 10);
                    core.scheduler().global(() -> core.messages().send(ctx.sender(),
                        "admin.storage-backup-made", "file", "backups/" + backup.getName()));
                }

                // target is declared outside the try so the catch block can shut down a backend
                // that was built before a failure.
                StorageBackend target = null;
                try {
                    target = core.storage().buildOther(core.configs().main());

                    // The migrator is given the live backend and the newly built one. Each
                    // progress message it emits is scheduled back to the sender.
                    StorageMigrator migrator = new StorageMigrator(core.storage().backend(), target,
                        message -> core.scheduler().global(() -> ctx.msg(message)));
                    StorageMigrator.Report report = migrator.run();

                    // Copied to an effectively final local so the lambda below can capture it.
                    StorageBackend finished = target;
                    core.scheduler().global(() -> {
                        ctx.msg("admin.migrate-done", "ms", String.valueOf(report.millis()));
                        ctx.msg("admin.count-players", "count", String.valueOf(report.players()));
                        ctx.msg("admin.count-homes", "count", String.valueOf(report.homes()));
                        ctx.msg("admin.count-warps", "count", String.valueOf(report.warps()));
                        ctx.msg("admin.count-kit-claims", "count", String.valueOf(report.kitClaims()));
                        ctx.msg("admin.count-kit-queue", "count", String.valueOf(report.kitQueue()));
                        ctx.msg("admin.count-vip-grants", "count", String.valueOf(report.vipGrants()));
                        ctx.msg("admin.count-locks", "count", String.valueOf(report.locks()));
                        ctx.msg("admin.count-skins", "count", String.valueOf(report.skins()),
                            "cached", String.valueOf(report.skinCache()));
                        ctx.msg("admin.count-punishments", "count", String.valueOf(report.punishments()));
                        ctx.msg("admin.count-mail", "count", String.valueOf(report.mails()));
                        ctx.msg("admin.count-vouchers", "count", String.valueOf(report.vouchers()));
                        // The error count appears only when at least one error occurred.
                        if (report.errors() > 0) {
                            ctx.msg("admin.count-errors", "count", String.valueOf(report.errors()));
                        }
                        // This method does not switch the active storage mode; the message only
                        // names the destination.
                        ctx.msg("admin.migrate-next", "to", to);
                        // Close the backend that was built only for the copy.
                        finished.shutdown();
                    });

                } catch (Exception e) {
                    // On failure, the extra backend is shut down here, because the success path
                    // that would close it never ran.
                    if (target != null) target.shutdown();
                    String id = core.errors().report(e, "storage-migrate");
                    // String.valueOf turns a null exception message into "null" rather than
                    // failing. The report id is shown so the entry can be found in /se errors.
                    core.scheduler().global(() -> ctx.msg("admin.migrate-failed", "error", String.valueOf(e.getMessage()), "id", id));
                }
            });
        };

        // Players must confirm, with from and to as placeholders in the prompt. Console senders
        // start at once.
        if (ctx.playerOrNull() != null) {
            core.confirmations().ask(ctx.playerOrNull(), "admin.storage-migrate-confirm", work,
                "from", from, "to", to);
        } else {
            work.run();
        }
    }

    // =====================================================================
    //   Errors and profiling
    // =====================================================================

    private void errors(CommandCtx ctx) {
        // The optional second argument sets how many recent reports to show, defaulting to 5.
        int limit = ctx.intOr(1, 5);
        List<ErrorReporter.Report> reports = core.errors().recent(limit);
        if (reports.isEmpty()) {
            ctx.msg("admin.errors-none");
            return;
        }
        for (ErrorReporter.Report report : reports) {
            ctx.msg("admin.errors-entry",
                "id", report.id(),
                "context", report.context(),
                "count", String.valueOf(report.count()),
                "message", report.message());
        }
    }

    private void profile(CommandCtx ctx) {
        if (!ctx.sender().hasPermission("shadowessentials.admin.profile")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.admin.profile");
        }

        // The argument may be null. Calling equalsIgnoreCase on the literal handles that case,
        // since null simply doesn't match reset; any other value is passed to rows() as a filter.
        String filter = ctx.str(1);
        if ("reset".equalsIgnoreCase(filter)) {
            core.profiler().reset();
            ctx.msg("admin.profile-reset");
            return;
        }

        List<Profiler.Row> rows = core.profiler().rows(filter);
        // Uptime is shown in whole minutes, and integer division truncates, so 119999 ms shows as
        // 1.
        ctx.msg("admin.profile-header", "minutes", String.valueOf(core.profiler().uptimeMillis() / 60000L));
        if (rows.isEmpty()) {
            ctx.msg("admin.profile-empty");
        } else {
            ctx.msg("admin.profile-columns");
            // At most 20 rows are printed.
            for (Profiler.Row row : rows.subList(0, Math.min(20, rows.size()))) {
                // Name, module and calls are padded or cut to fixed widths so the columns line up.
                // The timings use Locale.US so the decimal separator is always a dot.
                ctx.msg("admin.profile-row",
                    "name", pad(row.name(), 18),
                    "module", pad(row.module(), 10),
                    "calls", pad(String.valueOf(row.calls()), 6),
                    "avg", String.format(Locale.US, "%.2f", row.avgMs()),
                    "p95", String.format(Locale.US, "%.2f", row.p95Ms()),
                    "max", String.format(Locale.US, "%.2f", row.maxMs()));
            }
        }

        ctx.msg("admin.profile-total",
            "calls", String.valueOf(core.profiler().totalCalls()),
            "ms", String.format(Locale.US, "%.1f", core.profiler().totalMillis()));

        // The storage stats shown here are the same as in /se storage.
        core.storage().stats().forEach((key, value) ->
            ctx.msg("admin.profile-storage", "name", key, "value", String.valueOf(value)));
        ctx.msg("admin.profile-scheduler",
            "tracked", String.valueOf(core.scheduler().trackedCount()),
            "repeating", String.valueOf(core.scheduler().repeatingCount()));
        ctx.msg("admin.profile-listeners", "count", String.valueOf(listenerCount()));
    }

    /**
     * Counts the entries Bukkit returns for this plugin, one for each registered handler, across
     * all events.
     */
    private int listenerCount() {
        int total = 0;
        for (org.bukkit.plugin.RegisteredListener ignored
                : org.bukkit.event.HandlerList.getRegisteredListeners(core.plugin())) {
            total++;
        }
        return total;
    }

    /**
     * Fits a value to exactly width characters. pad("teleport", 10) gives "teleport" plus two
     * spaces, and pad("scoreboard-update", 10) gives "scoreboard".
     */
    private static String pad(String value, int width) {
        if (value.length() >= width) return value.substring(0, width);
        return value + " ".repeat(width - value.length());
    }

    // =====================================================================
    //   Import
    // =====================================================================

    /**
     * {@code /se import <source> [--dry-run]} - bring in another installation's
     * data.
     *
     * <p>Players are asked to confirm a real run; dry runs and console runs
     * start straight away.
     */
    private void importData(CommandCtx ctx) {
        // Import has its own permission node, separate from the storage one.
        if (!ctx.sender().hasPermission("shadowessentials.admin.migrate")) {
            throw ctx.fail("command.no-permission", "perm", "shadowessentials.admin.migrate");
        }

        // The source name is required; without it, usage is printed.
        String source = ctx.str(1);
        if (source == null) {
            ctx.msg("admin.import-usage");
            return;
        }
        // The flag is found anywhere in the text after the source, not only in the third position.
        boolean dryRun = ctx.rest(2).contains("--dry-run");

        // The importer is created up front. Each progress message it emits is scheduled back to
        // the sender.
        net.lorletix.essentials.core.migration.LegacyImporter importer =
            new net.lorletix.essentials.core.migration.LegacyImporter(core,
                message -> core.scheduler().global(() -> ctx.msg(message)));

        // Unlike migrate, work itself only schedules the async task, so both the confirmation path
        // and the direct path return at once.
        Runnable work = () -> core.scheduler().async(() -> {
            net.lorletix.essentials.core.migration.LegacyImporter.Report report = importer.run(source, dryRun);
            // The report is printed from the global scheduler after run returns on the async pool.
            // The dry-run marker is empty for real runs.
            core.scheduler().global(() -> {
                ctx.msg("admin.import-done",
                    "ms", String.valueOf(report.millis()),
                    "dry_run", dryRun ? ctx.text("admin.import-dry-run") : "");
                ctx.msg("admin.count-players", "count", String.valueOf(report.players()));
                ctx.msg("admin.count-homes", "count", String.valueOf(report.homes()));
                ctx.msg("admin.count-warps", "count", String.valueOf(report.warps()));
                ctx.msg("admin.count-bans", "count", String.valueOf(report.bans()));
                if (report.errors() > 0) {
                    ctx.msg("admin.count-errors", "count", String.valueOf(report.errors()));
                }
                // Notes get a header and one line each, and only when there are any.
                if (!report.notes().isEmpty()) {
                    ctx.msg("admin.import-notes");
                    for (MessageService.Line note : report.notes()) {
                        ctx.msg("admin.import-note", "note", note);
                    }
                }
            });
        });

        // A confirmation is asked only from a player on a real run. Dry runs and console callers
        // start at once.
        if (ctx.playerOrNull() != null && !dryRun) {
            core.confirmations().ask(ctx.playerOrNull(), "admin.import-confirm", work, "source", source);
        } else {
            work.run();
        }
    }

    // =====================================================================
    //   Language export
    // =====================================================================

    /**
     * {@code /se lang export <locale>} - drop a starter file for a new locale.
     *
     * <p>The starter is the bundled English file, relabelled for the new
     * locale and marked untranslated, so whatever is left untranslated stays
     * visibly English.
     */
    private void exportLanguage(CommandCtx ctx) {
        String tag = ctx.str(2);
        // The tag must be two letters, an underscore and two letters. Anything else, or no tag at
        // all, prints usage.
        if (tag == null || !tag.matches("[a-zA-Z]{2}_[a-zA-Z]{2}")) {
            ctx.msg("admin.lang-export-usage");
            return;
        }
        // Case is normalised, so DE_de becomes de_DE and matches the file naming used for en_US.
        tag = tag.substring(0, 2).toLowerCase(Locale.ROOT) + "_" + tag.substring(3).toUpperCase(Locale.ROOT);

        java.io.File target = new java.io.File(core.configs().dataFolder(), "lang/" + tag + ".yml");
        // The existence check uses the normalised name, so typing a different case cannot create a
        // second file next to an existing translation.
        if (target.exists()) {
            // Exporting must never write on top of someone's translation.
            ctx.msg("admin.lang-export-exists", "locale", tag, "file", "lang/" + tag + ".yml");
            return;
        }

        String source;
        // A null stream means the bundled file was not found; that case shows the failure message
        // without reporting an error. A read failure is both reported and shown.
        try (InputStream in = core.configs().bundled("lang/en_US.yml")) {
            if (in == null) {
                ctx.msg("admin.lang-export-failed", "locale", tag);
                return;
            }
            // The decoded text is then relabelled with literal String.replace calls. A pattern
            // that is not found leaves the text as it was, without error, so changes to the
            // bundled header must be mirrored there.
            source = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            core.errors().report(e, "lang-export");
            ctx.msg("admin.lang-export-failed", "locale", tag);
            return;
        }

        // Relabel the header and metadata; the messages themselves stay English.
        String body = source
            .replace("#  ShadowEssentials - lang/en_US.yml", "#  ShadowEssentials - lang/" + tag + ".yml")
            .replace("#  This file is the final fallback: any key missing from another",
                "#  Anything you do not translate falls back to English, so this")
            .replace("#  language is looked up here, so a partial translation still works.",
                "#  file can be finished a little at a time.")
            .replace("locale: \"en_US\"", "locale: \"" + tag + "\"")
            .replace("name: \"English (US)\"", "name: \"" + tag + " (untranslated)\"")
            .replace("authors: [ \"Example Author\" ]", "authors: [ \"" + ctx.sender().getName() + "\" ]");

        // %s is filled with the normalised tag, so the suggested check command works as printed.
        String header = """
            # =====================================================================
            #  Fresh translation, exported from English.
            #
            #  Every line below is still in English: translate the text, never the
            #  tags. <like_this> is a placeholder the plugin fills in, and it must
            #  survive in the translation, though it may move inside the sentence.
            #  <gray> <red> <bold> and friends are colours, leave them alone.
            #
            #  Any key you delete falls back to English, so a partial translation
            #  works fine. Check your progress with:  /se lang check %s
            # =====================================================================

            """.formatted(tag);

        try {
            // Creates the lang folder if it does not exist yet.
            java.nio.file.Files.createDirectories(target.getParentFile().toPath());
            java.nio.file.Files.writeString(target.toPath(), header + body, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            core.errors().report(e, "lang-export");
            ctx.msg("admin.lang-export-failed", "locale", tag);
            return;
        }

        // Messages are reloaded so the new locale shows up in the language list and in /se lang
        // check right away.
        core.messages().load();
        ctx.msg("admin.lang-exported", "locale", tag, "file", "lang/" + tag + ".yml");
        // Only reached when the file was actually written.
        core.audit().record(ctx.sender(), "lang-export", tag, null);
    }

    // =====================================================================
    //   Config doctor
    // =====================================================================

    /**
     * {@code /se config check | diff <file> | fix [file]}.
     *
     * <p>{@code fix} only repairs files that exist and are missing settings
     * or are outdated.
     */
    private void config(CommandCtx ctx) {
        // With no action, or with an unknown one (via default), every file is checked.
        String action = ctx.str(1, "check").toLowerCase(Locale.ROOT);
        // A fresh doctor is built on each call from the current config service.
        net.lorletix.essentials.core.config.ConfigDoctor doctor =
            new net.lorletix.essentials.core.config.ConfigDoctor(core.configs());

        switch (action) {
            case "check" -> checkAll(ctx, doctor);
            case "diff" -> {
                String name = ctx.str(2);
                if (name == null) {
                    ctx.msg("admin.config-diff-usage");
                    return;
                }
                // diff shows a single file, using the same name rules as fix.
                diff(ctx, doctor.check(normalise(name)));
            }
            case "fix" -> {
                String name = ctx.str(2);
                // Without a file name, every bundled file is a candidate.
                List<String> targets = name == null
                    ? net.lorletix.essentials.core.config.ConfigService.bundledNames()
                    : List.of(normalise(name));

                int repaired = 0;
                for (String file : targets) {
                    net.lorletix.essentials.core.config.ConfigDoctor.Report report = doctor.check(file);
                    // Healthy files and absent files are skipped, so fix never creates a missing
                    // file.
                    if (report.healthy() || !report.present()) continue;
                    // Only files with missing settings or marked outdated are passed to repair.
                    // Any other unhealthy file is skipped without a message.
                    if (!report.missing().isEmpty() || report.outdated()) {
                        if (doctor.repair(file)) {
                            ctx.msg("admin.config-fixed-file", "file", file);
                            repaired++;
                        } else {
                            ctx.msg("admin.config-fix-failed", "file", file);
                        }
                    }
                }

                // When nothing was repaired, no audit entry is written.
                if (repaired == 0) {
                    ctx.msg("admin.config-nothing-to-fix");
                    return;
                }
                ctx.msg("admin.config-fixed", "count", String.valueOf(repaired));
                core.audit().record(ctx.sender(), "config-fix", null, repaired + " file(s)");
                // A rewrite is not a reload: nothing already running has seen it.
            }
            default -> checkAll(ctx, doctor);
        }
    }

    private void checkAll(CommandCtx ctx, net.lorletix.essentials.core.config.ConfigDoctor doctor) {
        // Every unhealthy file counts once as a problem, whatever its cause.
        List<net.lorletix.essentials.core.config.ConfigDoctor.Report> reports = doctor.checkAll();
        int healthy = 0;
        int problems = 0;

        ctx.msg("admin.config-header");
        for (net.lorletix.essentials.core.config.ConfigDoctor.Report report : reports) {
            if (report.healthy()) {
                healthy++;
                continue;
            }
            problems++;
            // Missing and unparseable files get one line each and skip the detail breakdown.
            if (!report.present()) {
                ctx.msg("admin.config-file-missing", "file", report.name());
                continue;
            }
            if (!report.parses()) {
                ctx.msg("admin.config-file-broken", "file", report.name());
                continue;
            }

            // Up to three details are joined with two spaces. An outdated file with 2 missing and
            // 1 unknown setting gets all three parts on one line.
            List<net.kyori.adventure.text.Component> parts = new java.util.ArrayList<>();
            if (report.outdated()) {
                parts.add(ctx.text("admin.config-detail-version",
                    "from", String.valueOf(report.diskVersion()), "to", String.valueOf(report.jarVersion())));
            }
            if (!report.missing().isEmpty()) {
                parts.add(ctx.text("admin.config-detail-new", "count", String.valueOf(report.missing().size())));
            }
            if (!report.unknown().isEmpty()) {
                parts.add(ctx.text("admin.config-detail-unknown", "count", String.valueOf(report.unknown().size())));
            }
            ctx.msg("admin.config-file-detail", "file", report.name(),
                "detail", net.kyori.adventure.text.Component.join(
                    net.kyori.adventure.text.JoinConfiguration.separator(net.kyori.adventure.text.Component.text("  ")), parts));
        }

        ctx.msg("admin.config-summary", "ok", String.valueOf(healthy), "problems", String.valueOf(problems));
        // The hint line follows only when at least one file has a problem.
        if (problems > 0) ctx.msg("admin.config-hint");
    }

    private void diff(CommandCtx ctx, net.lorletix.essentials.core.config.ConfigDoctor.Report report) {
        ctx.msg("admin.config-diff-header", "file", report.name());

        // An absent file stops after the header.
        if (!report.present()) {
            ctx.msg("admin.config-diff-absent");
            return;
        }
        if (!report.parses()) {
            // Each parse problem is printed on its own line, and no further comparison is shown.
            for (String problem : report.problems()) {
                ctx.msg("admin.config-diff-unreadable", "error", problem);
            }
            return;
        }
        // The version line is shown before the key lists, and also when no keys differ.
        if (report.outdated()) {
            ctx.msg("admin.config-diff-version", "from", String.valueOf(report.diskVersion()),
                "to", String.valueOf(report.jarVersion()));
        }
        if (report.missing().isEmpty() && report.unknown().isEmpty()) {
            ctx.msg("admin.config-diff-clean");
            return;
        }
        // Missing settings are listed before unknown ones.
        for (String key : report.missing()) {
            ctx.msg("admin.config-diff-missing", "setting", key);
        }
        for (String key : report.unknown()) {
            ctx.msg("admin.config-diff-unknown", "setting", key);
        }
    }

    /** Accepts {@code economy}, {@code modules/economy.yml} or {@code modules\economy.yml}. */
    private static String normalise(String name) {
        // Backslashes become slashes, and any name with a slash is kept as given. config.yml stays
        // as it is. Every other name goes under modules/ with .yml added when absent: economy
        // becomes modules/economy.yml, and config without .yml becomes modules/config.yml.
        String value = name.replace('\\', '/');
        if (value.contains("/")) return value;
        if (value.equals("config.yml")) return value;
        return "modules/" + (value.endsWith(".yml") ? value : value + ".yml");
    }

    // =====================================================================
    //   Tab completion
    // =====================================================================

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The first argument offers every subcommand except the modules and obf aliases.
        if (index == 0) {
            return List.of("version", "status", "suite", "reload", "lang", "storage", "errors", "profile", "config", "import", "obfuscated", "filter");
        }

        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        if (index == 1) {
            return switch (sub) {
                case "reload" -> {
                    // The list is a new ArrayList because List.of is immutable. The module ids are
                    // added after all and lang.
                    List<String> options = new java.util.ArrayList<>(List.of("all", "lang"));
                    options.addAll(core.modules().registered().keySet());
                    yield options;
                }
                case "lang" -> List.of("list", "check", "stats", "reload", "export");
                case "storage" -> List.of("status", "flush", "migrate");
                case "profile" -> {
                    // Module ids are offered as profile filters, with reset added after them.
                    List<String> options = new java.util.ArrayList<>(core.modules().registered().keySet());
                    options.add("reset");
                    yield options;
                }
                case "import" -> List.of("essentials", "cmi");
                case "config" -> List.of("check", "diff", "fix");
                default -> List.of();
            };
        }
        // The third argument lists every loaded language tag, whichever lang action was chosen.
        if (index == 2 && sub.equals("lang")) {
            List<String> tags = new java.util.ArrayList<>();
            for (net.lorletix.essentials.core.text.LangFile lang : core.messages().languages()) tags.add(lang.tag());
            return tags;
        }
        return List.of();
    }

    private static String formatUptime() {
        return net.lorletix.essentials.core.util.TimeUtil.format(java.time.Duration.ofMillis(System.currentTimeMillis()));
    }
}
