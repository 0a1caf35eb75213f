/*
 * Renders a five-row inventory for editing one portal and turns each click into a PortalService
 * edit, fill, link, teleport or delete. Each build fetches the portal again from service.all(), so
 * the values shown come from stored state. If the id no longer exists, only a closing barrier is
 * drawn. Text settings are collected through ask, which closes the menu, waits for a chat answer
 * from core.inputs() and then reopens it. Link and mirror targets come from a PortalMenu opened in
 * pick mode with this portal left out. On most fields right-click clears the value and left-click
 * sets it.
 */
package net.lorletix.essentials.module.portal;

import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Portal settings and teleport-place selection.
 */
final class PortalEditMenu extends Menu {

    private final PortalService service;
    private final MenuLayout layout;
    private final PortalModule module;
    /**
     * Also used as the "id" placeholder in every message and as the excluded id when picking a
     * target.
     */
    private final String id;

    PortalEditMenu(ShadowCore core, Player viewer, PortalService service, MenuLayout layout, String id, PortalModule module) {
        super(core, viewer);
        this.service = service;
        this.layout = layout;
        // Lower-cased with Locale.ROOT, so a caller passing "Spawn" looks up and edits "spawn"
        // whatever the server locale is.
        this.id = id.toLowerCase(Locale.ROOT);
        this.module = module;
    }

    /**
     * Looked up on each call rather than cached, so it reflects edits made since the last build
     * and returns null once the portal is gone.
     */
    private PortalModule.Portal portal() {
        return service.all().get(id);
    }

    @Override
    protected Component title() {
        return core.messages().render(viewer, "portal.edit-title", "id", id);
    }

    @Override
    protected int rows() {
        // Five rows give 45 slots. Settings sit in slots 10–16 and 20–24, action buttons in 30–32,
        // and back in rows()*9-5 = 40, the middle of the bottom row.
        return 5;
    }

    @Override
    protected void build() {
        PortalModule.Portal portal = portal();
        // A missing portal gets only a barrier in slot 22 that closes the menu; background and
        // field buttons are skipped.
        if (portal == null) {
            set(22, ItemBuilder.of(Material.BARRIER).name(core.messages().render(viewer, "portal.unknown", "id", id)).hideAll().build(), p -> close());
            return;
        }
        MenuParts.paintBackground(this, layout, rows(), this::set);

        // Linked teleport place.
        String linked = PortalService.linkOf(portal);
        set(10, field(Material.ENDER_PEARL, "link", linked == null ? text("portal.menu-no-link") : linked), p -> {
            playClick();
            // Right-click reports only when unlink returns true. Left-click opens the picker,
            // whose callback tries link and then reopens this menu.
            if (p.isRightClick()) {
                if (service.unlink(id)) {
                    core.messages().send(viewer, "portal.unlinked", "id", id);
                }
                refresh();
            } else {
                pickLink(target -> {
                    if (service.link(id, target.id())) {
                        core.messages().send(viewer, "portal.linked", "id", id, "target", target.id());
                    }
                    reopen();
                });
            }
        });

        set(11, field(fillIcon(portal), "fill", (portal.fillBlock() == null ? service.defaultFill() : portal.fillBlock()).name().toLowerCase(Locale.ROOT)), p -> {
            playClick();
            ask("portal.ask-fill", answer -> {
                // The answer is lower-cased before matching, so "stone", "STONE" and "minecraft:stone" all resolve.
                Material material = Material.matchMaterial(answer.toLowerCase(Locale.ROOT));
                // An unmatched name only sends the error; the menu still reopens because ask calls
                // reopen after this consumer returns.
                if (material == null) {
                    core.messages().send(viewer, "portal.bad-block", "block", answer);
                    return;
                }
                service.edit(id, "fill-block", material.name());
                // The build-time portal is stale after edit, so it is fetched again and refilled
                // only if it still exists.
                PortalModule.Portal updated = portal();
                if (updated != null) {
                    service.fill(updated, material, false);
                }
            });
        });

        set(12, field(Material.COMPASS, "facing", portal.facing() == null ? "-" : portal.facing().name().toLowerCase(Locale.ROOT)), p -> {
            playClick();
            // Starts from the facing captured at build time; nextFacing moves it one step
            // clockwise, e.g. SOUTH becomes WEST.
            service.edit(id, "facing", nextFacing(portal.facing()).name());
            refresh();
        });

        set(13, field(Material.GLASS_PANE, "mirror", portal.mirror() != null && portal.mirror().enabled() && portal.mirror().target() != null ? portal.mirror().target() : text("portal.menu-off")), p -> {
            playClick();
            // The label shows a target only when mirror is present, enabled and targeted.
            // Right-click switches it off and clears module.mirror() state for this id.
            if (p.isRightClick()) {
                service.edit(id, "mirror", "false");
                module.mirror().clear(id);
                core.messages().send(viewer, "portal.mirror-off", "id", id);
                refresh();
            } else {
                pickLink(target -> {
                    // The target is stored before the mirror is switched on, and mirror state is
                    // cleared afterwards, the same as when disabling.
                    service.edit(id, "mirror-target", target.id());
                    service.edit(id, "mirror", "true");
                    module.mirror().clear(id);
                    core.messages().send(viewer, "portal.mirror-set", "id", id, "target", target.id());
                    reopen();
                });
            }
        });

        set(14, field(Material.NAME_TAG, "permission", nullToNone(portal.permission())), p -> {
            playClick();
            // Right-click passes the literal text "null" to edit; cooldown, cost, title, ambient
            // and denied-message are cleared the same way.
            if (p.isRightClick()) {
                service.edit(id, "permission", "null");
                refresh();
            } else {
                // No refresh here, because ask reopens the menu once the answer has been applied.
                ask("portal.ask-permission", answer -> service.edit(id, "permission", answer));
            }
        });

        set(15, field(Material.CLOCK, "cooldown", portal.cooldown() == null || portal.cooldown().isZero() ? text("portal.menu-none") : portal.cooldown().toSeconds() + "s"), p -> {
            playClick();
            // The label shows whole seconds, e.g. a 90-second cooldown reads "90s"; null or zero
            // shows the none text.
            if (p.isRightClick()) {
                service.edit(id, "cooldown", "null");
                refresh();
            } else {
                ask("portal.ask-cooldown", answer -> service.edit(id, "cooldown", answer));
            }
        });

        set(16, field(Material.GOLD_INGOT, "cost", portal.cost() == null ? text("portal.menu-free") : portal.cost().toPlainString()), p -> {
            playClick();
            // The label uses toPlainString, so the cost is shown without exponent notation; null
            // reads as free.
            if (p.isRightClick()) {
                service.edit(id, "cost", "null");
                refresh();
            } else {
                ask("portal.ask-cost", answer -> service.edit(id, "cost", answer));
            }
        });

        set(20, field(Material.PAPER, "title", nullToNone(portal.title())), p -> {
            playClick();
            if (p.isRightClick()) {
                service.edit(id, "title", "null");
                refresh();
            } else {
                ask("portal.ask-title", answer -> service.edit(id, "title", answer));
            }
        });

        set(21, field(Material.BLAZE_POWDER, "ambient", portal.ambientParticle() == null ? text("portal.menu-none") : portal.ambientParticle().name().toLowerCase(Locale.ROOT)), p -> {
            playClick();
            if (p.isRightClick()) {
                service.edit(id, "ambient", "null");
                refresh();
            } else {
                ask("portal.ask-ambient", answer -> service.edit(id, "ambient", answer));
            }
        });

        // Actions are typed in chat; the previous link is restored after the edit.
        set(22, field(Material.REPEATING_COMMAND_BLOCK, "actions", actionsLine(portal)), p -> {
            playClick();
            ask("portal.ask-action", answer -> {
                service.edit(id, "action", answer);
                // linked is the link read when this menu was built, not the value at the time of
                // the answer.
                String savedLink = linked;
                if (savedLink != null) {
                    service.link(id, savedLink);
                }
            });
        });

        set(24, field(Material.NETHERITE_BOOTS, "denied", nullToNone(portal.deniedMessage())), p -> {
            playClick();
            if (p.isRightClick()) {
                service.edit(id, "denied-message", "null");
                refresh();
            } else {
                ask("portal.ask-denied", answer -> service.edit(id, "denied-message", answer));
            }
        });

        // Go to the portal: teleports the viewer onto the doorstep.
        set(30, ItemBuilder.of(Material.ENDER_EYE).name(core.messages().render(viewer, "portal.button-goto"))
                .lore(core.messages().renderLines(viewer, "portal.button-goto-lore")).hideAll().build(), p -> {
            // If doorstep yields null the click does nothing and the menu stays open.
            Location stand = module.doorstep(portal);
            if (stand == null) {
                return;
            }
            // The menu closes before the asynchronous teleport starts, and the message is sent
            // without waiting for the teleport to finish.
            close();
            viewer.teleportAsync(stand);
            core.messages().send(viewer, "portal.teleported", "id", id);
        });

        // Refill: fills the portal again with its fill block.
        set(31, ItemBuilder.of(Material.BUCKET).name(core.messages().render(viewer, "portal.button-refill"))
                .lore(core.messages().renderLines(viewer, "portal.button-refill-lore")).hideAll().build(), p -> {
            playClick();
            // Uses the portal captured at build time and the same default fill as the fill field;
            // the message reports how many blocks fill placed.
            Material material = portal.fillBlock() == null ? service.defaultFill() : portal.fillBlock();
            int placed = service.fill(portal, material, false);
            core.messages().send(viewer, "portal.filled", "count", String.valueOf(placed), "block", material.name().toLowerCase(Locale.ROOT));
        });

        set(32, ItemBuilder.of(Material.BARRIER).name(core.messages().render(viewer, "portal.button-delete"))
                .lore(core.messages().renderLines(viewer, "portal.button-delete-lore")).hideAll().build(), p -> {
            // The menu stays closed while confirmation is pending. Cancelling runs reopen.
            // Confirming clears mirror state, deletes, and on success opens the portal list
            // through the viewer's scheduler.
            close();
            core.confirmations().ask(viewer, "portal.delete-confirm", () -> {
                module.mirror().clear(id);
                if (service.delete(id)) {
                    core.messages().send(viewer, "portal.deleted", "id", id);
                    core.scheduler().entity(viewer, () -> new PortalMenu(core, viewer, service, layout).open());
                }
            }, this::reopen, "id", id);
        });

        set(rows() * 9 - 5, MenuParts.back(core, viewer), p -> {
            playClick();
            // Back opens the plain portal list, never pick mode.
            new PortalMenu(core, viewer, service, layout).open();
        });
    }

    /**
     * The name key is "portal.field-" plus field, and the lore key adds "-lore" with value as
     * placeholder, e.g. "cost" uses portal.field-cost and portal.field-cost-lore.
     */
    private ItemStack field(Material material, String field, String value) {
        return ItemBuilder.of(material)
                .name(core.messages().render(viewer, "portal.field-" + field))
                .lore(core.messages().renderLines(viewer, "portal.field-" + field + "-lore", "value", value))
                .hideAll().build();
    }

    private Material fillIcon(PortalModule.Portal portal) {
        Material material = portal.fillBlock() == null ? service.defaultFill() : portal.fillBlock();
        // Falls back to NETHER_PORTAL when there is no fill or the fill material is not an item,
        // so a block with no item form is not used as the icon.
        return material != null && material.isItem() ? material : Material.NETHER_PORTAL;
    }

    private String nullToNone(String value) {
        // Blank text such as "  " is treated like null and replaced by the localised none text.
        return value == null || value.isBlank() ? text("portal.menu-none") : value;
    }

    private String text(String key) {
        // Renders the key for the viewer and reduces it to plain text so it can be passed as a
        // placeholder value.
        return core.messages().plain(core.messages().render(viewer, key));
    }

    private String actionsLine(PortalModule.Portal portal) {
        if (portal.actions() == null || portal.actions().isEmpty()) {
            return text("portal.menu-none");
        }
        // E.g. actions a and b become "a, b".
        return String.join(", ", portal.actions());
    }

    private static BlockFace nextFacing(BlockFace current) {
        // Null is treated as NORTH, so an unset facing advances to EAST; UP, DOWN and other
        // non-horizontal faces fall to the default and restart at NORTH.
        return switch (current == null ? BlockFace.NORTH : current) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            default -> BlockFace.NORTH;
        };
    }

    private void ask(String promptKey, Consumer<String> answer) {
        // While the chat prompt is active the menu is closed. An answer runs the consumer and then
        // reopen; cancellation only reopens.
        close();
        core.inputs().request(viewer, promptKey, value -> {
            answer.accept(value);
            reopen();
        }, this::reopen, "id", id);
    }

    private void pickLink(Consumer<PortalModule.Portal> onPick) {
        // Opens the list in pick mode, leaving this portal out and coming back here through reopen
        // when the viewer presses back.
        new PortalMenu(core, viewer, service, layout, onPick, this::reopen, id).open();
    }

    private void reopen() {
        // A viewer who left while typing or confirming gets nothing reopened.
        if (!viewer.isOnline()) {
            return;
        }
        // open is scheduled through core.scheduler().entity for the viewer instead of being called
        // directly.
        core.scheduler().entity(viewer, this::open);
    }
}
