package net.lorletix.essentials.module.armorstand;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * <p>
 * The base of every screen in this module: shared buttons, permission-checked
 * actions, stand edits that refresh the menu, and chat prompts that re-open
 * it through {@link ShadowCore#scheduler()}.
 * </p>
 */
abstract class StandMenu extends Menu {

    protected final StandService service;
    protected final MenuLayout layout;
    /** The stand, or null for screens without one. */
    protected final Entity stand;

    protected StandMenu(final ShadowCore core, final Player viewer, final StandService service, final Entity stand) {
        super(core, viewer);
        this.service = service;
        this.layout = service.layout();
        this.stand = stand;
    }

    /** The screen key for the layout. */
    protected abstract String screen();

    @Override
    protected Component title() {
        if (this.stand == null) {
            return this.service.title(this.viewer, screen());
        }
        return this.service.title(this.viewer, screen(),
                "name", this.service.displayName(this.viewer, this.stand),
                "kind", this.service.kindName(this.viewer, this.stand));
    }

    protected StandKind kind() {
        return this.stand == null ? null : StandAdapter.kindOf(this.stand);
    }

    /**
     * Denies and closes this menu when the stand is missing, gone, in another
     * world or past the edit distance.
     *
     * @return {@code true} when the menu body may be built
     */
    protected boolean ensureStand() {
        // Same world is tested before distance, as distanceSquared throws across worlds. Only GONE
        // and TOO_FAR come from here; lock and region rules are not checked.
        final StandGuard.Verdict verdict = this.stand == null ? StandGuard.Verdict.GONE
                : !this.stand.isValid() ? StandGuard.Verdict.GONE
                : this.stand.getWorld().equals(this.viewer.getWorld())
                && !(this.stand.getLocation().distanceSquared(this.viewer.getLocation())
                > this.service.editDistance() * this.service.editDistance())
                ? StandGuard.Verdict.OK : StandGuard.Verdict.TOO_FAR;
        if (verdict.ok()) {
            return true;
        }
        set(rows() * 9 / 2, ItemBuilder.of(org.bukkit.Material.BARRIER)
                .name(this.core.messages().render(this.viewer, verdict.key(),
                        "max", String.valueOf((int) this.service.editDistance()),
                        "owner", "?", "range", String.valueOf((int) this.service.selectRange())))
                .hideAll().build(), event -> close());
        this.service.deny(this.viewer, verdict, this.stand);
        close();
        return false;
    }

    /** Paints the layout's background. */
    protected void paint() {
        MenuParts.paintBackground(this, this.layout, rows(), (slot, item) -> set(slot, item));
    }

    /** A button's material: the layout's override, or the built-in default. */
    protected Material material(final String id, final Material fallback) {
        return this.layout.buttonMaterial(id, fallback);
    }

    /** Builds a button tile: name plus keyed lore, with the permission line tacked on when missing. */
    protected ItemStack button(final String id, final Material fallback, final String nameKey,
            final String loreKey, final boolean allowed, final boolean glow, final Object... placeholders) {
        final ItemBuilder builder = ItemBuilder.of(material(id, fallback))
                .name(this.core.messages().render(this.viewer, nameKey, placeholders))
                .glow(glow)
                .hideAll();
        final List<Component> lore = new ArrayList<>();
        if (loreKey != null) {
            lore.addAll(this.core.messages().renderLines(this.viewer, loreKey, placeholders));
        }
        if (!allowed) {
            lore.addAll(this.core.messages().renderLines(this.viewer, "armorstand.gui.no-permission"));
        }
        if (!lore.isEmpty()) {
            builder.lore(lore);
        }
        return builder.build();
    }

    /**
     * Places a button that checks the permission before running the click
     * handler. A denied click gets the no-permission message and a bass note;
     * an allowed one plays the click sound.
     */
    protected void action(final int slot, final ItemStack item, final String permission,
            final Consumer<InventoryClickEvent> onClick) {
        set(slot, item, event -> {
            // A null permission always passes, as in may().
            if (permission != null && !this.viewer.hasPermission(permission)) {
                this.core.messages().send(this.viewer, "command.no-permission", "perm", permission);
                this.viewer.playSound(this.viewer.getLocation(),
                        Sound.BLOCK_NOTE_BLOCK_BASS, 0.6F, 0.8F);
                return;
            }
            playClick();
            onClick.accept(event);
        });
    }

    /** Whether the viewer has the permission; a null permission is always allowed. */
    protected boolean may(final String permission) {
        return permission == null || this.viewer.hasPermission(permission);
    }

    /** Applies an edit through the service and refreshes this menu afterwards. */
    protected void change(final String group, final java.util.function.Consumer<Entity> change) {
        this.service.edit(this.viewer, this.stand, group, change, this::refresh);
    }

    /** A keyed on/off word. */
    protected Component state(final boolean on) {
        return this.core.messages().render(this.viewer, on ? "armorstand.state-on" : "armorstand.state-off");
    }

    /** Plain text of a keyed line, for the named buttons. */
    protected String plain(final String key, final Object... placeholders) {
        return this.core.messages().plain(this.core.messages().render(this.viewer, key, placeholders));
    }

    /** The back button in the first slot of the last row. */
    protected void backToEditor() {
        set(rows() * 9 - 9, MenuParts.back(this.core, this.viewer), event -> {
            playClick();
            new StandEditorMenu(this.core, this.viewer, this.service, this.stand).open();
        });
    }

    /** The close button in the last slot of the last row. */
    protected void closeButton() {
        set(rows() * 9 - 1, MenuParts.close(this.core, this.viewer, this.layout), event -> close());
    }

    /** Asks for a free-text answer through the input service and re-opens this menu after. */
    protected void ask(final String promptKey, final Consumer<String> onAnswer) {
        // The menu is reopened both after an answer and when the prompt is cancelled.
        this.core.inputs().request(this.viewer, promptKey, answer -> {
            onAnswer.accept(answer);
            reopen();
        }, this::reopen);
    }

    /** Re-opens this menu on the viewer's scheduler, if the viewer is still online. */
    protected void reopen() {
        if (!this.viewer.isOnline()) {
            return;
        }
        // Opening runs on the viewer's entity scheduler, since the answer callback may arrive off
        // that thread.
        this.core.scheduler().entity(this.viewer, this::open);
    }
}
