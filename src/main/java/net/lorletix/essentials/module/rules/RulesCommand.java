package net.lorletix.essentials.module.rules;

import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;

import org.bukkit.entity.Player;

/** /rules [chat|gui|reload]. Players default to the configured view; console gets chat. */
public final class RulesCommand extends ShadowCommand {

    private final RulesService rules;

    RulesCommand(ShadowCore core, RulesService rules) {
        super(core, "rules");
        this.rules = rules;
        description("Read the server rules");
        permission("shadowessentials.command.rules");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // Reload is let through even when the rules are off or empty, so a fixed rules.yml can
        // still be read back in without a restart.
        if (!rules.enabled() && !ctx.str(0, "").toLowerCase(Locale.ROOT).equals("reload")) throw ctx.fail("rules-book.empty");

        String arg = ctx.str(0, "").toLowerCase(Locale.ROOT);
        Player player = ctx.playerOrNull();

        if (arg.equals("reload")) {
            if (!ctx.sender().hasPermission("shadowessentials.command.rules.reload"))
                throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.rules.reload");
            // Read the file again from disk before the rules are rebuilt from it.
            if (core.configs().get("rules.yml") != null) core.configs().get("rules.yml").reload();
            rules.load();
            ctx.msg("rules-book.reloaded", "count", String.valueOf(rules.rules().size()));
            return;
        }

        // Chat is used for an explicit chat or list, for the console, or for no argument when the
        // configured default is chat. "gui" or any other word opens the menu.
        boolean chat = arg.equals("chat") || arg.equals("list")
                || player == null                       // console can't use an inventory
                || (arg.isEmpty() && rules.defaultView() == RulesService.View.CHAT);
        if (chat) { inChat(ctx); return; }

        new RulesMenu(core, player, rules).open();
    }

    /** The rules printed straight to chat — the usual one-line form, in order. */
    private void inChat(CommandCtx ctx) {
        if (!rules.chatHeader().isBlank()) ctx.raw(rules.chatHeader());
        // Numbering starts at 1 and follows list order, the same numbers the menu shows.
        int number = 0;
        for (RulesService.Rule rule : rules.rules()) {
            number++;
            ctx.raw((rules.numbered() ? "&8" + number + ". &r" : "") + rule.chatLine());
            // A rule with a long-form body expands under its headline; a plain one stays a single line
            for (String line : rule.lines()) ctx.raw("  " + line);
        }
        if (!rules.chatFooter().isBlank()) ctx.raw(rules.chatFooter());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int arg, String partial) {
        if (arg != 0) return List.of();
        // A mutable copy, because List.of cannot take the optional reload entry. "list" works as
        // an argument but is not offered here.
        List<String> subs = new java.util.ArrayList<>(List.of("chat", "gui"));
        if (ctx.sender().hasPermission("shadowessentials.command.rules.reload")) subs.add("reload");
        return subs;
    }
}
