package net.lorletix.essentials.module.rules;

import java.util.List;

import net.lorletix.essentials.core.module.ModuleContext;

/**
 * Rules — the server rules from {@code rules.yml}, shown either as a GUI (one item per rule, each with
 * its own icon, in the order of the file) or as plain lines in chat, through {@code /rules}.
 */
public final class RulesModule implements net.lorletix.essentials.core.module.Module {

    private RulesService rules;

    @Override public String id() { return "rules"; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext ctx) {
        rules = new RulesService(ctx.core());
        rules.load();
        // Published so other modules read this same instance and its list.
        ctx.publish(RulesService.class, rules);

        ctx.command("rules", new RulesCommand(ctx.core(), rules));
        ctx.logger().info("Rules loaded: " + rules.rules().size());
    }

    @Override
    public void onReload(ModuleContext ctx) {
        // Reuses the instance made in onEnable, so the command and the published service see the
        // reloaded list.
        rules.load();
    }
}
