/*
 * Builds the StandService, loads its config, presets and library, then publishes it as a service
 * and registers its listener and command. Reload repeats the loading on the same service instance.
 */
package net.lorletix.essentials.module.armorstand;

import java.util.List;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.module.ModuleContext;

public final class ArmorStandModule implements net.lorletix.essentials.core.module.Module {

    private StandService service;

    @Override
    public String id() {
        return "armorstand";
    }

    @Override
    public List<String> dependsOn() {
        return List.of("core");
    }

    
    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();

        this.service = new StandService(core);
        service.configure(context.config());
        service.loadPresets();
        service.library.load();

        context.publish(StandService.class, service);
        context.listener(new StandListener(core, service));

        StandCommand command = new StandCommand(core, service);
        context.command("armorstand", command);
        // Runs after registration so the service learns the name the command was registered under.
        service.commandName(command.name());

        context.logger().info("Armor stand poses loaded: " + service.presets.size());
    }

    
    @Override
    public void onReload(ModuleContext context) {
        service.configure(context.config());
        service.loadPresets();
        // Pending library writes are flushed before reloading, so they are saved before the stored
        // data is read back.
        service.library.flushNow();
        service.library.load();
    }

    @Override
    public void onDisable() {
        // Null when onEnable never ran.
        if (service != null) {
            service.shutdown();
        }
    }
}
