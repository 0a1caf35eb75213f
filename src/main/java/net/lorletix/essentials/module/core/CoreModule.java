package net.lorletix.essentials.module.core;

import java.time.Duration;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.ui.ConfirmCommand;
import net.lorletix.essentials.core.ui.InputCommand;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.entity.Player;

/**
 * Always-on core: profile lifecycle, storage timers, command plumbing, and the
 * introspection commands ({@code shadowessentials}, {@code lang}).
 */
public final class CoreModule implements net.lorletix.essentials.core.module.Module {

    private ProfileService profiles;
    private ProfileListener listener;

    @Override public String id() { return "core"; }

    @Override public boolean enabledByDefault() { return true; }

    @Override
    public void onEnable(ModuleContext ctx) {
        profiles = new ProfileService(ctx.core());
        ctx.publish(ProfileService.class, profiles);

        // Only online players resolve to a locale; console, offline players and players with no
        // chosen tag give null.
        ctx.core().messages().localeResolver(sender -> {
            if (sender instanceof Player player) return profiles.localeTagOf(player.getUniqueId());
            return null;
        });

        listener = new ProfileListener(ctx.core(), profiles);
        ctx.listener(listener);

        // Autosave every 5 minutes.
        long autosaveTicks = 20L * 60 * 5;
        // 6000 ticks, assuming 20 ticks per second; this only queues saves for online profiles and
        // then flushes.
        ctx.timer(profiles::saveAll, autosaveTicks, autosaveTicks);

        Duration flushEvery = Duration.ofSeconds(30);
        ConfigFile mainConfig = ctx.core().configs().main();
        // Without a main config the 30-second default stands; a configured value replaces it.
        if (mainConfig != null) {
            flushEvery = mainConfig.getDuration("storage.flush-interval", flushEvery);
        }
        // Floors the flush period at 20 ticks, so a configured "0s" or a tiny value cannot run the
        // flush every tick.
        long flushTicks = Math.max(20L, TimeUtil.toTicks(flushEvery));
        ctx.timer(() -> ctx.core().storage().flush(), flushTicks, flushTicks);

        // Drop stale cooldown entries once in a while.
        long purgeTicks = 20L * 60 * 5;
        ctx.timer(() -> ctx.core().cooldowns().purgeExpired(), purgeTicks, purgeTicks);

        // Shared UI-confirmation and chat-input infrastructure.
        ctx.listener(ctx.core().inputs());
        ctx.commandAlways(new ConfirmCommand(ctx.core(), ctx.core().confirmations()));
        ctx.commandAlways(new InputCommand(ctx.core(), ctx.core().inputs()));

        ctx.commandAlways(new ShadowEssentialsCommand(ctx.core(), profiles));
        ctx.commandAlways(new LangCommand(ctx.core(), profiles));
    }

    /**
     * Keeps the profiles, listener, timers and commands: a fresh ProfileService would lose the
     * online players, and /se and /lang could not be registered again.
     */
    @Override
    public void onReload(ModuleContext ctx) {
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that runs without a prior enable.
        if (profiles != null) profiles.saveAllBlocking();
    }

    public ProfileService profiles() { return profiles; }
}
