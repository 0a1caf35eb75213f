/*
 * Handles the motd command, where the first argument picks preview, icons, reload or maintenance,
 * and anything else (including no argument) shows a preview. Each subcommand reads or changes
 * state on the module or its icon loader and reports back through message keys.
 */
package net.lorletix.essentials.module.motd;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

/** {@code /motd}: preview what the server list will show, list icons, reload, and maintenance. */
final class MotdCommand extends ShadowCommand {

    private final MotdModule module;

    MotdCommand(ShadowCore core, MotdModule module) {
        super(core, "motd");
        this.module = module;
        description("Preview and manage the server list entry");
        permission("shadowessentials.command.motd");
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument becomes "preview", and unknown words also land in the default
        // branch.
        String sub = ctx.str(0, "preview").toLowerCase(Locale.ROOT);
        switch (sub) {
            case "maintenance" -> maintenance(ctx);
            case "reload" -> reload(ctx);
            case "icons" -> icons(ctx);
            default -> preview(ctx);
        }
    }

    private void preview(CommandCtx ctx) {
        ctx.msg("motd.preview-header");
        // The preview uses the sender as placeholder context only when it is a player. It goes
        // through the same page selection as pings, so in ORDERED mode each preview advances the
        // rotation.
        for (Component line : module.preview(ctx.playerOrNull())) {
            ctx.sender().sendMessage(line);
        }
        ctx.msg("motd.preview-footer",
                "count", String.valueOf(module.messageCount()),
                "icons", String.valueOf(module.icons().size()),
                "state", ctx.text(module.maintenance() ? "motd.state-maintenance" : "motd.state-normal"));
    }

    private void icons(CommandCtx ctx) {
        if (module.icons().isEmpty()) {
            // Only the folder's own name is shown, not its full path.
            ctx.msg("motd.no-icons", "folder", module.icons().folder().getName());
            return;
        }
        ctx.msg("motd.icon-header", "count", String.valueOf(module.icons().size()));
        for (String name : module.icons().names()) {
            ctx.msg("motd.icon-entry", "name", name);
        }
    }

    private void reload(CommandCtx ctx) {
        // Only the icons are reloaded here; the MOTD configuration is not reread.
        module.icons().load();
        ctx.msg("motd.reloaded", "icons", String.valueOf(module.icons().size()));
    }

    private void maintenance(CommandCtx ctx) {
        String value = ctx.str(1);
        // With no second argument the state is toggled; otherwise only "on" or "true" (any case)
        // enables it, so "yes" or a typo turns maintenance off.
        boolean next = value == null
                ? !module.maintenance()
                : value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true");

        // The flag lives only in memory, and the next config read resets it from
        // maintenance.enabled.
        module.maintenance(next);
        ctx.msg(next ? "motd.maintenance-on" : "motd.maintenance-off");
        core.audit().record(ctx.sender(), "motd-maintenance", null, String.valueOf(next));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            return List.of("preview", "icons", "reload", "maintenance");
        }
        // Suggestions are fixed lists; the partial argument is not used to filter them.
        if (index == 1 && "maintenance".equalsIgnoreCase(ctx.str(0))) {
            return List.of("on", "off");
        }
        return List.of();
    }
}
