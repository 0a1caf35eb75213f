package net.lorletix.essentials.module.portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.ui.ChatButtons;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The {@code /portal} tree. With no sub-command players get the portal menu, the console the list.
 *
 *  <p>Sub-commands:
 *  <ul>
 *    <li>{@code wand} — corner 1 by left-click, corner 2 by right-click</li>
 *    <li>{@code create <id> [action…]} — the wand box becomes a portal</li>
 *    <li>{@code circle <id> <radius>}, {@code rect <id> <width> <height>} — a frame in front of you</li>
 *    <li>{@code draw <id>} then {@code done} — a frame placed block by block</li>
 *    <li>{@code link <from> <to>}, {@code unlink <id>}</li>
 *    <li>{@code list}, {@code tp <id>}, {@code fill <id> [block]}</li>
 *    <li>{@code edit <id> <field> <value|none>}, {@code delete <id>} — gated for players</li>
 *  </ul> */
final class PortalCommand extends ShadowCommand {

    /**
     * Offered for tab completion only; the aliases rectangle, teleport and remove work but are not
     * listed.
     */
    private static final List<String> SUBS = List.of("wand", "create", "circle", "rect", "draw", "done",
            "link", "unlink", "list", "tp", "fill", "edit", "delete");
    /** Ids are YAML path segments: no dots, no spaces. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,32}");
    private static final int MAX_RADIUS = 16;
    private static final int MAX_SIDE = 32;

    private final PortalService service;
    private final PortalBuilder builder;
    private final PortalModule module;
    private final MenuLayout layout;

    PortalCommand(ShadowCore core, PortalService service, PortalBuilder builder, PortalModule module, MenuLayout layout) {
        super(core, "portal");
        this.service = service;
        this.builder = builder;
        this.module = module;
        this.layout = layout;
        description("Create and edit portals");
        permission("shadowessentials.command.portal");
        audited();
    }

    @Override
    protected void run(CommandCtx ctx) {
        // An empty first argument falls to the default branch.
        switch (ctx.str(0, "").toLowerCase(Locale.ROOT)) {
            case "wand" -> wand(ctx);
            case "create" -> create(ctx);
            case "circle" -> shape(ctx, true);
            case "rect", "rectangle" -> shape(ctx, false);
            case "draw" -> draw(ctx);
            case "done" -> done(ctx);
            case "link" -> link(ctx);
            case "unlink" -> unlink(ctx);
            case "tp", "teleport" -> teleport(ctx);
            case "fill" -> fill(ctx);
            case "edit" -> edit(ctx);
            case "delete", "remove" -> delete(ctx);
            case "list" -> list(ctx);
            // No or an unknown sub-command: the menu for players, the list for the console.
            default -> {
                if (ctx.isPlayer()) new PortalMenu(core, ctx.player(), service, layout).open();
                else list(ctx);
            }
        }
    }

    private void wand(CommandCtx ctx) {
        Player player = ctx.player();
        // addItem returns what did not fit, keyed by slot; the map is empty when all of it fit.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(service.wand(player));
        // A full inventory gets the wand at the player's feet.
        for (ItemStack left : overflow.values()) player.getWorld().dropItemNaturally(player.getLocation(), left);
        ctx.msg("portal.wand-given");
    }

    private void create(CommandCtx ctx) {
        Player player = ctx.player();
        String id = newId(ctx, "portal.create-usage");
        Location[] selection = service.selectionOf(player);
        if (selection == null || selection[0] == null || selection[1] == null) {
            throw ctx.fail("portal.no-selection");
        }
        // The portal is stored in corner 1's world, so both corners must be in it.
        if (!selection[0].getWorld().equals(selection[1].getWorld())) {
            throw ctx.fail("portal.selection-worlds");
        }
        Location a = selection[0];
        Location b = selection[1];
        // Set.copyOf tolerates both corners being the same block, where Set.of would throw; the
        // set then holds one cell.
        Set<Long> corners = Set.copyOf(List.of(PortalShapes.pack(a.getBlockX(), a.getBlockY(), a.getBlockZ()),
                PortalShapes.pack(b.getBlockX(), b.getBlockY(), b.getBlockZ())));
        // planeOf may give null for a box that is not flat, and front() then faces the player.
        BlockFace facing = front(player, PortalShapes.planeOf(corners), a);
        // The rest of the arguments, joined, form the action; without any, the portal gets the
        // placeholder action.
        String action = ctx.has(2) ? ctx.rest(2) : PortalService.NOTHING_YET;
        if (!service.create(id, a, b, action, facing)) throw ctx.fail("portal.not-saved");
        created(ctx, id);
    }

    /** A circle or rectangle frame two blocks in front of the player; its interior is the portal. */
    private void shape(CommandCtx ctx, boolean circle) {
        Player player = ctx.player();
        String usage = circle ? "portal.circle-usage" : "portal.rect-usage";
        String max = String.valueOf(circle ? MAX_RADIUS : MAX_SIDE);
        String id = newId(ctx, usage, "max", max);
        // A missing or unparseable number becomes 0 and fails the range check. A circle ignores
        // the second number.
        int first = ctx.intOr(2, 0);
        int second = ctx.intOr(3, 0);
        int limit = circle ? MAX_RADIUS : MAX_SIDE;
        // && binds tighter than ||, so the height is checked only for rectangles.
        if (first < 1 || first > limit || !circle && (second < 1 || second > limit)) {
            throw ctx.fail(usage, "max", max);
        }

        Location at = player.getLocation();
        BlockFace looking = PortalShapes.facingOf(at.getYaw());
        // Looking along z, the frame stands across it in the plane z = const; along x, in x = const.
        PortalShapes.Plane plane = looking.getModZ() != 0 ? PortalShapes.Plane.Z : PortalShapes.Plane.X;
        // The origin is two blocks ahead: facing east, modX is 1, so ox is the player's x + 2 and
        // oz stays.
        int ox = at.getBlockX() + looking.getModX() * 2;
        int oz = at.getBlockZ() + looking.getModZ() * 2;
        // A rectangle's bottom frame row sinks into the floor; a circle's ring rests on the floor
        // block. Either way the opening starts at the player's feet.
        PortalShapes.Shape shape = circle
                ? PortalShapes.circle(ox, at.getBlockY() - 1, oz, plane, first)
                : PortalShapes.rectangle(ox, at.getBlockY(), oz, plane, first, second);

        World world = player.getWorld();
        // Every cell is checked before any frame block is placed, so a blocked shape places
        // nothing.
        for (long cell : shape.cells()) {
            Material inside = world.getBlockAt(PortalShapes.x(cell), PortalShapes.y(cell), PortalShapes.z(cell)).getType();
            if (PortalService.isSolid(inside)) throw ctx.fail("portal.blocked");
        }
        service.placeFrame(world, shape.frame(), service.frameBlock());
        // The front faces the player who built it.
        if (!service.createShaped(id, world, shape.cells(), looking.getOppositeFace(), PortalService.NOTHING_YET)) {
            throw ctx.fail("portal.not-saved");
        }
        created(ctx, id);
    }

    private void draw(CommandCtx ctx) {
        Player player = ctx.player();
        String id = newId(ctx, "portal.draw-usage");
        Material block = service.frameBlock();
        // Replaces any drawing the player already had.
        builder.start(player, id, block);
        ctx.msg("portal.draw-started", "id", id, "block", block.name().toLowerCase(Locale.ROOT));
    }

    private void done(CommandCtx ctx) {
        Player player = ctx.player();
        PortalBuilder.Drawing drawing = builder.drawing(player);
        if (drawing == null) throw ctx.fail("portal.draw-none");
        PortalShapes.Plane plane = PortalShapes.planeOf(drawing.frame());
        // The drawing is kept on failure, so the player can fix the frame and try again.
        if (plane == null) throw ctx.fail("portal.draw-not-flat");
        Set<Long> cells = PortalShapes.interior(drawing.frame(), plane);
        if (cells.isEmpty()) throw ctx.fail("portal.draw-open");
        // Checked again here because another portal may have taken the id since the drawing began.
        if (service.all().containsKey(drawing.id())) throw ctx.fail("portal.exists", "id", drawing.id());

        // Any frame cell lies on the plane, which is all front() needs.
        long any = drawing.frame().iterator().next();
        Location onPlane = new Location(drawing.world(), PortalShapes.x(any), PortalShapes.y(any), PortalShapes.z(any));
        if (!service.createShaped(drawing.id(), drawing.world(), cells, front(player, plane, onPlane),
                PortalService.NOTHING_YET)) {
            throw ctx.fail("portal.not-saved");
        }
        // The drawing ends only after a successful save.
        builder.stop(player);
        created(ctx, drawing.id());
    }

    /** Fills a new portal's air when creation.fill is on, then reports. */
    private void created(CommandCtx ctx, String id) {
        PortalModule.Portal portal = service.all().get(id);
        ctx.msg("portal.created", "id", id);
        // The created message is sent even when no fill follows.
        if (portal == null || !service.fillsOnCreate()) return;
        Material fill = service.defaultFill();
        int placed = service.fill(portal, fill, true);
        ctx.msg("portal.filled", "count", String.valueOf(placed), "block", fill.name().toLowerCase(Locale.ROOT));
    }

    private void link(CommandCtx ctx) {
        if (!ctx.has(2)) throw ctx.fail("portal.link-usage");
        PortalModule.Portal from = find(ctx, 1);
        PortalModule.Portal to = find(ctx, 2);
        // find() returns the stored entries, so one id named twice gives the same object.
        if (from == to) throw ctx.fail("portal.link-self", "id", from.id());
        if (!service.link(from.id(), to.id())) throw ctx.fail("portal.not-saved");
        ctx.msg("portal.linked", "id", from.id(), "target", to.id());
    }

    private void unlink(CommandCtx ctx) {
        PortalModule.Portal portal = find(ctx, 1);
        // Checked first so an unlinked portal gets its own message rather than a save failure.
        if (PortalService.linkOf(portal) == null) throw ctx.fail("portal.not-linked", "id", portal.id());
        if (!service.unlink(portal.id())) throw ctx.fail("portal.not-saved");
        ctx.msg("portal.unlinked", "id", portal.id());
    }

    private void teleport(CommandCtx ctx) {
        Player player = ctx.player();
        PortalModule.Portal portal = find(ctx, 1);
        // Null when the portal's world is not loaded.
        Location stand = module.doorstep(portal);
        if (stand == null) throw ctx.fail("world.unknown", "world", portal.world());
        // The teleport is not awaited; the message goes out at once.
        player.teleportAsync(stand);
        ctx.msg("portal.teleported", "id", portal.id());
    }

    private void fill(CommandCtx ctx) {
        PortalModule.Portal portal = find(ctx, 1);
        Material material = portal.fillBlock() == null ? service.defaultFill() : portal.fillBlock();
        if (ctx.has(2)) {
            String raw = ctx.str(2);
            // matchMaterial also gives items; isBlock() keeps those out.
            material = Material.matchMaterial(raw.toLowerCase(Locale.ROOT));
            if (material == null || !material.isBlock()) throw ctx.fail("portal.bad-block", "block", raw);
            // A named block becomes the portal's fill block, as in the edit menu.
            if (!service.edit(portal.id(), "fill-block", material.name())) throw ctx.fail("portal.not-saved");
            // Re-read so the fill uses the entry as stored after the edit.
            portal = service.all().get(portal.id());
        }
        int placed = service.fill(portal, material, false);
        ctx.msg("portal.filled", "count", String.valueOf(placed), "block", material.name().toLowerCase(Locale.ROOT));
    }

    private void edit(CommandCtx ctx) {
        PortalModule.Portal portal = find(ctx, 1);
        String field = ctx.str(2, "").toLowerCase(Locale.ROOT);
        // rest() joins the remaining arguments, so a value may contain spaces.
        String value = ctx.rest(3).trim();
        if (field.isEmpty() || value.isEmpty()) {
            throw ctx.fail("portal.edit-usage", "fields", String.join(", ", PortalService.FIELDS));
        }
        if (!PortalService.FIELDS.contains(field)) {
            throw ctx.fail("portal.unknown-field", "field", field, "fields", String.join(", ", PortalService.FIELDS));
        }
        // "none" clears every field; for the action list it puts the placeholder back.
        if (field.equals("action") && value.equalsIgnoreCase("none")) value = PortalService.NOTHING_YET;
        if (!service.edit(portal.id(), field, value)) throw ctx.fail("portal.not-saved");
        // Mirror state is rebuilt from the new settings.
        if (field.startsWith("mirror")) module.mirror().clear(portal.id());
        ctx.msg("portal.edited", "id", portal.id(), "field", field, "value", value);
    }

    private void delete(CommandCtx ctx) {
        PortalModule.Portal portal = find(ctx, 1);
        String id = portal.id();
        // This may run later, after the player confirms, so it uses only the captured id and
        // sender.
        Runnable work = () -> {
            // Mirror state goes first, while the portal's world is still known.
            module.mirror().clear(id);
            if (service.delete(id)) core.messages().send(ctx.sender(), "portal.deleted", "id", id);
            else core.messages().send(ctx.sender(), "portal.not-saved");
        };
        Player player = ctx.playerOrNull();
        // The console cannot answer a confirmation, so its delete runs at once.
        if (player == null) {
            work.run();
            return;
        }
        core.confirmations().ask(player, "portal.delete-confirm", work, "id", id);
    }

    private void list(CommandCtx ctx) {
        if (service.isEmpty()) {
            ctx.msg("portal.list-empty");
            return;
        }
        ctx.msg("portal.list-header", "count", String.valueOf(service.count()));
        for (PortalModule.Portal portal : service.all().values()) {
            String link = PortalService.linkOf(portal);
            ctx.msg("portal.list-entry",
                    "id", ChatButtons.link(core, ctx.sender(), Component.text(portal.id()),
                            "/portal tp " + portal.id(), "portal.list-hover"),
                    "world", portal.world(),
                    "x", String.valueOf(portal.centre().getBlockX()),
                    "y", String.valueOf(portal.minY()),
                    "z", String.valueOf(portal.centre().getBlockZ()),
                    "link", link == null ? ctx.text("portal.menu-no-link") : link);
        }
    }

    /** The portal named by argument {@code index}, or fails with an unknown-portal message. */
    private PortalModule.Portal find(CommandCtx ctx, int index) {
        String id = ctx.str(index);
        // Ids are stored lower-case, so lookups ignore case. A missing argument is reported as
        // "null".
        PortalModule.Portal portal = id == null ? null : service.all().get(id.toLowerCase(Locale.ROOT));
        if (portal == null) throw ctx.fail("portal.unknown", "id", String.valueOf(id));
        return portal;
    }

    /** A free, valid id from argument 1, lower-cased; without one, the usage message. */
    private String newId(CommandCtx ctx, String usage, Object... usageArgs) {
        String raw = ctx.str(1);
        if (raw == null) throw ctx.fail(usage, usageArgs);
        String id = raw.toLowerCase(Locale.ROOT);
        // Checked after lower-casing, so "MyGate" is accepted as "mygate"; the error shows what
        // was typed.
        if (!ID.matcher(id).matches()) throw ctx.fail("portal.bad-id", "id", raw);
        if (service.all().containsKey(id)) throw ctx.fail("portal.exists", "id", id);
        return id;
    }

    /** The side of a flat portal the player stands on; a box that is not flat faces the player. */
    private static BlockFace front(Player player, PortalShapes.Plane plane, Location onPlane) {
        Location at = player.getLocation();
        // Facing the player means the opposite of the direction they look.
        if (plane == null) return PortalShapes.facingOf(at.getYaw()).getOppositeFace();
        return switch (plane) {
            // Measured from the block centre: for a plane at x = 10, a player at x 10.5 or more is
            // on the EAST side.
            case X -> at.getX() >= onPlane.getBlockX() + 0.5 ? BlockFace.EAST : BlockFace.WEST;
            case Z -> at.getZ() >= onPlane.getBlockZ() + 0.5 ? BlockFace.SOUTH : BlockFace.NORTH;
            // A horizontal portal always faces up.
            case Y -> BlockFace.UP;
        };
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) return SUBS;
        String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
        boolean named = switch (sub) {
            case "link", "unlink", "tp", "teleport", "fill", "edit", "delete", "remove" -> true;
            default -> false;
        };
        // A fresh list of the current ids.
        if (index == 1 && named) return new ArrayList<>(service.all().keySet());
        if (index == 2 && sub.equals("link")) return new ArrayList<>(service.all().keySet());
        if (index == 2 && sub.equals("edit")) return PortalService.FIELDS;
        if (index == 2 && sub.equals("fill")) return List.of("nether_portal", "end_gateway", "water", "air");
        if (index == 3 && sub.equals("edit")) return List.of("none");
        return List.of();
    }
}
