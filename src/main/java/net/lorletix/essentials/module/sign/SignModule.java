package net.lorletix.essentials.module.sign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.module.ModuleContext;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Custom signs: a tag on the first line, {@code [Shop]}, and the sign runs its configured actions when
 * used. Also handles colour codes on ordinary signs and protects tagged signs from being broken.
 */
public final class SignModule implements net.lorletix.essentials.core.module.Module {

    private ShadowCore core;

    /**
     * A sign type, fully decided at load: what tag it answers to, who may place it, what lines it
     * forces onto the sign, and what it does when used.
     */
    record SignType(String id, String tag, String createPermission, String usePermission,
                    List<String> format, List<String> actions, java.math.BigDecimal cost,
                    java.time.Duration cooldown) {}

    // Feedback, protection and colours
    private boolean coloursEnabled = true;
    /** Permission needed to use colours on an ordinary sign. */
    private String colourPermission = "shadowessentials.sign.color";
    /**
     * Keyed by lowercased tag, so lookups ignore case and keep file order. Two types with the same
     * tag: the later one replaces the earlier.
     */
    private final Map<String, SignType> types = new LinkedHashMap<>();

    private boolean preventBreak = true;
    private String breakPermission = "shadowessentials.sign.break";
    private boolean protectAttached = true;
    private org.bukkit.Sound feedbackSound;
    private float feedbackVolume = 0.6f;
    private float feedbackPitch = 1.2f;

    @Override public String id() { return "sign"; }
    @Override public List<String> dependsOn() { return List.of("core"); }

    @Override
    public void onEnable(ModuleContext ctx) {
        core = ctx.core();
        readConfig(ctx.config());
        ctx.listener(new SignListener());
    }

    @Override
    public void onReload(ModuleContext ctx) { readConfig(ctx.config()); }

    private void readConfig(net.lorletix.essentials.core.config.ConfigFile cfg) {
        // Cleared before the null check, so a missing config leaves no sign types while the other
        // settings keep their last values.
        types.clear();
        if (cfg == null) return;

        coloursEnabled = cfg.getBool("colors.enabled", true);
        colourPermission = cfg.getString("colors.permission", "shadowessentials.sign.color");
        preventBreak = cfg.getBool("protection.prevent-break", true);
        breakPermission = cfg.getString("protection.break-permission", "shadowessentials.sign.break");
        protectAttached = cfg.getBool("protection.protect-attached", true);
        // May be null; fire() then plays no sound.
        feedbackSound = net.lorletix.essentials.core.text.MessageService
                .soundOf(cfg.getString("feedback.sound.name", "UI_BUTTON_CLICK"));
        feedbackVolume = (float) cfg.getDouble("feedback.sound.volume", 0.6);
        feedbackPitch = (float) cfg.getDouble("feedback.sound.pitch", 1.2);

        org.bukkit.configuration.ConfigurationSection root = cfg.section("types");
        if (root == null) return;

        // A sign type whose tag is also one of lock's sign tags is refused, so a custom sign can never
        // be mistaken for a lock sign. Tags are compared case-insensitively.
        java.util.Set<String> reserved = lockTags();
        for (String id : root.getKeys(false)) {
            org.bukkit.configuration.ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) continue;

            // The tag defaults to the section key and is stored and compared in lower case.
            String tag = section.getString("tag", id);
            if (reserved.contains(tag.toLowerCase(Locale.ROOT))) {
                core.logger().warning("modules/sign.yml -> types." + id + ": the tag [" + tag
                        + "] is a lock sign tag (sign-tags in modules/lock.yml). This sign type is ignored.");
                continue;
            }

            types.put(tag.toLowerCase(Locale.ROOT), new SignType(
                    id.toLowerCase(Locale.ROOT), tag,
                    section.getString("create-permission"),
                    section.getString("use-permission"),
                    section.getStringList("format"),
                    section.getStringList("actions"),
                    cfg.getDecimal("types." + id + ".cost.amount", java.math.BigDecimal.ZERO),
                    section.contains("cooldown") ? net.lorletix.essentials.core.util.TimeUtil.parse(section.getString("cooldown", "")) : null));
        }
    }

    /**
     * The tags lock uses, read from lock's own list. Empty when lock is not registered or not
     * configured: with no locks in play there is nothing to collide with.
     */
    private java.util.Set<String> lockTags() {
        net.lorletix.essentials.core.config.ConfigFile lock = core.configs().module("lock");
        net.lorletix.essentials.core.module.Module module = core.modules().registered().get("lock");
        // Configured, not merely enabled: a tag list nothing uses should not block any sign type.
        if (lock == null || module == null || !core.modules().isConfigured(module)) return java.util.Set.of();

        java.util.Set<String> tags = new java.util.HashSet<>();
        for (String tag : lock.getStringList("sign-tags")) {
            if (tag != null && !tag.isBlank()) tags.add(tag.trim().toLowerCase(Locale.ROOT));
        }
        return tags;
    }

    /** The tag written between the brackets, if this line is a custom-sign line at all. */
    private SignType typeOf(String firstLine) {
        if (firstLine == null) return null;
        String t = firstLine.trim();
        // Needs at least one character between the brackets, so "[]" never matches. Example: "
        // [Shop] " gives the lookup key "shop".
        if (t.length() < 3 || t.charAt(0) != '[' || t.charAt(t.length() - 1) != ']') return null;
        return types.get(t.substring(1, t.length() - 1).toLowerCase(Locale.ROOT));
    }

    /** A line of the sign as plain text, without its formatting; empty when out of range. */
    private static String plainLine(Sign sign, Side side, int index) {
        // A sign side has four lines, 0..3.
        if (index < 0 || index > 3) return "";
        List<Component> lines = sign.getSide(side).lines();
        // Guards a side that returns fewer lines than four.
        if (index >= lines.size()) return "";
        return PlainTextComponentSerializer.plainText().serialize(lines.get(index));
    }

    /** Which side of this sign carries a recognized tag, front first. */
    private Side taggedSide(Sign sign) {
        // When both sides carry a tag, the front one decides.
        if (typeOf(plainLine(sign, Side.FRONT, 0)) != null) return Side.FRONT;
        if (typeOf(plainLine(sign, Side.BACK, 0)) != null) return Side.BACK;
        return null;
    }

    private final class SignListener implements Listener {

        // ---- Forming a sign ----------------------------------------------------------------------------

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onCreate(SignChangeEvent event) {
            Player player = event.getPlayer();
            // A missing line is read as empty text.
            String first = PlainTextComponentSerializer.plainText()
                    .serialize(event.line(0) == null ? Component.empty() : event.line(0));
            SignType type = typeOf(first);

            if (type != null) {
                // A missing or blank create permission lets anyone place this type.
                if (type.createPermission() != null && !type.createPermission().isBlank()
                        && !player.hasPermission(type.createPermission())) {
                    event.setCancelled(true);
                    core.messages().send(player, "sign.no-create-permission", "type", type.tag());
                    return;
                }
                // What was typed — read before the forced format is written over it.
                String[] placed = new String[4];
                for (int i = 0; i < 4; i++)
                    placed[i] = event.line(i) == null ? "" :
                            PlainTextComponentSerializer.plainText().serialize(event.line(i));

                // Impose the forced lines. Templates may reference what was typed: <line1>..<line4> are
                // the raw (escaped) line text.
                List<String> format = type.format();
                for (int i = 0; i < 4; i++) {
                    // Lines past the end of the format keep what the player typed.
                    if (i >= format.size()) continue;
                    String line = format.get(i);
                    for (int n = 0; n < 4; n++) {
                        // Typed text is escaped before substitution so it cannot add markup to the
                        // forced line.
                        line = line.replace("<line" + (n + 1) + ">", net.kyori.adventure.text.minimessage.MiniMessage
                                .miniMessage().escapeTags(placed[n]));
                    }
                    event.line(i, core.messages().parse(line));
                }
                core.messages().send(player, "sign.created", "type", type.tag());
                core.audit().record(player, "sign-create", type.id(), null);
                return;
            }

            // Not a custom-sign line: format colours on the sign if the player may use them.
            if (!coloursEnabled || !player.hasPermission(colourPermission)) return;
            for (int i = 0; i < 4; i++) {
                if (event.line(i) == null) continue;
                String raw = PlainTextComponentSerializer.plainText().serialize(event.line(i));
                // Only parse lines that contain markup or legacy colour codes.
                if (raw.indexOf('<') >= 0 || raw.indexOf('&') >= 0) {
                    event.line(i, core.messages().parseUserText(raw));
                }
            }
        }

        // ---- Using a sign ------------------------------------------------------------------------------

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onClick(PlayerInteractEvent event) {
            // Only a right click on a block; air clicks and left clicks are ignored.
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            Block block = event.getClickedBlock();
            if (block == null || !(block.getState() instanceof Sign sign)) return;
            Side side = taggedSide(sign);
            if (side == null) return;
            // The type is taken from the side that carries the tag, front first.
            SignType type = typeOf(plainLine(sign, side, 0));
            if (type == null) return;

            Player player = event.getPlayer();
            // A missing or blank use permission lets anyone use this type.
            if (type.usePermission() != null && !type.usePermission().isBlank()
                    && !player.hasPermission(type.usePermission())) {
                core.messages().send(player, "sign.no-use-permission", "type", type.tag());
                return;
            }

            if (type.cooldown() != null && !type.cooldown().isZero()) {
                // One cooldown per type and player, shared by every sign of that type.
                String key = "sign." + type.id();
                if (core.cooldowns().isOnCooldown(key, player.getUniqueId())) {
                    core.messages().send(player, "command.cooldown",
                            "time", net.lorletix.essentials.core.util.TimeUtil
                                    .format(core.cooldowns().remainingDuration(key, player.getUniqueId())));
                    return;
                }
                core.cooldowns().set(key, player.getUniqueId(), type.cooldown());
            }

            // The actions are built from the sign text at click time, before any withdrawal
            // completes.
            List<String> actions = resolve(type, sign, side);
            java.math.BigDecimal cost = type.cost();
            // Zero, negative or economy-free costs skip the withdrawal and fire at once.
            if (cost != null && cost.signum() > 0 && !core.economy().isFree(cost)) {
                core.economy().withdraw(player.getUniqueId(), cost, "sign:" + type.id())
                        .thenAccept(r -> core.scheduler().entity(player, () -> {
                            if (!r.ok()) {
                                core.messages().send(player, "economy.not-enough",
                                        "amount", core.economy().format(cost, core.messages().localeOf(player)));
                                return;
                            }
                            fire(player, actions);
                        }));
            } else {
                fire(player, actions);
            }
        }

        /**
         * The actions with their {@code <line2>}..{@code <line4>} substituted by what is written on the
         * sign, trimmed.
         */
        private List<String> resolve(SignType type, Sign sign, Side side) {
            List<String> out = new ArrayList<>(type.actions().size());
            for (String action : type.actions()) {
                for (int i = 1; i < 4; i++) {
                    action = action.replace("<line" + (i + 1) + ">", plainLine(sign, side, i).trim());
                }
                out.add(action);
            }
            return out;
        }

        private void fire(Player player, List<String> actions) {
            if (feedbackSound != null)
                player.playSound(player.getLocation(), feedbackSound, feedbackVolume, feedbackPitch);
            core.actions().run(player, actions);
        }

        // ---- Breaking a sign ---------------------------------------------------------------------------

        @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
        public void onBreak(BlockBreakEvent event) {
            // All break protection is off when prevent-break is false.
            if (!preventBreak) return;
            Player player = event.getPlayer();
            // Holders of the break permission bypass both the sign check and the support check.
            if (player.hasPermission(breakPermission)) return;

            Block block = event.getBlock();
            if (block.getState() instanceof Sign sign && taggedSide(sign) != null) {
                event.setCancelled(true);
                core.messages().send(player, "sign.protected");
                return;
            }
            // The support block of a tagged sign next to, on top of or hanging below the broken block
            if (!protectAttached) return;
            // All six neighbours, so wall, hanging and standing signs are all reached.
            for (BlockFace face : List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP,
                    BlockFace.DOWN)) {
                Block neighbour = block.getRelative(face);
                // Adjacency alone is not enough: the break is refused only when this block
                // actually holds the tagged sign.
                if (neighbour.getState() instanceof Sign s && taggedSide(s) != null && supports(block, neighbour)) {
                    event.setCancelled(true);
                    core.messages().send(player, "sign.protected-attached");
                    return;
                }
            }
        }

        /** True when {@code block} is the block {@code sign} hangs from / stands on — the one worth guarding. */
        private boolean supports(Block block, Block sign) {
            BlockData data = sign.getBlockData();
            if (data instanceof WallSign wall) {
                // A wall sign hangs on the block behind the way it faces.
                return sign.getRelative(wall.getFacing().getOppositeFace()).equals(block);
            }
            if (data instanceof org.bukkit.block.data.type.WallHangingSign hanging) {
                // A wall hanging sign is held by the block to its left or right
                BlockFace f = sign.getFace(block);
                // Leaving out up, down, front and back keeps only the two side faces.
                return f != null && f != BlockFace.UP && f != BlockFace.DOWN
                        && f != hanging.getFacing() && f != hanging.getFacing().getOppositeFace();
            }
            if (data instanceof org.bukkit.block.data.type.HangingSign) {
                // A ceiling hanging sign hangs from the block above
                return sign.getRelative(BlockFace.UP).equals(block);
            }
            if (data instanceof org.bukkit.block.data.Directional && sign.getType().name().endsWith("_SIGN")) {
                // A sign standing on the block directly below
                return sign.getRelative(BlockFace.DOWN).equals(block);
            }
            // Otherwise the sign only counts as supported by a non-air block directly below
            return sign.getRelative(BlockFace.DOWN).equals(block) && block.getType() != Material.AIR;
        }
    }
}
