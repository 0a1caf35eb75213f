/*
 * Builds the tier browser inventory: a painted background, one clickable icon per tier in
 * orderedTiers order, and a close button in the bottom row. Each icon's lore combines the tier's
 * description, one line per perk, the viewer's status for that tier and, for unowned priced tiers,
 * a price line. These are filled into a layout entry template. Clicking an icon sends the
 * description and the same perk lines to chat. Perk lines are worded from a config template, a
 * language key or a generic message, in that order of preference.
 */
package net.lorletix.essentials.module.vip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuEntry;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /vip} — browse the VIP tiers, what each one includes, your own
 * current status, and the store price.
 */
public final class VipMenu extends Menu {

    private final VipService vip;
    private final MenuLayout layout;
    private final List<VipTier> tiers;

    public VipMenu(ShadowCore core, Player viewer, VipService vip, MenuLayout layout) {
        super(core, viewer);
        this.vip = vip;
        this.layout = layout;
        // The tier list is copied once when the menu is built, so an open menu keeps that set and
        // order.
        this.tiers = new ArrayList<>(vip.orderedTiers());
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "lang:gui.menu.vip-title");
    }

    @Override
    protected int rows() {
        // The layout decides the row count, with 5 passed as the default.
        return layout.rows(5);
    }

    @Override
    protected void build() {
        // rows is read once and used for the background, the content slots and the close button at
        // rows * 9 - 5. For example, 5 rows put the close button at slot 40, the middle of the
        // bottom row (36 to 44).
        int rows = rows();
        // The background is painted first so that the later set calls for icons and the close
        // button overwrite those slots.
        MenuParts.paintBackground(this, layout, rows, (slot, item) -> set(slot.intValue(), item));

        int[] slots = layout.contentSlots(rows, tiers.size());
        // The loop stops at the shorter of the tier list and the slot array, so tiers beyond the
        // layout's slots get no icon.
        for (int i = 0; i < tiers.size() && i < slots.length; i++) {
            VipTier tier = tiers.get(i);
            set(slots[i], icon(tier), event -> {
                playClick();
                describe(tier);
            });
        }
        set(rows * 9 - 5, MenuParts.close(core, viewer, layout), event -> close());
    }

    private ItemStack icon(VipTier tier) {
        // Ownership decides the status line, whether the price is shown, and the owned flag passed
        // to the layout item.
        boolean owned = vip.hasTier(viewer.getUniqueId(), tier.id());
        List<Component> description = new ArrayList<>();
        for (String line : tier.description()) description.add(core.messages().parse(line));

        Component status;
        if (owned) {
            String remaining = null;
            // As in the chat info, the last timed grant for this tier supplies the remaining time;
            // a null value means only permanent grants were found.
            for (VipService.Grant grant : vip.grantsOf(viewer.getUniqueId())) {
                if (grant.tier().equalsIgnoreCase(tier.id()) && !grant.permanent()) {
                    remaining = TimeUtil.format(grant.remaining());
                }
            }
            status = remaining == null
                    ? core.messages().render(viewer, "vip.menu-active-permanent")
                    : core.messages().render(viewer, "vip.menu-active-timed", "time", remaining);
        } else {
            status = core.messages().render(viewer, "vip.menu-not-owned");
        }

        // price is set to null for owned tiers so the placeholder carries no price.
        MenuEntry.Values values = MenuEntry.Values.of()
                .put("tier", tier.id())
                .put("title", core.messages().parse(tier.displayName()))
                .putLines("description", description)
                .putLines("perks", perkLines(tier))
                .put("status", status)
                .put("price", owned ? null : tier.storePrice());
        // the price line is only shown for tiers the viewer doesn't own and that have a price
        if (!owned && tier.storePrice() != null && !tier.storePrice().isBlank()) {
            values.put("price-line", core.messages().render(viewer, "vip.menu-price",
                    "price", tier.storePrice()));
        }
        // The placeholders in the template match the keys put into values, with description and
        // perks supplying multi-line lists.
        return layout.entry("<title>", "<title>", "<description>", "",
                "lang:vip.menu-perks-header", "<perks>", "", "<status>", "<price-line>")
                .item(viewer, tier.icon(), owned, values);
    }

    private List<Component> perkLines(VipTier tier) {
        List<Component> lines = new ArrayList<>();
        // Plain values have no percent, so "0" is passed in its place.
        tier.values().forEach((perk, value) -> lines.add(describePerk(perk, String.valueOf(value), "0")));
        tier.multipliers().forEach((perk, value) ->
                lines.add(describePerk(perk, formatMultiplier(value.doubleValue()), percentAbove(value.doubleValue()))));
        tier.flags().forEach((perk, on) -> {
            // Only flags that are exactly true are listed; false or null flags produce no line.
            if (!Boolean.TRUE.equals(on)) return;
            lines.add(describePerk(perk, "on", "0"));
        });
        // The list is never empty: a tier with no listed perks gets the no-perks line.
        if (lines.isEmpty()) lines.add(core.messages().render(viewer, "vip.menu-no-perks"));
        return lines;
    }

    /** Formats a perk line, preferring in order: an exact config description, then a translatable lang key, then a generic format. */
    private Component describePerk(String perk, String value, String percent) {
        // A description from config, when present, is used ahead of any language key.
        String template = vip.perkDescription(perk);
        if (template != null) {
            // percent and percent-above carry the same value, so a template may use either name.
            return core.messages().parse(template,
                    "value", value, "percent", percent, "percent-above", percent, "perk", perk);
        }
        // "homes.limit" becomes vip.perk.homes-limit and "teleport.warmup-multiplier" becomes
        // vip.perk.teleport-warmup, while an unmapped "foo.bar" falls back to vip.perk.foo-bar.
        String langKey = "vip.perk." + LANG_KEYS.getOrDefault(perk, perk.replace('.', '-'));
        if (core.messages().has(viewer, langKey)) {
            return core.messages().render(viewer, langKey, "value", value, "percent", percent, "perk", perk);
        }
        // The generic line shows the humanized perk id but has no percent.
        return core.messages().render(viewer, "vip.menu-perk-generic", "perk", humanize(perk), "value", value);
    }

    /**
     * Most entries equal the default dot-to-dash replacement. The multiplier entries differ
     * because they drop "-multiplier" or shorten the key, e.g. skyblock-island.
     */
    private static final Map<String, String> LANG_KEYS = Map.ofEntries(
            Map.entry("homes.limit", "homes-limit"),
            Map.entry("back.history", "back-history"),
            Map.entry("warps.player-limit", "warps-player-limit"),
            Map.entry("chat.colors", "chat-colors"),
            Map.entry("nick.enabled", "nick-enabled"),
            Map.entry("fly.enabled", "fly-enabled"),
            Map.entry("fly.keep-on-logout", "fly-keep-on-logout"),
            Map.entry("teleport.instant", "teleport-instant"),
            Map.entry("kits.preview-locked", "kits-preview-locked"),
            Map.entry("teleport.warmup-multiplier", "teleport-warmup"),
            Map.entry("teleport.cooldown-multiplier", "teleport-cooldown"),
            Map.entry("kits.cooldown-multiplier", "kits-cooldown"),
            Map.entry("economy.cost-multiplier", "economy-cost"),
            Map.entry("economy.gain-multiplier", "economy-gain"),
            Map.entry("shop.price-multiplier", "shop-price"),
            Map.entry("crate.luck-multiplier", "crate-luck"),
            Map.entry("minion.speed-multiplier", "minion-speed"),
            Map.entry("skyblock.island-size-multiplier", "skyblock-island"));

    private static String formatMultiplier(double value) {
        // Whole numbers drop the decimals, so 3.0 gives "3x". Other values keep two decimals with
        // a dot, so 1.5 gives "1.50x" on any locale.
        if (value == Math.rint(value)) return (long) value + "x";
        return String.format(Locale.US, "%.2fx", value);
    }

    /** The percent a multiplier adds over base (or, if it reduces, takes off). */
    private static String percentAbove(double value) {
        // Both directions report the distance from 1.0: 0.8 gives 0.2 and rounds to "20%", and 1.0
        // gives "0%".
        double delta = value >= 1.0 ? value - 1.0 : 1.0 - value;
        return Math.round(delta * 100) + "%";
    }

    /** Click-through detail: the tier's plain description plus its full perk list, in chat. */
    private void describe(VipTier tier) {
        core.messages().send(viewer, "vip.menu-detail-header",
                "tier", MessageService.formatted(tier.displayName()));
        // Description lines go out raw here, while the icon lore parses them into components.
        for (String line : tier.description()) core.messages().sendRaw(viewer, line);
        // Perk lines are rebuilt on each click rather than cached.
        for (Component line : perkLines(tier)) viewer.sendMessage(line);
    }

    private static String humanize(String key) {
        String cleaned = key.replace('.', ' ').replace('-', ' ');
        // An empty key is returned unchanged, since charAt(0) would fail on it. A key like
        // "fly.keep-on-logout" becomes "Fly keep on logout".
        if (cleaned.isEmpty()) return cleaned;
        return Character.toUpperCase(cleaned.charAt(0)) + cleaned.substring(1);
    }
}
