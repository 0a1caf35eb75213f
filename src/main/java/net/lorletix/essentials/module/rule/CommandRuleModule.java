package net.lorletix.essentials.module.rule;

import java.util.List;

import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Command rules: a per rule wait between uses and a price on the command.
 *
 * <p>A rule that is listening is charged, and the command is run again through the marker, so the
 * handler runs once and only when everything was paid.
 */
public final class CommandRuleModule implements net.lorletix.essentials.core.module.Module {

    private CommandRuleService rules;

    @Override
    public String id() {
        return "command-rules";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext ctx) {
        // The service is built and configured before it is published or the listener is
        // registered, so neither ever sees an empty rule set.
        rules = new CommandRuleService(ctx.core());
        rules.configure(ctx.config());
        ctx.publish(CommandRuleService.class, rules);

        ctx.listener(new CommandRuleListener(rules));
        ctx.command("cooldowns", new CooldownsCommand(ctx.core(), rules));

        // Players already online when the module enables, such as after a plugin reload, get no
        // join event, so their marks are loaded here.
        for (Player online : Bukkit.getOnlinePlayers()) rules.load(online.getUniqueId());
        ctx.logger().info("Command rules loaded: " + rules.rules().size());
    }

    @Override
    public void onReload(ModuleContext ctx) {
        // Only the rules are rebuilt. Marks in memory stay, keyed by rule id, so a renamed rule
        // starts fresh.
        rules.configure(ctx.config());
    }
}
