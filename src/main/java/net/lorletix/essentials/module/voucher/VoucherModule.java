/*
 * Lets staff create, list, inspect, delete and batch-generate redeemable codes, and lets players
 * redeem them. Codes come from generateCode, which fills the configured pattern from the
 * configured charset. Both are read in onEnable before the commands are built, and RedeemCommand
 * copies its cooldown at construction. Redemption is a chain of storage futures: look up the code,
 * check active, expiry and exhaustion, check the player's own use count, then record the use and
 * run the voucher's actions. The redeeming map allows one redemption per voucher in flight, and
 * later attempts wait on it and then start over.
 */
package net.lorletix.essentials.module.voucher;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.action.ActionRunner;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.storage.model.Records;
import net.lorletix.essentials.core.ui.ChatButtons;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.entity.Player;

/** Redeemable codes: {@code /voucher create|list|info|delete|bulk} and {@code /redeem}. */
public final class VoucherModule implements net.lorletix.essentials.core.module.Module {

    /**
     * One shared SecureRandom draws every code character, for both single and bulk creation.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private ShadowCore core;
    private ActionRunner actions;
    /**
     * Default alphabet of 32 characters. With the default pattern's 12 X slots this gives 32^12,
     * that is 2^60, possible codes.
     */
    private String charset = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private String pattern = "XXXX-XXXX-XXXX";
    /**
     * Only read when RedeemCommand is constructed, so it must be set before the commands are
     * registered.
     */
    private Duration redeemCooldown = Duration.ofSeconds(3);
    /** Vouchers whose use is being checked and written, each with the future that ends then. */
    private final Map<String, CompletableFuture<Void>> redeeming = new ConcurrentHashMap<>();

    @Override public String id() { return "voucher"; }
    /**
     * Storage is required because every redeem and management path goes through
     * core.storage().vouchers().
     */
    @Override public boolean requiresStorage() { return true; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext context) {
        core = context.core();
        actions = core.actions();
        ConfigFile config = context.config();
        // Without a config file the field defaults above stay in place.
        if (config != null) {
            charset = config.getString("generation.charset", charset);
            pattern = config.getString("generation.pattern", pattern);
            redeemCooldown = config.getDuration("redeem.cooldown", Duration.ofSeconds(3));
        }
        // Registered after the config is read because RedeemCommand copies redeemCooldown in its
        // constructor.
        context.command("redeem", new RedeemCommand(core, this));
        context.command("voucher", new VoucherCommand(core, this));
    }

    /** Generates a code from the configured pattern: {@code X} becomes a random charset char. */
    public String generateCode() {
        // Each X in the pattern becomes one uniformly chosen charset character and every other
        // character is copied, so the dashes in XXXX-XXXX-XXXX survive. An empty charset makes
        // nextInt(0) throw IllegalArgumentException.
        StringBuilder code = new StringBuilder(pattern.length());
        for (char c : pattern.toCharArray()) {
            code.append(c == 'X' ? charset.charAt(RANDOM.nextInt(charset.length())) : c);
        }
        return code.toString();
    }

    Duration redeemCooldown() {
        return redeemCooldown;
    }

    /** Redeems {@code code} for {@code player}: validates, records the use, runs the actions. */
    void redeem(Player player, String code) {
        // Everything below runs inside storage callbacks, so every player reply goes through reply
        // and the entity scheduler.
        core.storage().vouchers().byCode(code).thenAccept(voucher -> {
            // A missing code and a deactivated voucher give the same unknown reply.
            if (voucher == null || !voucher.active()) {
                reply(player, "voucher.unknown");
                return;
            }
            // One timestamp serves both the expiry check and the recorded use.
            long now = System.currentTimeMillis();
            if (voucher.expired(now)) {
                reply(player, "voucher.expired");
                return;
            }
            if (voucher.exhausted()) {
                reply(player, "voucher.exhausted");
                return;
            }
            CompletableFuture<Void> written = new CompletableFuture<>();
            // putIfAbsent makes exactly one caller per voucher id the writer. Any other caller
            // gets the writer's future back and waits on it.
            CompletableFuture<Void> earlier = redeeming.putIfAbsent(voucher.id(), written);
            if (earlier != null) {
                // Another use of this voucher is still being checked and written: this one starts
                // over after it, with the counts it left.
                earlier.whenComplete((done, error) -> redeem(player, code));
                return;
            }
            // The two-argument remove clears the entry only if it still maps to this attempt's
            // future. Completing the future then wakes every redeem queued on it.
            Runnable release = () -> {
                redeeming.remove(voucher.id(), written);
                written.complete(null);
            };
            core.storage().vouchers().usesBy(voucher.id(), player.getUniqueId()).thenAccept(used -> {
                // A usesPerPlayer of zero or less means no per-player limit. With a limit of 1 and
                // one earlier use, 1 >= 1 gives already-used.
                if (voucher.usesPerPlayer() > 0 && used >= voucher.usesPerPlayer()) {
                    release.run();
                    reply(player, "voucher.already-used");
                    return;
                }
                // The lock is released when recordUse finishes, whether it succeeded or failed, so
                // a queued redeem re-reads the voucher only after this use is stored.
                core.storage().vouchers().recordUse(voucher.id(), player.getUniqueId(), now)
                        .whenComplete((done, error) -> release.run());
                // Actions and the success message are scheduled on the player's entity scheduler
                // without waiting for recordUse to finish.
                core.scheduler().entity(player, () -> {
                    actions.run(player, voucher.actions());
                    core.messages().send(player, "voucher.redeemed", "id", voucher.id());
                });
                // The audit entry keeps both the voucher id and the code the player typed.
                core.audit().record(player, "voucher-redeem", voucher.id(), code);
            }).exceptionally(error -> {
                release.run();
                return null;
            });
        });
    }

    private void reply(Player player, String key) {
        // Redeem calls this from storage callbacks, so the message is handed to the player's
        // entity scheduler.
        core.scheduler().entity(player, () -> core.messages().send(player, key));
    }

    /** {@code /redeem <code>}. */
    static final class RedeemCommand extends ShadowCommand {
        private final VoucherModule module;

        RedeemCommand(ShadowCore core, VoucherModule module) {
            super(core, "redeem");
            this.module = module;
            aliases("code");
            description("Redeem a code");
            permission("shadowessentials.command.redeem");
            playerOnly();
            // Copies the value loaded in onEnable, so later changes to the field do not reach this
            // command.
            cooldown("redeem", module.redeemCooldown());
        }

        @Override protected void run(CommandCtx ctx) {
            // Only the first argument is used, and surrounding whitespace is trimmed before the
            // lookup.
            String code = ctx.str(0);
            if (code == null) { ctx.msg("voucher.redeem-usage"); return; }
            module.redeem(ctx.player(), code.trim());
        }
    }

    /** {@code /voucher create|list|info|delete|bulk}. */
    static final class VoucherCommand extends ShadowCommand {
        private final VoucherModule module;

        VoucherCommand(ShadowCore core, VoucherModule module) {
            super(core, "voucher");
            this.module = module;
            description("Manage redeemable codes");
            permission("shadowessentials.admin.voucher");
            audited();
        }

        @Override protected void run(CommandCtx ctx) {
            // No argument, or any unknown word, falls through to list.
            switch (ctx.str(0, "list").toLowerCase(Locale.ROOT)) {
                case "create" -> create(ctx);
                case "info" -> info(ctx);
                case "delete" -> delete(ctx);
                case "bulk" -> bulk(ctx);
                default -> list(ctx);
            }
        }

        private void create(CommandCtx ctx) {
            String id = ctx.str(1);
            if (id == null) { ctx.msg("voucher.create-usage"); ctx.msg("voucher.create-example"); return; }
            // rest(2) is everything after the id. If it is blank, there are no actions and no
            // flags.
            String rest = ctx.rest(2);
            if (rest.isBlank()) { ctx.msg("voucher.create-no-actions"); return; }
            // Flags may appear anywhere; everything else is the action chain.
            int maxUses = -1;
            int perPlayer = 1;
            Duration expires = null;
            StringBuilder actionChain = new StringBuilder();
            // For "give diamond --uses 5 say hi", maxUses becomes 5 and the action chain becomes
            // "give diamond say hi".
            String[] parts = rest.split(" ");
            for (int i = 0; i < parts.length; i++) {
                switch (parts[i]) {
                    case "--uses" -> { if (i + 1 < parts.length) maxUses = parseInt(parts[++i], -1); }
                    case "--per-player" -> { if (i + 1 < parts.length) perPlayer = parseInt(parts[++i], 1); }
                    // The expiry is a duration, turned below into an absolute time of now plus its
                    // milliseconds. One day from time t gives t + 86400000.
                    case "--expires" -> { if (i + 1 < parts.length) expires = TimeUtil.parse(parts[++i]); }
                    default -> { if (!actionChain.isEmpty()) actionChain.append(' '); actionChain.append(parts[i]); }
                }
            }
            String code = module.generateCode();
            long now = System.currentTimeMillis();
            // The id is stored lower-cased, with zero uses, active, and with the sender's name and
            // the current time.
            Records.VoucherRecord voucher = new Records.VoucherRecord(
                    id.toLowerCase(Locale.ROOT), code, actionChain.toString(),
                    maxUses, perPlayer, 0, expires == null ? null : now + expires.toMillis(),
                    ctx.sender().getName(), now, true);
            // Replies wait for the save to complete and then run on the global scheduler.
            core.storage().vouchers().save(voucher).thenRun(() -> core.scheduler().global(() -> {
                core.messages().send(ctx.sender(), "voucher.created", "id", voucher.id(), "code", code);
                // Click-to-copy: the code carries real chat components so the sender can grab it in one click
                core.messages().send(ctx.sender(), "voucher.copy",
                        "code", ChatButtons.copy(core, ctx.sender(),
                                Component.text(code), code, "voucher.copy-hover"));
            }));
        }

        private void bulk(CommandCtx ctx) {
            String id = ctx.str(1);
            // A missing or non-numeric amount reads as 0 and shows usage, as does a negative
            // amount.
            int amount = ctx.intOr(2, 0);
            if (id == null || amount <= 0) { ctx.msg("voucher.bulk-usage"); return; }
            // The template lookup and the full voucher list load together. The lambda runs once
            // both have finished.
            core.storage().vouchers().byId(id).thenAcceptBoth(core.storage().vouchers().all(), (template, existing) -> {
                if (template == null) { core.messages().send(ctx.sender(), "voucher.unknown"); return; }
                // A later run goes on from the highest index already stored, so it never
                // overwrites the codes an earlier run handed out.
                String prefix = template.id() + "-";
                int first = 0;
                for (Records.VoucherRecord voucher : existing) {
                    String index = voucher.id().startsWith(prefix) ? voucher.id().substring(prefix.length()) : "";
                    // Only suffixes of 1 to 9 digits count, which keeps parseInt inside int range.
                    // With summer-0 and summer-4 stored, first becomes 5 and the new ids run
                    // summer-5, summer-6 and so on.
                    if (index.matches("\\d{1,9}")) first = Math.max(first, Integer.parseInt(index) + 1);
                }
                List<String> codes = new ArrayList<>(amount);
                long now = System.currentTimeMillis();
                // At most 1000 vouchers are made per run. Each is single-use, one per player, and
                // copies the template's actions and expiry time.
                for (int i = 0; i < Math.min(amount, 1000); i++) {
                    String code = module.generateCode();
                    codes.add(code);
                    // Each save is started and not waited on, so the summary below goes out as
                    // soon as the loop ends.
                    core.storage().vouchers().save(new Records.VoucherRecord(
                            prefix + (first + i), code, template.actions(), 1, 1,
                            0, template.expiresAt(), ctx.sender().getName(), now, true));
                }
                core.scheduler().global(() -> {
                    core.messages().send(ctx.sender(), "voucher.bulk-created", "count", String.valueOf(codes.size()));
                    // Only the first 10 codes are echoed. With 25 made, 10 are shown and bulk-more
                    // reports 15.
                    for (String code : codes.subList(0, Math.min(10, codes.size()))) {
                        core.messages().send(ctx.sender(), "voucher.bulk-code", "code", code);
                    }
                    if (codes.size() > 10) {
                        core.messages().send(ctx.sender(), "voucher.bulk-more", "count", String.valueOf(codes.size() - 10));
                    }
                });
            });
        }

        private void list(CommandCtx ctx) {
            // Once storage returns the list, the replies run on the global scheduler.
            core.storage().vouchers().all().thenAccept(vouchers -> core.scheduler().global(() -> {
                if (vouchers.isEmpty()) { core.messages().send(ctx.sender(), "voucher.list-empty"); return; }
                core.messages().send(ctx.sender(), "voucher.list-header", "count", String.valueOf(vouchers.size()));
                for (Records.VoucherRecord v : vouchers) {
                    // Each entry shows uses against the maximum, or the unlimited text when
                    // maxUses is negative.
                    core.messages().send(ctx.sender(), "voucher.list-entry", "id", v.id(),
                            "used", String.valueOf(v.used()),
                            "max", v.maxUses() < 0 ? core.messages().render(ctx.sender(), "voucher.unlimited") : String.valueOf(v.maxUses()));
                }
            }));
        }

        private void info(CommandCtx ctx) {
            String id = ctx.str(1);
            if (id == null) { ctx.msg("voucher.info-usage"); return; }
            // A voucher that storage does not find gets the unknown reply, sent from the global
            // scheduler.
            core.storage().vouchers().byId(id).thenAccept(voucher -> core.scheduler().global(() -> {
                if (voucher == null) { core.messages().send(ctx.sender(), "voucher.unknown"); return; }
                core.messages().send(ctx.sender(), "voucher.info-id", "id", voucher.id());
                core.messages().send(ctx.sender(), "voucher.info-code", "code", voucher.code());
                core.messages().send(ctx.sender(), "voucher.info-actions", "actions", voucher.actions());
                core.messages().send(ctx.sender(), "voucher.info-used", "used", String.valueOf(voucher.used()),
                        "max", voucher.maxUses() < 0 ? core.messages().render(ctx.sender(), "voucher.unlimited") : String.valueOf(voucher.maxUses()));
            }));
        }

        private void delete(CommandCtx ctx) {
            String id = ctx.str(1);
            if (id == null) { ctx.msg("voucher.delete-usage"); return; }
            Player player = ctx.playerOrNull();
            // The deleted message is sent only after storage reports the delete as done.
            Runnable work = () -> core.storage().vouchers().delete(id).thenRun(() ->
                    core.scheduler().global(() -> core.messages().send(ctx.sender(), "voucher.deleted", "id", id)));
            // Players must confirm through the confirmation service. Console and other non-player
            // senders delete at once.
            if (player != null) {
                core.confirmations().ask(player, "voucher.delete-confirm", work, "id", id);
            } else {
                work.run();
            }
        }

        /**
         * Used for the create flags. Anything that is not a plain int, including an out-of-range
         * number, returns the fallback.
         */
        private static int parseInt(String value, int fallback) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Only the subcommand name is completed, and later arguments get no suggestions.
            if (index == 0) return List.of("create", "list", "info", "delete", "bulk");
            return List.of();
        }
    }
}
