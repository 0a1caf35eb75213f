/*
 * Runs the /hologram command: run picks a sub-command from the first argument, and each handler
 * resolves a hologram through find or require. It changes the hologram's fields with Hologram.set,
 * saves through module.store() and calls module.refresh so the change shows in the world. Line
 * edits go through mutableLines and writeLines: the line list is copied, the copy is edited and
 * checked, then it is written back as the "lines" value. Deletion runs at once for non-player
 * senders but waits on a confirmation for players. complete offers the same sub-commands, plus
 * hologram ids, line numbers and option values.
 */
package net.lorletix.essentials.module.hologram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.ui.ChatButtons;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** The {@code /hologram} tree: create and edit floating text. Deleting is
 *  confirmation-gated for players; the whole tree is audited via {@link #audited()}.
 *
 *  <p>Sub-commands:
 *  <ul>
 *    <li>{@code create <id> <text…>} — at your feet</li>
 *    <li>{@code delete / remove <id>} — gated</li>
 *    <li>{@code addline <id> <text…>}</li>
 *    <li>{@code setline <id> <num> <text…>} (1-based)</li>
 *    <li>{@code insertline <id> <num> <text…>}</li>
 *    <li>{@code removeline <id> <num>} — never lets a hologram hit zero lines</li>
 *    <li>{@code move / movehere <id>} — to your position</li>
 *    <li>{@code teleport / tp <id>}</li>
 *    <li>{@code info <id>}</li>
 *    <li>{@code near [radius]}</li>
 *    <li>{@code copy <id> <new-id>}, {@code rename <id> <new-id>}</li>
 *    <li>{@code set <id> <option> [value]}</li>
 *    <li>{@code list}, {@code reload}</li>
 *  </ul> */
final class HologramCommand extends ShadowCommand {

    /**
     * Source of the store, renderer, stand-down state and rival name that every handler uses.
     */
    private final HologramModule module;

    HologramCommand(ShadowCore core, HologramModule module) {
        super(core, "hologram");
        this.module = module;
        aliases("holo", "hd");
        description("Create and edit floating text");
        permission("shadowessentials.command.hologram");
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // Checked before dispatch, so no sub-command runs while the module is stood down, not even
        // list or reload; the failure names the rival plugin.
        if (module.standDown()) {
            throw ctx.fail("hologram.stood-down", "plugin", module.rival());
        }
        // A missing first argument defaults to "list", and any unknown word also falls to list.
        // Lower-casing with Locale.ROOT makes matching ignore case the same way on every server
        // locale.
        switch (ctx.str(0, "list").toLowerCase(Locale.ROOT)) {
            case "create" -> create(ctx);
            case "delete", "remove" -> delete(ctx);
            case "addline" -> addLine(ctx);
            case "setline" -> setLine(ctx);
            case "insertline" -> insertLine(ctx);
            case "removeline" -> removeLine(ctx);
            case "move", "movehere" -> move(ctx);
            case "teleport", "tp" -> teleport(ctx);
            case "info" -> info(ctx);
            case "near" -> near(ctx);
            case "copy" -> copy(ctx);
            case "rename" -> rename(ctx);
            case "set" -> setOption(ctx);
            case "reload" -> reload(ctx);
            default -> list(ctx);
        }
    }

    private void create(CommandCtx ctx) {
        Player player = ctx.player();
        String id = ctx.str(1);
        // The text is every argument from index 2 onward, sanitized first, so text that is blank
        // after sanitizing counts as missing.
        String text = core.messages().sanitizeStaffText(ctx.rest(2));
        if (id == null || text.isBlank()) {
            ctx.msg("hologram.create-usage");
            return;
        }
        // Ids are stored lower-case, so "Spawn" and "spawn" collide at the exists check below.
        String key = id.toLowerCase(Locale.ROOT);
        if (module.store().get(key) != null) {
            throw ctx.fail("hologram.exists", "id", key);
        }
        // The hologram is created at the player's current location, saved, then refreshed so it
        // appears without a reload.
        Hologram hologram = module.store().create(key, player.getLocation(), text);
        module.store().save(hologram);
        module.refresh(key);
        ctx.msg("hologram.created", "id", key);
    }

    private void delete(CommandCtx ctx) {
        Hologram hologram = require(ctx, 1);
        // The deletion is wrapped in a Runnable so it can run either now or later, when the
        // confirmation is accepted; it despawns before removing from the store.
        Runnable work = () -> {
            module.renderer().despawn(hologram.id());
            module.store().delete(hologram.id());
            core.messages().send(ctx.sender(), "hologram.deleted", "id", hologram.id());
        };
        var player = ctx.playerOrNull();
        // Console and other non-player senders have no one to confirm, so the work runs
        // immediately.
        if (player == null) {
            work.run();
            return;
        }
        core.confirmations().ask(player, "hologram.delete-confirm", work, "id", hologram.id());
    }

    private void addLine(CommandCtx ctx) {
        Hologram hologram = require(ctx, 1);
        String text = core.messages().sanitizeStaffText(ctx.rest(2));
        if (text.isBlank()) {
            ctx.msg("hologram.addline-usage");
            return;
        }
        // Editing a copy leaves hologram.lines() untouched if a later check throws; writeLines
        // stores the copy only on success.
        List<String> lines = mutableLines(hologram);
        lines.add(text);
        writeLines(ctx, hologram, lines, "hologram.line-added");
    }

    private void setLine(CommandCtx ctx) {
        Hologram hologram = require(ctx, 1);
        // A missing or non-numeric line number becomes 0, which always fails the range check
        // below. For example, with 3 lines, "setline x 4 hi" fails and reports count 3.
        int index = ctx.intOr(2, 0);
        String text = core.messages().sanitizeStaffText(ctx.rest(3));
        List<String> lines = mutableLines(hologram);
        if (index < 1 || index > lines.size()) {
            throw ctx.fail("hologram.bad-line", "line", String.valueOf(index), "count", String.valueOf(lines.size()));
        }
        lines.set(index - 1, text);
        writeLines(ctx, hologram, lines, "hologram.line-set");
    }

    private void insertLine(CommandCtx ctx) {
        Hologram hologram = require(ctx, 1);
        int index = ctx.intOr(2, 0);
        String text = core.messages().sanitizeStaffText(ctx.rest(3));
        List<String> lines = mutableLines(hologram);
        // The upper bound is size + 1 so a line can be appended. With 3 lines, insertline 4 adds
        // at list index 3, the end, and insertline 1 puts the new line first.
        if (index < 1 || index > lines.size() + 1) {
            throw ctx.fail("hologram.bad-line", "line", String.valueOf(index), "count", String.valueOf(lines.size()));
        }
        lines.add(index - 1, text);
        writeLines(ctx, hologram, lines, "hologram.line-added");
    }

    private void removeLine(CommandCtx ctx) {
        Hologram hologram = require(ctx, 1);
        int index = ctx.intOr(2, 0);
        List<String> lines = mutableLines(hologram);
        if (index < 1 || index > lines.size()) {
            throw ctx.fail("hologram.bad-line", "line", String.valueOf(index), "count", String.valueOf(lines.size()));
        }
        // Checked after the range test, so on a one-line hologram only index 1 reaches here, and
        // it is refused rather than leaving zero lines.
        if (lines.size() == 1) {
            throw ctx.fail("hologram.last-line");
        }
        lines.remove(index - 1);
        writeLines(ctx, hologram, lines, "hologram.line-removed");
    }

    /** Mutable copy of a hologram's lines. */
    private List<String> mutableLines(Hologram hologram) {
        return new ArrayList<>(hologram.lines());
    }

    /** Saves line edits and live-refreshes the hologram. */
    private void writeLines(CommandCtx ctx, Hologram hologram, List<String> lines, String key) {
        // Save comes before refresh so the refreshed display reads the stored lines; the reply
        // reports the new line count.
        hologram.set("lines", lines);
        module.store().save(hologram);
        module.refresh(hologram.id());
        ctx.msg(key, "id", hologram.id(), "count", String.valueOf(lines.size()));
    }

    private void move(CommandCtx ctx) {
        Player player = ctx.player();
        // The target comes from require, so holograms owned by another plugin cannot be moved.
        Hologram hologram = require(ctx, 1);
        Location at = player.getLocation();
        hologram.set("world", at.getWorld().getName());
        hologram.set("x", HologramStore.round(at.getX()));
        // The hologram is placed 1.8 above the player's feet, so a player standing at y 64.0 sets
        // y to round(65.8).
        hologram.set("y", HologramStore.round(at.getY() + 1.8));
        hologram.set("z", HologramStore.round(at.getZ()));
        module.store().save(hologram);
        module.refresh(hologram.id());
        ctx.msg("hologram.moved", "id", hologram.id());
    }

    private void teleport(CommandCtx ctx) {
        // teleport and info use find, not require, so holograms owned by another plugin can still
        // be visited and inspected.
        Hologram hologram = find(ctx, 1);
        // The world is looked up by its stored name; if no loaded world has that name, the
        // teleport fails with world.unknown.
        World world = Bukkit.getWorld(hologram.world());
        if (world == null) {
            throw ctx.fail("world.unknown", "world", hologram.world());
        }
        // teleportAsync returns at once, so the confirmation message is sent without waiting for
        // the teleport to finish.
        ctx.player().teleportAsync(new Location(world, hologram.x(), hologram.y(), hologram.z()));
        ctx.msg("hologram.teleported", "id", hologram.id());
    }

    private void info(CommandCtx ctx) {
        Hologram hologram = find(ctx, 1);
        ctx.msg("hologram.info-header", "id", hologram.id());
        // The int casts truncate toward zero, so x = -3.7 is shown as -3.
        ctx.msg("hologram.info-position", "world", hologram.world(),
                "x", String.valueOf((int) hologram.x()),
                "y", String.valueOf((int) hologram.y()),
                "z", String.valueOf((int) hologram.z()));
        List<String> lines = hologram.lines();
        // Lines are numbered from 1, the same numbering setline, insertline and removeline accept.
        for (int i = 0; i < lines.size(); i++) {
            ctx.msg("hologram.info-line", "n", String.valueOf(i + 1), "text", lines.get(i));
        }
        Hologram.Style style = hologram.style();
        ctx.msg("hologram.info-style",
                "billboard", style.billboard().name().toLowerCase(Locale.ROOT),
                "scale", String.valueOf(style.scale()),
                "range", String.valueOf((int) style.viewRange()),
                "interval", TimeUtil.format(style.updateInterval()));
        // The show-if, click and per-player rows are printed only when those features are set.
        if (hologram.showIf() != null) {
            ctx.msg("hologram.info-showif", "condition", hologram.showIf());
        }
        if (hologram.clickable()) {
            ctx.msg("hologram.info-click", "count", String.valueOf(hologram.clickActions().size()));
        }
        if (hologram.perPlayer()) {
            ctx.msg("hologram.info-per-player");
        }
    }

    private void near(CommandCtx ctx) {
        Player player = ctx.player();
        // The radius is a whole-number argument with a default of 32. Comparing squared distances
        // avoids a square root: 32 gives 1024, so a hologram 30 blocks away (900) is listed.
        double radius = ctx.intOr(1, 32);
        double radiusSquared = radius * radius;
        List<Hologram> found = new ArrayList<>();
        for (Hologram hologram : module.store().all().values()) {
            // The world name is compared first because Bukkit's distanceSquared throws for
            // locations in different worlds.
            if (!hologram.world().equalsIgnoreCase(player.getWorld().getName())) continue;
            // A hologram whose location() is null is skipped rather than measured.
            Location at = hologram.location();
            if (at != null && at.distanceSquared(player.getLocation()) <= radiusSquared) {
                found.add(hologram);
            }
        }
        if (found.isEmpty()) {
            ctx.msg("hologram.none-near", "radius", String.valueOf((int) radius));
            return;
        }
        ctx.msg("hologram.list-header", "count", String.valueOf(found.size()));
        for (Hologram hologram : found) {
            entry(ctx, hologram);
        }
    }

    private void list(CommandCtx ctx) {
        // An empty store gets its own message instead of a header with count 0.
        if (module.store().all().isEmpty()) {
            ctx.msg("hologram.list-empty");
            return;
        }
        ctx.msg("hologram.list-header", "count", String.valueOf(module.store().all().size()));
        for (Hologram hologram : module.store().all().values()) {
            entry(ctx, hologram);
        }
    }

    private void entry(CommandCtx ctx, Hologram hologram) {
        // The id is a clickable link that runs "/hologram tp <id>" and has a hover text. The owner
        // note is filled only for plugin-owned holograms and is otherwise an empty string.
        ctx.msg("hologram.list-entry",
                "id", ChatButtons.link(core, ctx.sender(),
                        Component.text(hologram.id()),
                        "/hologram tp " + hologram.id(), "hologram.list-hover"),
                "world", hologram.world(),
                "x", String.valueOf((int) hologram.x()),
                "y", String.valueOf((int) hologram.y()),
                "z", String.valueOf((int) hologram.z()),
                "count", String.valueOf(hologram.lines().size()),
                "owner", hologram.owned() ? ctx.text("hologram.list-owner", "plugin", hologram.owner()) : "");
    }

    private void copy(CommandCtx ctx) {
        Hologram source = require(ctx, 1);
        String newId = ctx.str(2);
        if (newId == null) {
            ctx.msg("hologram.copy-usage");
            return;
        }
        String key = newId.toLowerCase(Locale.ROOT);
        if (module.store().get(key) != null) {
            throw ctx.fail("hologram.exists", "id", key);
        }
        Hologram copy = source.copyAs(key);
        // A copy made from the console keeps the source's position. A player's copy is moved to
        // 1.8 above their feet, as in move.
        if (ctx.isPlayer()) {
            Location at = ctx.player().getLocation();
            copy.set("world", at.getWorld().getName());
            copy.set("x", HologramStore.round(at.getX()));
            copy.set("y", HologramStore.round(at.getY() + 1.8));
            copy.set("z", HologramStore.round(at.getZ()));
        }
        module.store().save(copy);
        module.refresh(key);
        ctx.msg("hologram.copied", "from", source.id(), "to", key);
    }

    private void rename(CommandCtx ctx) {
        Hologram source = require(ctx, 1);
        String newId = ctx.str(2);
        if (newId == null) {
            ctx.msg("hologram.rename-usage");
            return;
        }
        String key = newId.toLowerCase(Locale.ROOT);
        if (module.store().get(key) != null) {
            throw ctx.fail("hologram.exists", "id", key);
        }
        // The new key is checked before anything changes. The copy is then made, and the old
        // hologram is despawned and deleted before the copy is saved and spawned under the new id.
        Hologram copy = source.copyAs(key);
        module.renderer().despawn(source.id());
        module.store().delete(source.id());
        module.store().save(copy);
        module.refresh(key);
        ctx.msg("hologram.renamed", "from", source.id(), "to", key);
    }

    /** The settable style/behaviour options — what `/hologram set` accepts. */
    private static final List<String> OPTIONS = List.of(
            "billboard", "scale", "view-range", "background", "text-shadow",
            "see-through", "alignment", "line-spacing", "update-interval",
            "line-width", "show-if", "click-radius", "per-player");

    private void setOption(CommandCtx ctx) {
        Hologram hologram = require(ctx, 1);
        String option = ctx.str(2);
        String value = ctx.rest(3);
        // With no option named, the usage is printed together with the accepted option names from
        // OPTIONS.
        if (option == null) {
            ctx.msg("hologram.set-usage");
            ctx.msg("hologram.set-options", "options", String.join(", ", OPTIONS));
            return;
        }
        String key = option.toLowerCase(Locale.ROOT);
        // The option is matched in lower case, but the error echoes it as typed.
        if (!OPTIONS.contains(key)) {
            throw ctx.fail("hologram.unknown-option", "option", option);
        }
        // An empty value, or none/null, clears the option back to its default.
        Object stored = (value.isBlank() || value.equalsIgnoreCase("none") || value.equalsIgnoreCase("null"))
                ? null : parse(key, value);

        // click-radius is not a top-level key, so it is written as a whole click section rather
        // than set directly.
        if (key.equals("click-radius")) {
            // click-radius writes into the click section, preserving its actions.
            hologram.set("click", null);
            // A cleared click-radius (stored null) leaves click unset; only a real value rebuilds
            // the section through clickSection.
            if (stored != null) hologram.set("click", clickSection(hologram, stored));
        } else {
            hologram.set(key, stored);
        }
        module.store().save(hologram);
        module.refresh(hologram.id());
        // A cleared option is reported with the option-default text instead of the word null.
        ctx.msg("hologram.option-set", "id", hologram.id(), "option", key,
                "value", stored == null ? ctx.text("hologram.option-default") : String.valueOf(stored));
    }

    /** The `click` config section with a new `radius`, keeping the existing actions. */
    private Object clickSection(Hologram hologram, Object radius) {
        // LinkedHashMap keeps actions ahead of radius, in that order, when the section is written
        // out.
        Map<String, Object> click = new LinkedHashMap<>();
        // The action list is copied into a fresh ArrayList instead of placing the list from
        // clickActions() into the map.
        click.put("actions", new ArrayList<>(hologram.clickActions()));
        click.put("radius", radius);
        return click;
    }

    /** Coerces an option value to its number or boolean type; unparseable numbers stay as text. */
    private Object parse(String option, String value) {
        // Only the listed number and boolean options are converted. Billboard, alignment,
        // background, update-interval and show-if stay as trimmed strings for the hologram to
        // interpret.
        return switch (option) {
            case "scale", "view-range", "line-spacing", "click-radius" -> {
                // "1.5" becomes the double 1.5, while "big" fails to parse and is stored as the
                // text "big".
                try { yield Double.parseDouble(value.trim()); }
                catch (NumberFormatException e) { yield value; }
            }
            case "line-width" -> {
                // line-width needs a whole number, so "200" becomes 200, and "200.5" stays as
                // text.
                try { yield Integer.parseInt(value.trim()); }
                catch (NumberFormatException e) { yield value; }
            }
            // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" store
            // false.
            case "text-shadow", "see-through", "per-player" -> Boolean.parseBoolean(value.trim());
            default -> value.trim();
        };
    }

    private void reload(CommandCtx ctx) {
        // Every rendered hologram is despawned first, so holograms removed from the file do not
        // stay in the world after the store is reloaded.
        module.renderer().despawnAll();
        // Read the file again from disk before the holograms are rebuilt from it.
        var config = core.configs().module("hologram");
        // A missing module config skips the disk re-read, but load is still called with it, and
        // spawnAll then renders whatever the store holds.
        if (config != null) config.reload();
        module.store().load(config);
        module.renderer().spawnAll();
        ctx.msg("hologram.reloaded", "count", String.valueOf(module.store().all().size()));
    }

    /** The hologram named by argument {@code index}, or fails with an unknown-hologram message. */
    private Hologram find(CommandCtx ctx, int index) {
        String id = ctx.str(index);
        // The id is looked up as typed, without lower-casing. With no argument, id is null and
        // String.valueOf prints it as "null" in the message.
        Hologram hologram = module.store().get(id);
        if (hologram == null) {
            throw ctx.fail("hologram.unknown", "id", String.valueOf(id));
        }
        return hologram;
    }

    /** As {@link #find}, but refuses holograms owned by another plugin. */
    private Hologram require(CommandCtx ctx, int index) {
        Hologram hologram = find(ctx, index);
        // Each editing sub-command goes through here, so plugin-owned holograms can be listed,
        // inspected and visited but never changed from this command.
        if (hologram.owned()) {
            throw ctx.fail("hologram.owned", "id", hologram.id(), "plugin", String.valueOf(hologram.owner()));
        }
        return hologram;
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the main names are suggested; the aliases delete/remove, move/movehere and
        // teleport/tp still work when typed.
        if (index == 0) {
            return List.of("create", "delete", "addline", "setline", "insertline", "removeline",
                    "move", "teleport", "info", "near", "copy", "rename", "set", "reload", "list");
        }
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        // For the second argument, every sub-command that takes a hologram id gets all stored ids;
        // create, near and reload are left out because their second argument is a new id, a
        // radius, or nothing.
        if (index == 1 && !sub.equals("create") && !sub.equals("near") && !sub.equals("reload")) {
            return new ArrayList<>(module.store().all().keySet());
        }
        // OPTIONS is returned as-is, the same immutable list that setOption checks against.
        if (index == 2 && sub.equals("set")) {
            return OPTIONS;
        }
        if (index == 2 && (sub.equals("setline") || sub.equals("removeline") || sub.equals("insertline"))) {
            // Line numbers are offered as 1 to n, so a 3-line hologram suggests "1", "2" and "3";
            // an unknown id suggests nothing.
            Hologram hologram = module.store().get(ctx.str(1));
            if (hologram == null) return List.of();
            List<String> numbers = new ArrayList<>();
            for (int i = 1; i <= hologram.lines().size(); i++) numbers.add(String.valueOf(i));
            return numbers;
        }
        if (index == 3 && sub.equals("set")) {
            // Values are suggested per option. Options with no listed values suggest "none", which
            // setOption treats as clearing back to the default.
            return switch (ctx.str(2, "").toLowerCase(Locale.ROOT)) {
                case "billboard" -> List.of("CENTER", "FIXED", "VERTICAL", "HORIZONTAL");
                case "alignment" -> List.of("CENTER", "LEFT", "RIGHT");
                case "text-shadow", "see-through", "per-player" -> List.of("true", "false");
                case "background" -> List.of("transparent", "#40000000", "#80000000");
                case "update-interval" -> List.of("1s", "5s", "30s", "1m");
                case "scale" -> List.of("0.5", "1.0", "1.5", "2.0");
                case "view-range" -> List.of("16", "32", "48", "64");
                default -> List.of("none");
            };
        }
        return List.of();
    }
}
