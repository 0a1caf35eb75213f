package net.lorletix.essentials.module.rules;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuEntry;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The GUI view of the rules: one item per rule, in order. */
public final class RulesMenu extends Menu {

    private final RulesService rules;

    public RulesMenu(ShadowCore core, Player viewer, RulesService rules) {
        super(core, viewer);
        this.rules = rules;
    }

    @Override protected Component title() { return core.messages().parse(rules.guiTitle()); }
    /**
     * Worked out again from the current list on every call, so a reload changes the size of the
     * next menu opened.
     */
    @Override protected int rows() { return rowsFor(rules.rules().size(), rules.guiRows()); }

    /**
     * Rows grow with the list instead of always using the configured maximum. One header row, the
     * rules in the seven centred columns, and a footer row for the close button. Never fewer than
     * three rows nor more than the configured cap.
     */
    static int rowsFor(int rules, int max) {
        // Worked numbers: 0 to 7 rules give 3 rows, 8 to 14 give 4, 15 to 21 give 5. At the cap of
        // 6 there are four rule rows, so at most 28 rules are shown.
        int wanted = (Math.max(0, rules - 1) / 7) + 3;
        // The cap is applied last, so a configured cap below 3 wins. With 1 or 2 rows there is no
        // rule row at all and only the close button is placed.
        return Math.min(max, Math.max(3, wanted));
    }

    @Override
    protected void build() {
        int rows = rows();
        ItemStack filler = ItemBuilder.of(rules.filler()).name(Component.empty()).hideAll().build();
        // Every slot gets the filler first; later set calls overwrite the slots that hold rules
        // and the close button.
        for (int slot = 0; slot < rows * 9; slot++) {
            set(slot, filler);
        }

        List<RulesService.Rule> all = rules.rules();
        int placed = 0;
        // Seven rules per row, centred in columns 1..7. Row bounds leave room for the footer,
        // where the close button sits.
        for (int row = 1; row < rows - 1 && placed < all.size(); row++) {
            for (int column = 1; column <= 7 && placed < all.size(); column++) {
                // placed is incremented before icon() is called, so the numbers passed are
                // 1-based.
                RulesService.Rule rule = all.get(placed++);
                set(row * 9 + column, icon(rule, placed));
            }
        }
        set(rows * 9 - 5, MenuParts.close(core, viewer), e -> close());
    }

    private ItemStack icon(RulesService.Rule rule, int number) {
        java.util.List<Component> body = new java.util.ArrayList<>();
        for (String line : rule.lines()) body.add(core.messages().parse(line));
        MenuEntry.Values values = MenuEntry.Values.of()
                .put("number", number)
                .put("title", core.messages().parse(rule.title()))
                .put("short", rule.shortLine() == null || rule.shortLine().isBlank()
                        ? null : core.messages().parse(rule.shortLine()))
                .putLines("text", body);
        // The "empty" value is given only when the rule has no body lines.
        if (body.isEmpty()) values.put("empty", core.messages().render(viewer, "rules-book.no-text"));
        return MenuEntry.of(core.configs().get("rules.yml") == null ? null : core.configs().get("rules.yml").section("gui.entry"),
                core.messages(), "<title>", "<title>", "<text>", "<empty>")
                .glowDefault("false")
                .item(viewer, rule.icon(), true, values);
    }
}
