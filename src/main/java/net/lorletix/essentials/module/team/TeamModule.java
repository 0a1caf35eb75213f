/*
 * Plugs the team feature into the module system: onEnable builds one TeamService, configures and
 * loads it, publishes it, then registers the quit listener and both commands around that same
 * instance. Reload reconfigures and reloads the existing service, and disable saves it only if
 * enable has run.
 */
package net.lorletix.essentials.module.team;

import java.util.List;

import net.lorletix.essentials.core.module.ModuleContext;

/**
 * Teams — small named groups with chat, invites and roles.
 */
public final class TeamModule implements net.lorletix.essentials.core.module.Module {

    /** Lives from enable to disable. */
    private TeamService teams;

    @Override
    public String id() {
        return "teams";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        teams = new TeamService(context.core());
        teams.configure(context.config());
        // Config is applied before load, both on enable and on reload.
        teams.load();

        context.publish(TeamService.class, teams);

        context.listener(new TeamListener(teams));
        context.command("team", new TeamCommand(context.core(), teams));
        context.command("teamchat", new TeamCommand.TeamChat(context.core(), teams));

        context.logger().info("Teams loaded: " + teams.all().size());
    }

    @Override
    public void onReload(ModuleContext context) {
        teams.configure(context.config());
        teams.load();
    }

    @Override
    public void onDisable() {
        if (teams != null) teams.save();
    }
}
