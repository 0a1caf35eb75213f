/*
 * Lets an admin edit one kit in a six-row inventory: rows 0-4 show 45 item slots of a page, and
 * the bottom row holds paging, five property buttons and save/cancel. The item list lives in
 * `contents`. `renderPage` copies a page into the inventory, and `capturePage` reads it back
 * before any paging, chat prompt or save, so edits on screen are not lost. Property edits go to
 * `writer` right away, while items are written only by `save`. After a chat value the editor is
 * rebuilt as a new instance from a copied draft and page. The `leavingOnPurpose` flag decides
 * whether a close counts as discarding.
 */
package net.lorletix.essentials.module.kit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * In-game kit editor. Shows the kit's items in a paged inventory that can be dragged
 * freely. The controls in the bottom row edit the kit's properties and ask for values
 * in chat. Save, cancel or quit - they all leave the editor in a defined state.
 */
public final class KitEditorMenu extends Menu {

    private static final int ROWS = 6;
    /**
     * Item slots per page: the five upper rows of nine; the bottom row starts at this index.
     */
    private static final int PAGE_SIZE = 45;

    private final KitService kits;
    private final KitWriter writer;
    private final String kitId;
    /**
     * Kit items by absolute index (page * PAGE_SIZE + slot); null marks an empty slot, and the
     * list may have trailing nulls after capturing.
     */
    private final List<ItemStack> contents = new ArrayList<>();

    private int page;

    /** True once the editor closed on purpose (save/cancel/value input). */
    private boolean leavingOnPurpose;

    public KitEditorMenu(ShadowCore core,
                         Player viewer,
                         KitService kits,
                         KitWriter writer,
                         String kitId) {
        this(core, viewer, kits, writer, kitId, null, 0);
    }

    // Constructor for reopening with an unsaved draft
    private KitEditorMenu(ShadowCore core,
                          Player viewer,
                          KitService kits,
                          KitWriter writer,
                          String kitId,
                          List<ItemStack> draft,
                          int page) {
        super(core, viewer);
        this.kits = kits;
        this.writer = writer;
        // Ids are lowercased with the root locale, so lookups and writes use one form whatever
        // case the caller passed.
        this.kitId = kitId.toLowerCase(Locale.ROOT);
        this.page = Math.max(0, page);
        // A draft wins over the stored kit, so items moved but not yet saved survive a reopen;
        // each stack is cloned and nulls are kept to preserve slot positions.
        if (draft != null) {
            for (ItemStack item : draft) {
                contents.add(item == null ? null : item.clone());
            }
            return;
        }
        // With no draft and an unknown kit id, `contents` stays empty and the editor starts blank.
        kits.kit(this.kitId).ifPresent(kit -> {
            for (Kit.ItemSpec spec : kit.items()) {
                contents.add(spec.stack().clone());
            }
        });
    }

    @Override
    protected Component title() {
        return core.messages().render(viewer, "kiteditor.title", "kit", kitId);
    }

    @Override
    protected int rows() {
        return ROWS;
    }

    @Override
    public boolean allowsItemMovement(int rawSlot) {
        // Controls (bottom row) do not accept items; items freely enter empty slots.
        return !leavingOnPurpose && rawSlot >= 0 && rawSlot < PAGE_SIZE;
    }

    @Override
    public boolean allowsExternalInsert() {
        // Items in the player inventory may also be insert-clicked into the editor; dragging them
        // into the content area works, the controls do not accept items (blocked above).
        return !leavingOnPurpose;
    }

    @Override
    protected void build() {
        renderPage();
        renderControls();
    }

    private void renderPage() {
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            // Example: page 2, slot 3 reads index 2 * 45 + 3 = 93; indexes past the list end show
            // as empty.
            int index = page * PAGE_SIZE + slot;
            ItemStack item = index < contents.size() ? contents.get(index) : null;
            // Clones go into the inventory, so changes there reach `contents` only through
            // `capturePage`.
            getInventory().setItem(slot, item == null ? null : item.clone());
        }
    }

    /** Reads the visible page back into the in-memory list (so items survive paging). */
    private void capturePage() {
        int base = page * PAGE_SIZE;
        // Pads with nulls up to the end of this page so `set` below cannot fall outside the list,
        // e.g. on a new empty page.
        while (contents.size() < base + PAGE_SIZE) {
            contents.add(null);
        }
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            ItemStack item = getInventory().getItem(slot);
            // Air is stored as null, the same as an empty slot.
            contents.set(base + slot, item == null || item.getType().isAir() ? null : item.clone());
        }
    }

    /**
     * Counts pages up to the last non-null item, with at least one; e.g. last item at index 46
     * gives used 47 and (47 + 44) / 45 = 2 pages.
     */
    private int totalPages() {
        int used = 0;
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i) != null) {
                used = i + 1;
            }
        }
        return Math.max(1, (used + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private void renderControls() {
        Kit kit = kits.kit(kitId).orElse(null);
        int base = PAGE_SIZE; // bottom row starts here
        // A page past the last filled one (reached with "next") still counts, so it shows e.g. 3/3
        // and not 3/2.
        int total = Math.max(totalPages(), page + 1);

        // 0-1: page navigation.
        set(base, MenuParts.previousPage(core, viewer, page + 1, total), event -> {
            // Captured before the page index changes; otherwise items moved on this page would be
            // dropped by the next render.
            capturePage();
            if (page > 0) {
                page--;
            }
            playClick();
            refresh();
        });
        set(base + 1, MenuParts.nextPage(core, viewer, page + 1, total), event -> {
            capturePage();
            // No upper bound: moving past the last filled page opens an empty page where more
            // items can be placed.
            page++;
            playClick();
            refresh();
        });

        // 2-6: properties (edited in chat).
        set(base + 2, MenuParts.button(core, viewer, Material.NAME_TAG, "kiteditor.name", "kiteditor.name-lore",
                "value", kit == null ? "-" : plain(kit.displayName())), event ->
                askValue("kits.editor.ask-name", value -> {
                    writer.setValue(kitId, "display-name", value);
                    finishEdit();
                }));
        set(base + 3, MenuParts.button(core, viewer, Material.CLOCK, "kiteditor.cooldown", "kiteditor.cooldown-lore",
                "value", kit == null ? "-" : TimeUtil.format(kit.cooldown()),
                "mode", kit == null ? "-" : kit.cooldownMode().name()), event ->
                askValue("kits.editor.ask-cooldown", value -> {
                    // Accepts the word "once" in any case or a duration `TimeUtil.parse` can read;
                    // anything else writes nothing and reopens the editor.
                    if (!value.equalsIgnoreCase("once") && TimeUtil.parse(value) == null) {
                        core.messages().send(viewer, "kits.editor.bad-duration", "value", value);
                        reopen();
                        return;
                    }
                    writer.setValue(kitId, "cooldown", value);
                    finishEdit();
                }));
        set(base + 4, MenuParts.button(core, viewer, Material.SHIELD, "kiteditor.permission", "kiteditor.permission-lore",
                "value", accessOf(kit)), event ->
                askValue("kits.editor.ask-permission", value -> {
                    // "public" in any case only sets the public flag and keeps the stored
                    // permission; any other text clears the flag and stores the text as is as the
                    // permission.
                    if (value.equalsIgnoreCase("public")) {
                        writer.setValue(kitId, "public", true);
                    } else {
                        writer.setValue(kitId, "public", false);
                        writer.setValue(kitId, "permission", value);
                    }
                    finishEdit();
                }));
        set(base + 5, MenuParts.button(core, viewer, Material.GOLD_INGOT, "kiteditor.money", "kiteditor.money-lore",
                "value", kit == null ? "0" : kit.cost().toPlainString()), event ->
                askValue("kits.editor.ask-money", value -> {
                    BigDecimal amount = NumberUtil.parseAmount(value);
                    // Zero is allowed, negative amounts and unparsable text are rejected; the
                    // value is stored as a double.
                    if (amount == null || amount.signum() < 0) {
                        core.messages().send(viewer, "kits.editor.bad-number", "value", value);
                        reopen();
                        return;
                    }
                    writer.setValue(kitId, "cost.amount", amount.doubleValue());
                    finishEdit();
                }));
        set(base + 6, MenuParts.button(core, viewer, Material.EXPERIENCE_BOTTLE, "kiteditor.levels", "kiteditor.levels-lore",
                "value", kit == null ? "0" : String.valueOf(kit.costLevels())), event ->
                askValue("kits.editor.ask-levels", value -> {
                    int levels;
                    try {
                        // Only whole numbers pass, e.g. "2.5" is rejected; surrounding spaces are
                        // trimmed.
                        levels = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        core.messages().send(viewer, "kits.editor.bad-number", "value", value);
                        reopen();
                        return;
                    }
                    // Negative levels are clamped, so "-3" is stored as 0.
                    writer.setValue(kitId, "cost.experience-levels", Math.max(0, levels));
                    finishEdit();
                }));

        // 7-8: save / cancel.
        set(base + 7, MenuParts.button(core, viewer, Material.LIME_CONCRETE, "kiteditor.save", "kiteditor.save-lore",
                "kit", kitId), event -> save());
        set(base + 8, MenuParts.button(core, viewer, Material.RED_CONCRETE, "kiteditor.cancel", "kiteditor.cancel-lore"),
                event -> {
                    // Set before `close()` so `onClose` does not report the discard a second time.
                    leavingOnPurpose = true;
                    core.messages().send(viewer, "kits.editor.discarded");
                    close();
                });
    }

    /**
     * Text for the permission button: "-" for an unknown kit, the localized public label for open
     * kits, else the permission, which `String.valueOf` turns into "null" if it is null.
     */
    private String accessOf(Kit kit) {
        if (kit == null) {
            return "-";
        }
        if (kit.open()) {
            return core.messages().plain(core.messages().render(viewer, "kitadmin.access-public"));
        }
        return String.valueOf(kit.permission());
    }

    /**
     * Turns a MiniMessage string into plain text for lore placeholders.
     */
    private String plain(String miniMessage) {
        return core.messages().plain(core.messages().parse(miniMessage));
    }

    /**
     * Captures the page and sets the leaving flag before the prompt, so the draft holds what is on
     * screen and the close that follows is not taken as discarding.
     */
    private void askValue(String promptKey, Consumer<String> onValue) {
        capturePage();
        leavingOnPurpose = true;
        playClick();
        // `reopen` is passed to the input request as its second callback, next to the value
        // handler.
        core.inputs().request(viewer, promptKey, onValue, this::reopen, "kit", kitId);
    }

    /** Reloads the kits and opens a fresh, coherent view. */
    private void finishEdit() {
        // Reloads first so the reopened editor's buttons show the value just written; the item
        // draft is carried over unchanged.
        kits.loadKits();
        core.messages().send(viewer, "kits.editor.updated", "kit", kitId);
        reopen();
    }

    private void reopen() {
        // The list and page are copied into locals for the scheduled task; the new editor clones
        // each stack again in its constructor.
        List<ItemStack> draft = new ArrayList<>(contents);
        int current = page;
        // Runs on the viewer's entity scheduler and builds a fresh instance whose leaving flag
        // starts false.
        core.scheduler().entity(viewer,
                () -> new KitEditorMenu(core, viewer, kits, writer, kitId, draft, current).open());
    }

    private void save() {
        capturePage();
        leavingOnPurpose = true;
        // Drops empty and air slots, so items are saved packed in order, without their gaps; the
        // count reported is of stacks, not item amounts.
        List<ItemStack> clean = new ArrayList<>();
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir()) {
                clean.add(item);
            }
        }
        // Kits are reloaded and the edit is audited only when the write succeeds; the editor
        // closes either way.
        if (writer.saveItems(kitId, clean)) {
            kits.loadKits();
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.4f);
            core.messages().send(viewer, "kits.editor.saved", "kit", kitId, "count", String.valueOf(clean.size()));
            core.audit().record(viewer, "kit-edit", kitId, clean.size() + " items");
        } else {
            core.messages().send(viewer, "kits.editor.save-failed", "kit", kitId);
        }
        close();
    }

    @Override
    public void onClose() {
        // A close not caused by save, cancel or a prompt (e.g. pressing Escape) reports the
        // changes as discarded; the draft is not kept.
        if (!leavingOnPurpose) {
            core.messages().send(viewer, "kits.editor.discarded");
        }
    }

    @SuppressWarnings("unused")
    private ItemStack legacyButton(Material material, String name) {
        return ItemBuilder.of(material).name(core.messages().parse(name)).hideAll().build();
    }
}
