/*
 * Registers the player utility commands and the nickname service when the module is enabled.
 * onEnable builds each command once and hands it to the module context. It keeps the nickname
 * service, heal and repair instances in fields so onReload can push new configuration into them
 * later. Commands that change another player's state do that work inside
 * core.scheduler().entityNow for the target and send their messages from inside that task. Profile
 * and vanish support come from core.serviceOrNull, so each use is guarded against that service
 * being absent.
 */
package net.lorletix.essentials.module.player;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.module.ModuleContext;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.TimeUtil;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;
import net.lorletix.essentials.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Everyday utility commands affecting a player's state.
 */
public final class PlayerModule implements net.lorletix.essentials.core.module.Module {

    /**
     * These three fields hold the only instances that read configuration, so onReload can reach
     * them; they stay null until onEnable has run.
     */
    private NickService nicks;
    private HealCommand heal;
    private RepairCommand repair;

    @Override
    public String id() {
        return "player";
    }

    @Override
    public List<String> dependsOn() {
        // Profile and profile-service types used below live in the core module package, which is
        // listed as the only dependency.
        return List.of("core");
    }

    @Override
    public void onEnable(ModuleContext context) {
        ShadowCore core = context.core();

        nicks = new NickService(core);
        // The service is configured before it is published, so anything that obtains it through
        // the context gets it with settings applied.
        nicks.configure(context.config());
        context.publish(NickService.class, nicks);
        context.listener(new NickListener(core, nicks));
        context.command("nick", new NickCommand(core, nicks));
        context.command("realname", new NickCommand.RealNameCommand(core, nicks));

        heal = new HealCommand(core);
        // Applied straight after construction; until then the heal flags keep their field defaults
        // and no config-driven cooldown is set.
        heal.applyConfig(context.config());
        context.command("heal", heal);
        context.command("feed", new FeedCommand(core));
        context.command("fly", new FlyCommand(core));
        context.command("god", new GodCommand(core));
        context.command("gamemode", new GameModeCommand(core));
        context.command("speed", new SpeedCommand(core));
        repair = new RepairCommand(core);
        // The constructor already sets a 30 second cooldown; this call replaces it with the
        // configured value.
        repair.applyConfig(context.config());
        context.command("repair", repair);
        context.command("hat", new HatCommand(core));
        context.command("more", new MoreCommand(core));
        // The kind must be one the ContainerCommand constructor knows, or it throws
        // IllegalArgumentException and onEnable stops at this line.
        context.command("workbench", new ContainerCommand(core, "workbench", List.of("craft", "wb")));
        context.command("enderchest", new ContainerCommand(core, "enderchest", List.of("ec")));
        context.command("trash", new TrashCommand(core));
        context.command("invsee", new InvseeCommand(core));
        context.command("clearinventory", new ClearInventoryCommand(core));
        context.command("suicide", new SuicideCommand(core));
        context.command("ping", new PingCommand(core));
        context.command("seen", new SeenCommand(core));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Each null check lets a reload that arrives before onEnable do nothing instead of
        // failing.
        if (nicks != null) {
            nicks.configure(context.config());
        }
        if (heal != null) {
            heal.applyConfig(context.config());
        }
        if (repair != null) {
            repair.applyConfig(context.config());
        }
    }

    /**
     * Builds a new list of every online player's name on each call, with no filtering by the
     * partial text; the tab completers below return it for player arguments.
     */
    private static List<String> onlineNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    // ------------------------------------------------------------------
    // Health
    // ------------------------------------------------------------------

    static final class HealCommand extends ShadowCommand {

        /**
         * Each flag defaults to true and is overwritten by applyConfig; run reads them inside the
         * scheduled task, so the values in effect when that task runs are the ones used.
         */
        private boolean restoreHealth = true;
        private boolean restoreHunger = true;
        private boolean clearEffects = true;
        private boolean extinguish = true;

        HealCommand(ShadowCore core) {
            super(core, "heal");
            description("Restore health, hunger and clear effects");
            permission("shadowessentials.command.heal");
        }

        void applyConfig(ConfigFile config) {
            // A null config keeps the previous flags and cooldown unchanged rather than resetting
            // them to defaults.
            if (config == null) {
                return;
            }
            // The cooldown key is "heal" and defaults to 60 seconds when the entry is missing.
            cooldown("heal", config.getDuration("heal.cooldown", Duration.ofSeconds(60)));
            restoreHealth = config.getBool("heal.restore-health", true);
            restoreHunger = config.getBool("heal.restore-hunger", true);
            clearEffects = config.getBool("heal.clear-effects", true);
            extinguish = config.getBool("heal.extinguish", true);
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Argument 0, when given, names the target; otherwise the sender is the target.
            Player target = ctx.onlinePlayerOrSelf(0);
            // All entity changes and the messages run inside this task for the target rather than
            // directly in run.
            core.scheduler().entityNow(target, () -> {
                if (restoreHealth) {
                    AttributeInstance maxHealth = target.getAttribute(Attribute.MAX_HEALTH);
                    // Health is set to the target's max-health attribute value, or 20.0 when the
                    // attribute is absent; a player whose max health is 40 is set to 40, not 20.
                    target.setHealth(maxHealth == null ? 20.0 : maxHealth.getValue());
                }
                if (restoreHunger) {
                    target.setFoodLevel(20);
                    // Food level 20 and saturation 20 fill both the hunger bar and the hidden
                    // saturation reserve.
                    target.setSaturation(20f);
                }
                if (extinguish) {
                    target.setFireTicks(0);
                }
                if (clearEffects) {
                    // Each active effect is removed by its type, so all current potion effects are
                    // gone once the loop finishes.
                    target.getActivePotionEffects().forEach(effect -> target.removePotionEffect(effect.getType()));
                }

                // playerOrNull is null for a non-player sender, so a console heal always takes the
                // else branch and the target is told the console's name.
                if (target.equals(ctx.playerOrNull())) {
                    ctx.msg("player.healed");
                } else {
                    ctx.msg("player.healed-other", "player", target.getName());
                    core.messages().send(target, "player.healed-by", "player", ctx.sender().getName());
                }
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class FeedCommand extends ShadowCommand {

        FeedCommand(ShadowCore core) {
            super(core, "feed");
            aliases("eat");
            description("Restore hunger");
            permission("shadowessentials.command.feed");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            core.scheduler().entityNow(target, () -> {
                // Same hunger refill as heal, with no cooldown and no config flags; unlike heal, a
                // different target gets no message.
                target.setFoodLevel(20);
                target.setSaturation(20f);
                if (target.equals(ctx.playerOrNull())) {
                    ctx.msg("player.fed");
                } else {
                    ctx.msg("player.fed-other", "player", target.getName());
                }
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    // ------------------------------------------------------------------
    // Toggles
    // ------------------------------------------------------------------

    static final class FlyCommand extends ShadowCommand {

        FlyCommand(ShadowCore core) {
            super(core, "fly");
            description("Toggle flight");
            permission("shadowessentials.command.fly");
        }

        @Override
        protected void run(CommandCtx ctx) {
            // A lone "on" or "off" is the sender's own state, not a player name.
            int state = ctx.size() == 1 && ctx.str(0).matches("(?i)on|off") ? 0 : 1;
            // Examples: "/fly on" takes state 0, so the sender must be a player and index 0 holds
            // the state; "/fly Steve" and "/fly Steve off" take state 1, reading the target from
            // index 0 and the state from index 1.
            Player target = state == 0 ? ctx.player() : ctx.onlinePlayerOrSelf(0);
            // Any state argument other than "on" (case-insensitive) means off, so "off", "no" or
            // a typo all disable flight; with no argument the current state is toggled.
            Boolean wanted = ctx.has(state) ? ctx.str(state).equalsIgnoreCase("on") : null;
            // The toggle runs on the target's scheduler because it reads and changes the target's
            // flight state.
            core.scheduler().entityNow(target, () -> toggle(ctx, target, wanted));
        }

        private void toggle(CommandCtx ctx, Player target, Boolean wanted) {
            // With no explicit state the current allow-flight value is flipped; an explicit state
            // is applied even if it matches the current one.
            boolean enable = wanted != null ? wanted : !target.getAllowFlight();
            target.setAllowFlight(enable);
            // Only a player who is in the air when flight is disabled is dropped and given the 60
            // tick grace, which is three seconds at 20 ticks per second.
            if (!enable && target.isFlying()) {
                target.setFlying(false);
                // Grant a moment of grace so the player does not take fall damage.
                target.setNoDamageTicks(60);
            }
            {
                boolean flying = enable;
                // The new state is stored as the FLY profile flag only when the profile service
                // exists and holds a profile for the target; otherwise this step is skipped.
                ProfileService profiles = core.serviceOrNull(ProfileService.class);
                if (profiles != null) {
                    profiles.of(target.getUniqueId())
                            .ifPresent(profile -> profile.flag(PlayerProfile.Flag.FLY, flying));
                }
                // The target is always told the new state; the sender gets a separate line only
                // when the target is someone else.
                core.messages().send(target, flying ? "player.fly-on" : "player.fly-off");
                if (!target.equals(ctx.playerOrNull())) {
                    ctx.msg("player.fly-other", "player", target.getName(),
                            "state", ctx.text(flying ? "player.fly-state-on" : "player.fly-state-off"));
                }
            }
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // Index 0 completes only player names, although a lone "on" or "off" is also accepted
            // there by run.
            if (index == 0) {
                return onlineNames();
            }
            return index == 1 ? List.of("on", "off") : List.of();
        }
    }

    static final class GodCommand extends ShadowCommand {

        GodCommand(ShadowCore core) {
            super(core, "god");
            description("Toggle invulnerability");
            permission("shadowessentials.command.god");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            core.scheduler().entityNow(target, () -> {
                // There is no state argument: each use flips invulnerability, and only the target
                // receives a message.
                boolean enable = !target.isInvulnerable();
                target.setInvulnerable(enable);
                ProfileService profiles = core.serviceOrNull(ProfileService.class);
                if (profiles != null) {
                    // Mirrored into the GOD profile flag when a profile is available, as the fly
                    // command does with FLY.
                    profiles.of(target.getUniqueId())
                            .ifPresent(profile -> profile.flag(PlayerProfile.Flag.GOD, enable));
                }
                core.messages().send(target, enable ? "player.god-on" : "player.god-off");
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class GameModeCommand extends ShadowCommand {

        GameModeCommand(ShadowCore core) {
            super(core, "gamemode");
            aliases("gm");
            description("Change game mode");
            permission("shadowessentials.command.gamemode");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String raw = ctx.str(0);
            // ctx.str returns null for a missing argument here, which prints usage instead of
            // failing.
            if (raw == null) {
                ctx.msg("player.gamemode-usage");
                return;
            }
            // Lowercasing with Locale.ROOT keeps the mapping independent of the server locale;
            // "SP" becomes "sp" and maps to SPECTATOR, and "3" does the same.
            GameMode mode = switch (raw.toLowerCase(Locale.ROOT)) {
                case "0", "s", "survival" -> GameMode.SURVIVAL;
                case "1", "c", "creative" -> GameMode.CREATIVE;
                case "2", "a", "adventure" -> GameMode.ADVENTURE;
                case "3", "sp", "spectator" -> GameMode.SPECTATOR;
                default -> null;
            };
            if (mode == null) {
                // ctx.fail yields the exception that is thrown, so an unknown mode such as "5"
                // ends the command here.
                throw ctx.fail("player.unknown-gamemode", "mode", raw);
            }

            // The mode comes first, so the optional target name is argument 1.
            Player target = ctx.onlinePlayerOrSelf(1);
            // The message key is built from the enum name, so CREATIVE becomes
            // "player.mode-creative", one key per game mode.
            MessageService.Line modeName = new MessageService.Line(
                    "player.mode-" + mode.name().toLowerCase(Locale.ROOT));
            core.scheduler().entityNow(target, () -> {
                target.setGameMode(mode);
                core.messages().send(target, "player.gamemode-set", "mode", modeName);
                if (!target.equals(ctx.playerOrNull())) {
                    ctx.msg("player.gamemode-other", "player", target.getName(), "mode", modeName);
                }
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return List.of("survival", "creative", "adventure", "spectator");
            }
            return index == 1 ? onlineNames() : List.of();
        }
    }

    static final class SpeedCommand extends ShadowCommand {

        SpeedCommand(ShadowCore core) {
            super(core, "speed");
            description("Change walk or fly speed");
            permission("shadowessentials.command.speed");
            // Player-only, since both branches below change the sender's own speed through
            // ctx.player().
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            String first = ctx.str(0);
            if (first == null) {
                ctx.msg("player.speed-usage");
                return;
            }
            boolean fly;
            String amountRaw;
            // An explicit "walk" or "fly" picks the speed type and reads the amount from argument
            // 1; otherwise the type follows whether the sender is flying and argument 0 is the
            // amount, so "/speed 5" while airborne sets fly speed.
            if (first.equalsIgnoreCase("walk") || first.equalsIgnoreCase("fly")) {
                fly = first.equalsIgnoreCase("fly");
                amountRaw = ctx.str(1);
            } else {
                fly = ctx.player().isFlying();
                amountRaw = first;
            }
            if (amountRaw == null) {
                ctx.msg("player.speed-usage");
                return;
            }
            float value;
            try {
                value = Float.parseFloat(amountRaw);
            } catch (NumberFormatException e) {
                throw ctx.fail("player.invalid-speed", "value", amountRaw);
            }
            // User values run from 0 to 10 and are divided by 10 to get the 0.0 to 1.0 range
            // passed to the setters; "25" clamps to 10 and gives 1.0, "-3" clamps to 0 and gives
            // 0.0, and "5" gives 0.5.
            value = Math.max(0f, Math.min(10f, value));
            float normalized = value / 10f;

            Player player = ctx.player();
            if (fly) {
                player.setFlySpeed(normalized);
            } else {
                player.setWalkSpeed(normalized);
            }
            // The reply shows the clamped value, so "/speed 25" reports 10.0.
            ctx.msg("player.speed-set",
                    "type", ctx.text(fly ? "player.speed-fly" : "player.speed-walk"),
                    "value", String.valueOf(value));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            if (index == 0) {
                return List.of("walk", "fly", "1", "2", "5", "10");
            }
            return index == 1 ? List.of("1", "2", "5", "10") : List.of();
        }
    }

    // ------------------------------------------------------------------
    // Items
    // ------------------------------------------------------------------

    static final class RepairCommand extends ShadowCommand {

        RepairCommand(ShadowCore core) {
            super(core, "repair");
            aliases("fix");
            description("Repair the item in your hand");
            permission("shadowessentials.command.repair");
            playerOnly();
            cooldown("repair", Duration.ofSeconds(30));
        }

        void applyConfig(ConfigFile config) {
            if (config == null) {
                return;
            }
            cooldown("repair", config.getDuration("repair.cooldown", Duration.ofSeconds(30)));
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Only "all", in any case, repairs the whole inventory; "hand", any other word or no
            // argument repairs the main-hand item.
            boolean all = ctx.has(0) && ctx.str(0).equalsIgnoreCase("all");
            if (all) {
                // Repairing everything needs this extra permission on top of the command's own.
                if (!player.hasPermission("shadowessentials.command.repair.all")) {
                    throw ctx.fail("command.no-permission", "perm", "shadowessentials.command.repair.all");
                }
                // Counts only items that were actually changed, because repair returns false for
                // any item already at zero damage.
                int repaired = 0;
                for (ItemStack item : player.getInventory().getContents()) {
                    if (repair(item)) {
                        repaired++;
                    }
                }
                for (ItemStack item : player.getInventory().getArmorContents()) {
                    if (repair(item)) {
                        repaired++;
                    }
                }
                ctx.msg("player.repaired-all", "count", String.valueOf(repaired));
                return;
            }

            ItemStack hand = player.getInventory().getItemInMainHand();
            if (!repair(hand)) {
                // Fails when the hand is empty, the item has no durability, or it is already
                // undamaged.
                throw ctx.fail("player.cannot-repair");
            }
            ctx.msg("player.repaired");
        }

        /**
         * Returns true only after it has changed an item; air, null, items with no maximum
         * durability, meta that is not Damageable and undamaged items all return false without
         * changes.
         */
        private static boolean repair(ItemStack item) {
            if (item == null || item.getType().isAir()) {
                return false;
            }
            if (item.getType().getMaxDurability() <= 0) {
                return false;
            }
            ItemMeta meta = item.getItemMeta();
            if (!(meta instanceof Damageable damageable)) {
                return false;
            }
            if (damageable.getDamage() == 0) {
                return false;
            }
            damageable.setDamage(0);
            // getItemMeta returns a copy, so the reset damage only reaches the item once the meta
            // is written back.
            item.setItemMeta(meta);
            return true;
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            // "hand" is offered for clarity; run treats it the same as giving no argument.
            return index == 0 ? List.of("hand", "all") : List.of();
        }
    }

    static final class HatCommand extends ShadowCommand {

        HatCommand(ShadowCore core) {
            super(core, "hat");
            description("Wear the item in your hand");
            permission("shadowessentials.command.hat");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) {
                throw ctx.fail("player.empty-hand");
            }
            ItemStack helmet = player.getInventory().getHelmet();
            // The whole hand stack, cloned, goes on the head and the old helmet moves to the hand,
            // or air when the helmet slot was empty, so the two items swap places.
            player.getInventory().setHelmet(hand.clone());
            player.getInventory().setItemInMainHand(helmet == null ? new ItemStack(Material.AIR) : helmet);
            ctx.msg("player.hat");
        }
    }

    static final class MoreCommand extends ShadowCommand {

        MoreCommand(ShadowCore core) {
            super(core, "more");
            description("Fill the stack in your hand");
            permission("shadowessentials.command.more");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) {
                throw ctx.fail("player.empty-hand");
            }
            // With no argument the amount defaults to the item's maximum stack size.
            int amount = ctx.intOr(0, hand.getMaxStackSize());
            // Clamped to between 1 and the maximum stack size, so "/more 100" on a 64-stack item
            // gives 64 and "/more 0" leaves a single item.
            hand.setAmount(Math.max(1, Math.min(hand.getMaxStackSize(), amount)));
            ctx.msg("player.more", "amount", String.valueOf(hand.getAmount()));
        }
    }

    static final class ContainerCommand extends ShadowCommand {

        /**
         * The kind selects both the permission in the constructor and the inventory opened in run.
         */
        private final String kind;

        ContainerCommand(ShadowCore core, String kind, List<String> aliases) {
            super(core, kind);
            this.kind = kind;
            aliases(aliases.toArray(new String[0]));
            description("Open a portable " + kind);
            // Only "workbench" and "enderchest" are accepted; any other kind throws here at
            // construction.
            permission(switch (kind) {
                case "workbench" -> "shadowessentials.command.workbench";
                case "enderchest" -> "shadowessentials.command.enderchest";
                default -> throw new IllegalArgumentException(
                        "No permission defined for the container '" + kind + "'");
            });
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            switch (kind) {
                // A null location makes Bukkit use the player's own location, and force true opens
                // the crafting view with no workbench block present.
                case "workbench" -> player.openWorkbench(null, true);
                case "enderchest" -> player.openInventory(player.getEnderChest());
                // Reached only for a kind the constructor would already have rejected.
                default -> ctx.msg("common.not-implemented");
            }
        }
    }

    static final class TrashCommand extends ShadowCommand {

        TrashCommand(ShadowCore core) {
            super(core, "trash");
            aliases("disposal", "bin");
            description("Open a disposal inventory");
            permission("shadowessentials.command.trash");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player player = ctx.player();
            // Each call opens a new 36-slot inventory with no holder; this code keeps no reference
            // to it, so nothing placed inside is stored. The title is rendered for the viewing
            // player.
            player.openInventory(Bukkit.createInventory(
                    null, 36, core.messages().render(player, "player.trash-title")));
        }
    }

    static final class InvseeCommand extends ShadowCommand {

        InvseeCommand(ShadowCore core) {
            super(core, "invsee");
            description("Look inside another player's inventory");
            permission("shadowessentials.command.invsee");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Unlike the other commands, a target is required here and it cannot default to the
            // sender.
            Player target = ctx.onlinePlayer(0);
            // A target holding the protect permission is shielded unless the sender holds the
            // override permission.
            if (target.hasPermission("shadowessentials.invsee.protect")
                    && !ctx.sender().hasPermission("shadowessentials.invsee.override")) {
                throw ctx.fail("player.invsee-protected", "player", target.getName());
            }
            // The viewer is given the target's own inventory object rather than a copy made here.
            ctx.player().openInventory(target.getInventory());
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    // ------------------------------------------------------------------
    // Misc
    // ------------------------------------------------------------------

    static final class ClearInventoryCommand extends ShadowCommand {

        ClearInventoryCommand(ShadowCore core) {
            super(core, "clearinventory");
            aliases("ci", "clear");
            description("Empty an inventory");
            permission("shadowessentials.command.clearinventory");
            // Marked as audited, unlike the other commands in this module.
            audited();
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            // Clearing and both messages run together inside the target's scheduled task,
            // following the same self-versus-other pattern as heal.
            core.scheduler().entityNow(target, () -> {
                target.getInventory().clear();
                if (target.equals(ctx.playerOrNull())) {
                    ctx.msg("player.inventory-cleared");
                } else {
                    ctx.msg("player.inventory-cleared-other", "player", target.getName());
                    core.messages().send(target, "player.inventory-cleared-by",
                            "player", ctx.sender().getName());
                }
            });
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class SuicideCommand extends ShadowCommand {

        SuicideCommand(ShadowCore core) {
            super(core, "suicide");
            description("Kill yourself");
            permission("shadowessentials.command.suicide");
            playerOnly();
        }

        @Override
        protected void run(CommandCtx ctx) {
            // Sets health to zero directly on the sender, without the scheduler used by the
            // commands that target others.
            ctx.player().setHealth(0);
        }
    }

    static final class PingCommand extends ShadowCommand {

        PingCommand(ShadowCore core) {
            super(core, "ping");
            description("Show latency");
            permission("shadowessentials.command.ping");
        }

        @Override
        protected void run(CommandCtx ctx) {
            Player target = ctx.onlinePlayerOrSelf(0);
            // getPing is the client latency in milliseconds as the server reports it.
            ctx.msg("player.ping", "player", target.getName(), "ping", String.valueOf(target.getPing()));
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }

    static final class SeenCommand extends ShadowCommand {

        SeenCommand(ShadowCore core) {
            super(core, "seen");
            description("Show when a player was last online");
            permission("shadowessentials.command.seen");
        }

        @Override
        protected void run(CommandCtx ctx) {
            String name = ctx.str(0);
            if (name == null) {
                ctx.msg("player.seen-usage");
                return;
            }

            // getPlayerExact matches only a full player name, not a prefix.
            Player found = Bukkit.getPlayerExact(name);
            ProfileService profiles = core.serviceOrNull(ProfileService.class);
            // Vanished players count as offline for senders who cannot see them.
            Player online = found != null && hiddenFrom(ctx, found) ? null : found;
            // The online branch needs both an online, visible player and the profile service; if
            // either is missing, control falls through to the stored-record lookup.
            if (online != null && profiles != null) {
                profiles.of(online.getUniqueId()).ifPresent(p -> {
                    ctx.msg("player.seen-online", "player", online.getName());
                    ctx.msg("player.seen-playtime", "time", TimeUtil.format(p.playtime(), 3));
                    ctx.msg("player.seen-first-join", "date",
                            p.firstJoin().toString().substring(0, 10));
                });
                return;
            }

            // The stored-record path runs only when storage reports ready; a vanished player
            // hidden from the sender also lands here and is reported from stored data.
            if (profiles != null && core.storage().isReady()) {
                // The sender is captured because the replies below are sent from the future's
                // callbacks, after run has returned.
                CommandSender sender = ctx.sender();
                // An unknown name yields a null uuid, which is turned into a completed null so the
                // single handler below reports it as never seen.
                profiles.findUuid(name).thenCompose(uuid -> uuid == null
                                ? CompletableFuture.completedFuture(null)
                                : core.storage().players().load(uuid))
                        .thenAccept(record -> {
                            if (record == null) {
                                core.messages().send(sender, "player.seen-never", "player", name);
                                return;
                            }
                            String shown = record.name() == null ? name : record.name();
                            // The later of quit and join times counts as last seen; lastJoin 1000
                            // and lastQuit 5000 give 5000, and when both are 0 the last-seen line
                            // is skipped.
                            long last = Math.max(record.lastQuit(), record.lastJoin());
                            core.messages().send(sender, "player.seen-offline", "player", shown);
                            if (last > 0L) {
                                core.messages().send(sender, "player.seen-last", "time",
                                        TimeUtil.format(
                                                Duration.ofMillis(Math.max(0L, System.currentTimeMillis() - last)), 3));
                            }
                            core.messages().send(sender, "player.seen-playtime", "time",
                                    TimeUtil.format(
                                            Duration.ofMillis(record.playtime()), 3));
                            if (record.firstJoin() > 0L) {
                                // The epoch-millisecond value becomes an Instant whose ISO text is
                                // cut to its ten-character UTC date part; a zero value skips this
                                // line.
                                core.messages().send(sender, "player.seen-first-join", "date",
                                        Instant.ofEpochMilli(record.firstJoin())
                                                .toString().substring(0, 10));
                            }
                        })
                        .exceptionally(error -> {
                            // Any failure in the uuid lookup, the load or the handler above ends
                            // with only the plain offline line.
                            core.messages().send(sender, "player.seen-offline", "player", name);
                            return null;
                        });
                return;
            }

            // Reached when there is no profile service or storage is not ready; with no profile
            // service even a visible online player is reported as offline.
            ctx.msg("player.seen-offline", "player", name);
        }

        private boolean hiddenFrom(CommandCtx ctx, Player target) {
            VanishService vanish = core.serviceOrNull(VanishService.class);
            // Hidden only when a vanish service exists, the target is vanished and the sender
            // lacks the permission to see vanished players.
            return vanish != null && vanish.isVanished(target)
                    && !ctx.sender().hasPermission("shadowessentials.vanish.see");
        }

        @Override
        protected List<String> complete(CommandCtx ctx, int index, String partial) {
            return index == 0 ? onlineNames() : List.of();
        }
    }
}
