/*
 * Shows an inventory menu for managing the lock on one block, with three screens: the member list
 * with status and buttons, the group toggles, and the flag options. The `screen` field picks the
 * build method and the row count. build() looks the lock up again at `target` on every draw, and
 * closes the menu or shows a placeholder if the lock is gone or the viewer lost the right to
 * manage it. Every edit goes through change(), which re-reads the lock, checks rights again and
 * saves only when the edit returns a new Lock. Switching screens and reopening after a chat prompt
 * create a fresh LockMenu and open it on the viewer's entity scheduler, while page buttons redraw
 * in place with refresh().
 */
package net.lorletix.essentials.module.lock;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.LockChangeEvent;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;
import net.lorletix.essentials.core.util.PlayerLookup;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Hoofdscherm voor één slot: leden + status + knoppen, groepen en opties als sub-schermen. */
final class LockMenu extends Menu {

    /**
     * Picks which build method runs and how tall the inventory is: MAIN uses 6 rows, GROUPS and
     * OPTIONS use 4.
     */
    enum Screen { MAIN, GROUPS, OPTIONS }

    /**
     * Formats the lock's creation time, stored as epoch seconds, in the server's default time
     * zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** Cyclische stappen voor auto-close (seconden). */
    private static final int[] AUTOCLOSE_STEPS = {0, 3, 5, 10, 20};

    private final LockManager locks;
    private final LockModule module;
    /**
     * Only the block is kept, not the Lock itself, so every draw and edit reads the current lock
     * stored at this position.
     */
    private final Block target;
    private final MenuLayout layout;
    /**
     * Defaults to MAIN; show() and reopen() set it on a new instance before calling open(), so
     * title() and rows() already see the right value.
     */
    private Screen screen = Screen.MAIN;
    /**
     * Zero-based page of the member list, used only by the MAIN screen and clamped there when the
     * list shrinks.
     */
    private int page;

    LockMenu(ShadowCore core, Player viewer, LockManager locks, LockModule module, Block target) {
        super(core, viewer);
        this.locks = locks;
        this.module = module;
        this.target = target;
        // Each instance loads its own layout from menus/lock.yml, so a new instance from show() or
        // reopen() picks up the current config.
        this.layout = new MenuLayout(core.configs().get("menus/lock.yml"), core.messages());
    }

    /** Geldige groeps-strings: `team`, `island`, `region` of `perm:<label>`. */
    static boolean validGroup(String group) {
        // Null is rejected first. matches() must cover the whole string: "perm:vip" passes, but
        // "perm:VIP" (upper case) and "perm:" (empty label) fail, as does any label longer than 32
        // characters.
        if (group == null) return false;
        return group.equals("team") || group.equals("island") || group.equals("region")
                || group.matches("perm:[a-z0-9_.-]{1,32}");
    }

    @Override
    protected Component title() {
        // The enum name in lower case keys the title, for example GROUPS gives "titles.groups"
        // with the default "lang:lock.gui.title-groups".
        String id = screen.name().toLowerCase(Locale.ROOT);
        String raw = layout.string("titles." + id, "lang:lock.gui.title-" + id);
        // A value that starts with "lang:" in any letter case is treated as a message key: the
        // 5-character prefix is removed, the rest is trimmed and rendered for the viewer. Any
        // other value is parsed as literal message text.
        if (raw.regionMatches(true, 0, "lang:", 0, 5)) {
            return core.messages().render(viewer, raw.substring(5).trim());
        }
        return core.messages().parse(raw);
    }

    @Override
    protected int rows() {
        // Only the main screen needs six rows, for the member grid and the bottom button row at
        // 45–53.
        return screen == Screen.MAIN ? 6 : 4;
    }

    /**
     * A new instance is needed because title() and rows() depend on `screen` and are applied when
     * the menu opens. The page is not copied, so going back to MAIN starts at the first page.
     */
    private void show(Screen next) {
        playClick();
        LockMenu menu = new LockMenu(core, viewer, locks, module, target);
        menu.screen = next;
        core.scheduler().entity(viewer, menu::open);
    }

    /** Actueel slot op deze plek (kan door iemand anders zijn verwijderd). */
    private Lock lock() {
        return locks.lockAt(target);
    }

    private LockRules.Viewer me(Lock lock) {
        return locks.viewer(viewer, lock, target);
    }

    private boolean bypass() {
        return locks.bypassing(viewer);
    }

    @Override
    protected void build() {
        MenuParts.paintBackground(this, layout, rows(), this::set);

        // The lock can be removed by someone else between opening and clicking. In that case only
        // a barrier at slot 13 is drawn, and clicking it closes the menu.
        Lock lock = lock();
        if (lock == null) {
            // Verdwenen tussen open en klik: netjes terugvallen.
            set(13, ItemBuilder.of(Material.BARRIER)
                               .name(core.messages().render(viewer, "lock.not-locked"))
                               .hideAll().build(), e -> close());
            return;
        }
        // Rights are checked again on every build, so a viewer who stops being a manager while the
        // menu is open is sent a message and the menu closes on the next redraw.
        if (!LockRules.canManage(lock, me(lock), LockManager.now()) && !bypass()) {
            core.messages().send(viewer, "lock.not-yours");
            close();
            return;
        }

        switch (screen) {
            case MAIN -> buildMain(lock);
            case GROUPS -> buildGroups(lock);
            case OPTIONS -> buildOptions(lock);
        }
    }

    // region hoofdscherm

    private void buildMain(Lock lock) {
        LockRules.Viewer me = me(lock);
        // Full owner rights, or bypass. This flag decides whether the transfer button appears,
        // whether the extra owner lore is added, and whether managers may be edited.
        boolean owner = LockRules.canManageManagers(lock, me) || bypass();
        long now = LockManager.now();

        // Infobord; een servereigendom krijgt geen eigenaarskop.
        int count = (int) lock.members().stream().filter(m -> !m.expired(now)).count() + lock.groups().size();
        ItemBuilder card = ItemBuilder.of(Material.PLAYER_HEAD)
                .name(core.messages().render(viewer, "lock.gui.info", "owner", locks.ownerName(lock.owner())))
                .lore(core.messages().renderLines(viewer, "lock.gui.info-lore",
                        "block", LockManager.blockName(target.getType()),
                        "date", DATE.format(Instant.ofEpochSecond(lock.created()).atZone(ZoneId.systemDefault())),
                        "count", String.valueOf(count),
                        "mode", core.messages().render(viewer, "lock.mode." + lock.mode().name().toLowerCase(Locale.ROOT))))
                .hideAll();
        // A server-owned lock has no player owner, so the head keeps its default skin.
        if (!lock.serverOwned()) {
            card.skullOwner(Bukkit.getOfflinePlayer(lock.owner()));
        }
        set(4, card.build());

        // Alleen leden waarvan de toegang nog niet verlopen is.
        List<Lock.Member> all = new ArrayList<>();
        for (Lock.Member m : lock.members()) if (!m.expired(now)) all.add(m);

        // perPage is at least 1 so the division cannot fail. With 28 content slots, 0 members
        // gives (-1)/28+1 = 1 page (integer division truncates to 0), 28 members give 1 page, and
        // 29 give 2.
        int[] content = layout.contentSlots(6);
        int perPage = Math.max(1, content.length);
        int pages = Math.max(1, (all.size() - 1) / perPage + 1);
        // After removals the stored page can point past the end, for example page 1 when only one
        // page is left. It is then moved back to the last page.
        if (page >= pages) page = pages - 1;
        for (int i = 0; i < perPage; i++) {
            int idx = page * perPage + i;
            // The last page may be only partly filled, so the loop stops at the end of the list.
            if (idx >= all.size()) break;
            final Lock.Member m = all.get(idx);
            set(content[i], memberIcon(m, owner, now), e -> memberClick(e, m, owner));
        }
        // With no active members, one placeholder goes in the middle content slot.
        if (all.isEmpty()) {
            set(content[content.length / 2], ItemBuilder.of(Material.GRAY_DYE)
                    .name(core.messages().render(viewer, "lock.gui.no-members"))
                    .lore(core.messages().renderLines(viewer, "lock.gui.no-members-lore"))
                    .hideAll().build());
        }

        set(37, button("add", Material.EMERALD, "lock.gui.add", "lock.gui.add-lore"), e -> {
            playClick();
            core.scheduler().entity(viewer, () -> new LockPlayersMenu(core, viewer, locks, module, target).open());
        });
        set(39, button("groups", Material.CHEST_MINECART, "lock.gui.groups", "lock.gui.groups-lore"), e -> {
            // The groups permission is checked when the button is clicked, not when it is drawn,
            // so the button is always visible.
            if (!viewer.hasPermission("shadowessentials.lock.groups")) {
                core.messages().send(viewer, "command.no-permission", "perm", "shadowessentials.lock.groups");
                return;
            }
            show(Screen.GROUPS);
        });
        set(41, button("mode", Material.OAK_DOOR, "lock.gui.mode", "lock.gui.mode-lore",
                "mode", core.messages().render(viewer, "lock.mode." + lock.mode().name().toLowerCase(Locale.ROOT))), e -> cycleMode(lock));
        set(43, button("options", Material.COMPARATOR, "lock.gui.options", "lock.gui.options-lore"),
                e -> show(Screen.OPTIONS));
        if (owner) {
            set(45, button("transfer", Material.NAME_TAG, "lock.gui.transfer", "lock.gui.transfer-lore"),
                    e -> askTransfer());
        }
        // Removal depends on the rules' view of the lock's expiry, or on bypass. Without either,
        // slot 47 stays background.
        if (LockRules.canRemove(lock, me, locks.expiry(lock)) || bypass()) {
            set(47, button("remove", Material.LAVA_BUCKET, "lock.gui.remove", "lock.gui.remove-lore"), e -> {
                playClick();
                // The menu is closed before the confirmation is asked, so the prompt is not shown
                // over an open inventory.
                close();
                core.confirmations().ask(viewer, "lock.remove-confirm",
                        () -> module.removeBy(viewer, target, lock),
                        "block", LockManager.blockName(target.getType()));
            });
        }
        set(layout.buttonSlot("close", 49), MenuParts.close(core, viewer, layout), e -> close());

        // "Vorige" (51) en "Volgende" (53), alleen zichtbaar als er die kant op nog een pagina is.
        if (page > 0) {
            set(51, MenuParts.previousPage(core, viewer, layout, page + 1, pages), e -> {
                // The page only changes on this instance, and refresh() redraws through build(),
                // which clamps it again.
                page--;
                playClick();
                refresh();
            });
        }
        if (page < pages - 1) {
            set(53, MenuParts.nextPage(core, viewer, layout, page + 1, pages), e -> {
                page++;
                playClick();
                refresh();
            });
        }
    }

    /**
     * A positive expires value is an absolute epoch second. The time left is clamped to zero so a
     * negative duration is never formatted, and 0 or less shows "never".
     */
    private ItemStack memberIcon(Lock.Member member, boolean owner, long now) {
        Component role = core.messages().render(viewer, member.role() == Lock.Role.MANAGER
                ? "lock.role.manager" : "lock.role.user");
        Component expires = member.expires() > 0
                ? core.messages().render(viewer, "lock.gui.expires-in", "time",
                        TimeUtil.format(Duration.ofSeconds(Math.max(0,
                                member.expires() - now))))
                : core.messages().render(viewer, "lock.gui.expires-never");
        // The lore has three parts: the base lines, the owner lines only for an owner or bypass,
        // and the manage hints, which are always added.
        List<Component> lore = new ArrayList<>(core.messages().renderLines(viewer, "lock.gui.member-lore",
                "role", role, "expires", expires));
        if (owner) lore.addAll(core.messages().renderLines(viewer, "lock.gui.member-lore-owner"));
        lore.addAll(core.messages().renderLines(viewer, "lock.gui.member-lore-manage"));
        return ItemBuilder.of(Material.PLAYER_HEAD)
                .name(core.messages().render(viewer, "lock.gui.member", "player", locks.ownerName(member.id())))
                .lore(lore)
                .skullOwner(Bukkit.getOfflinePlayer(member.id()))
                .glow(member.role() == Lock.Role.MANAGER)
                .hideAll().build();
    }

    /**
     * Shift-click is tested before right-click, so shift+right-click edits the expiry instead of
     * removing the member. Managers can only be edited by the owner, in both branches.
     */
    private void memberClick(InventoryClickEvent event, Lock.Member member, boolean owner) {
        playClick();
        final String name = locks.ownerName(member.id());
        if (event.isShiftClick()) {
            // Only the owner (or bypass) can change the expiry of another manager.
            if (member.role() == Lock.Role.MANAGER && !owner) {
                core.messages().send(viewer, "lock.owner-only");
                return;
            }
            ask("lock.gui.ask-expiry", answer -> {
                String raw = answer.trim().toLowerCase(Locale.ROOT);
                long expires = 0;
                // These three answers mean no expiry and store 0. Any other answer must parse to a
                // non-permanent duration.
                if (!raw.equals("never") && !raw.equals("mai") && !raw.equals("0")) {
                    Duration dur = TimeUtil.parse(raw);
                    if (dur == null || TimeUtil.isPermanent(dur)) {
                        core.messages().send(viewer, "lock.bad-duration", "value", answer);
                        return;
                    }
                    // Converted to an absolute time: a parsed duration of 3600 seconds stores now
                    // + 3600.
                    expires = LockManager.now() + dur.toSeconds();
                }
                // Copied into an effectively final local because `expires` is reassigned above and
                // the lambda cannot capture it.
                long until = expires;
                change(l -> l.withMember(new Lock.Member(member.id(), member.role(), until)), LockChangeEvent.Change.MEMBERS);
                // The confirmation message echoes the lower-cased answer, not the computed time.
                core.messages().send(viewer, until == 0 ? "lock.access-forever" : "lock.access-expires", "player", name, "time", raw);
            }, "player", name);
            return;
        }
        if (event.isRightClick()) {
            if (member.role() == Lock.Role.MANAGER && !owner) {
                core.messages().send(viewer, "lock.owner-only");
                return;
            }
            // Closed before the confirmation. reopen() is passed both as the success follow-up and
            // as the cancel callback, so the viewer comes back to the same screen and page either
            // way.
            close();
            core.confirmations().ask(viewer, "lock.untrust-confirm", () -> {
                change(l -> l.withoutMember(member.id()), LockChangeEvent.Change.MEMBERS);
                core.messages().send(viewer, "lock.member-removed", "player", name);
                reopen();
            }, this::reopen, "player", name);
            return;
        }
        // Linksklik: rol wisselen — alleen de eigenaar wijst beheerders aan.
        if (!owner) {
            core.messages().send(viewer, "lock.owner-only");
            return;
        }
        // Plain left-click switches between MANAGER and USER and keeps the member's expiry.
        Lock.Role next = member.role() == Lock.Role.MANAGER ? Lock.Role.USER : Lock.Role.MANAGER;
        change(l -> l.withMember(new Lock.Member(member.id(), next, member.expires())), LockChangeEvent.Change.MEMBERS);
        core.messages().send(viewer, "lock.role-changed", "player", name, "role",
                core.messages().render(viewer, next == Lock.Role.MANAGER ? "lock.role.manager" : "lock.role.user"));
        refresh();
    }

    /**
     * Order of modes: PRIVATE → PUBLIC → DEPOSIT → PRIVATE. When deposit mode is disabled in
     * settings, PUBLIC goes straight back to PRIVATE. The next mode comes from the lock as it was
     * when the screen was built.
     */
    private void cycleMode(Lock lock) {
        playClick();
        Lock.Mode next = switch (lock.mode()) {
            case PRIVATE -> Lock.Mode.PUBLIC;
            case PUBLIC -> locks.settings().depositMode() ? Lock.Mode.DEPOSIT : Lock.Mode.PRIVATE;
            case DEPOSIT -> Lock.Mode.PRIVATE;
        };
        // Public/deposit opent het slot voor anderen: daarvoor is een permissie nodig.
        if (next != Lock.Mode.PRIVATE && !viewer.hasPermission("shadowessentials.lock.public")) {
            // Returning to PRIVATE needs no permission; only leaving it for PUBLIC or DEPOSIT
            // requires the public permission.
            core.messages().send(viewer, "command.no-permission", "perm", "shadowessentials.lock.public");
            return;
        }
        change(l -> l.withMode(next), LockChangeEvent.Change.MODE);
        refresh();
    }

    /**
     * Transfer takes three steps: a chat prompt for a name, a player lookup with a callback (null
     * means unknown), then a confirmation. Only after that does the owner change run on the
     * block's region thread.
     */
    private void askTransfer() {
        playClick();
        ask("lock.gui.ask-transfer", raw -> PlayerLookup.resolve(core, raw.trim(), id -> {
            if (id == null) {
                core.messages().send(viewer, "lock.unknown-player", "name", raw.trim());
                return;
            }
            core.confirmations().ask(viewer, "lock.transfer-confirm",
                    () -> core.scheduler().regionNow(target.getLocation(), () -> {
                        change(l -> l.withOwner(id), LockChangeEvent.Change.OWNER);
                        core.messages().send(viewer, "lock.transferred", "player", raw.trim());
                    }),
                    "player", raw.trim());
        }));
    }

    // endregion

    // region groepen

    private void buildGroups(Lock lock) {
        // Ingebouwde groepen + alle permissielabels uit config.
        List<String> groups = new ArrayList<>(List.of("team", "island", "region"));
        // Built-in groups come first, then one "perm:<label>" entry for each configured label, in
        // config order.
        for (String label : locks.settings().permissionGroups()) groups.add("perm:" + label);

        // Two rows of seven slots; groups beyond the 14th are not shown.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < groups.size() && i < slots.length; i++) {
            final String group = groups.get(i);
            boolean on = lock.groups().contains(group);
            // Every "perm:" group shares the "perm" message keys and button material. The built-in
            // groups use their own names.
            String kind = group.startsWith("perm:") ? "perm" : group;
            Material mat = switch (kind) {
                case "team" -> Material.WHITE_BANNER;
                case "island" -> Material.GRASS_BLOCK;
                case "region" -> Material.GOLDEN_AXE;
                default -> Material.PAPER;
            };
            set(slots[i], ItemBuilder.of(layout.buttonMaterial("group-" + kind, mat))
                    .name(core.messages().render(viewer, "lock.gui.group-" + kind,
                            "group", group.replace("perm:", "")))
                    .lore(core.messages().renderLines(viewer, "lock.gui.group-lore",
                            "state", state(on), "node", "shadowessentials.lock.group." + group.replace("perm:", "")))
                    .glow(on)
                    .hideAll().build(),
                    e -> {
                        playClick();
                        // `on` is the state from when the screen was built, so the click sets the
                        // opposite of what the icon showed.
                        change(l -> l.withGroup(group, !on), LockChangeEvent.Change.GROUPS);
                        refresh();
                    });
        }
        backAndClose();
    }

    // endregion

    // region opties

    private void buildOptions(Lock lock) {
        // Reeks 1: hopper in / hopper uit / redstone.
        toggle(10, "hopper-in", Material.HOPPER, lock, Lock.HOPPER_IN);
        toggle(11, "hopper-out", Material.HOPPER_MINECART, lock, Lock.HOPPER_OUT);
        toggle(12, "redstone", Material.REDSTONE, lock, Lock.REDSTONE);

        // Auto-close (cyclisch, in seconden).
        int autoClose = lock.autoClose();
        set(14, ItemBuilder.of(layout.buttonMaterial("autoclose", Material.CLOCK))
                .name(core.messages().render(viewer, "lock.gui.option-autoclose", "seconds", String.valueOf(autoClose)))
                .lore(core.messages().renderLines(viewer, "lock.gui.option-autoclose-lore"))
                .glow(autoClose > 0)
                .hideAll().build(),
                e -> {
                    playClick();
                    // Steps to the next value in AUTOCLOSE_STEPS, wrapping around with the modulo:
                    // 5 → 10, 20 → 0. A stored value not in the list, such as 7, falls back to the
                    // first step, 0.
                    int next = AUTOCLOSE_STEPS[0];
                    for (int i = 0; i < AUTOCLOSE_STEPS.length; i++) {
                        if (AUTOCLOSE_STEPS[i] == autoClose) {
                            next = AUTOCLOSE_STEPS[(i + 1) % AUTOCLOSE_STEPS.length];
                            break;
                        }
                    }
                    int chosen = next;
                    change(l -> l.withAutoClose(chosen), LockChangeEvent.Change.FLAGS);
                    refresh();
                });

        // Explosieschade: alleen met flagrechten (of bypass) én de bijbehorende permissie.
        boolean canSee = LockRules.canChangeFlag(lock, me(lock), LockManager.now(), Lock.EXPLOSIONS) || bypass();
        boolean on = lock.flag(Lock.EXPLOSIONS);
        // Both are needed. Bypass can replace the flag right but not the explosions permission
        // node.
        boolean allowed = canSee && viewer.hasPermission("shadowessentials.lock.flag.explosions");
        List<Component> lore = new ArrayList<>(core.messages().renderLines(viewer, "lock.gui.option-explosions-lore", "state", state(on)));
        // The button is drawn for everyone; viewers who cannot use it get extra lore, and their
        // clicks only get the no-permission message.
        if (!allowed) lore.addAll(core.messages().renderLines(viewer, "lock.gui.staff-only"));
        set(16, ItemBuilder.of(layout.buttonMaterial("explosions", Material.TNT))
                .name(core.messages().render(viewer, "lock.gui.option-explosions"))
                .lore(lore).glow(on).hideAll().build(),
                e -> {
                    if (!allowed) {
                        core.messages().send(viewer, "command.no-permission", "perm", "shadowessentials.lock.flag.explosions");
                        return;
                    }
                    playClick();
                    change(l -> l.withFlag(Lock.EXPLOSIONS, !on), LockChangeEvent.Change.FLAGS);
                    refresh();
                });

        backAndClose();
    }

    /**
     * Draws an on/off button for one flag constant. The click inverts the state captured at build
     * time, then redraws.
     */
    private void toggle(int slot, String id, Material fallback, Lock lock, int flag) {
        boolean on = lock.flag(flag);
        set(slot, ItemBuilder.of(layout.buttonMaterial(id, fallback))
                .name(core.messages().render(viewer, "lock.gui.option-" + id))
                .lore(core.messages().renderLines(viewer, "lock.gui.option-" + id + "-lore", "state", state(on)))
                .glow(on).hideAll().build(),
                e -> {
                    playClick();
                    change(l -> l.withFlag(flag, !on), LockChangeEvent.Change.FLAGS);
                    refresh();
                });
    }

    // endregion

    // region gedeeld

    private void backAndClose() {
        // First slot of the last row: a 4-row sub-screen gives 27 for back and 31 for close.
        int bottom = rows() * 9 - 9;
        set(bottom, MenuParts.back(core, viewer), e -> show(Screen.MAIN));
        set(bottom + 4, MenuParts.close(core, viewer, layout), e -> close());
    }

    private Component state(boolean on) {
        return core.messages().render(viewer, on ? "lock.gui.state-on" : "lock.gui.state-off");
    }

    private ItemStack button(String id, Material fallback, String nameKey, String loreKey, Object... extra) {
        // The layout can override the material for each button id; `fallback` is used otherwise.
        // `extra` is passed on as message placeholders.
        return MenuParts.button(core, viewer, layout.buttonMaterial(id, fallback), nameKey, loreKey, extra);
    }

    /** Bewerk de actuele state en sla op; niets doen als het slot weg is of er niets verandert. */
    private void change(UnaryOperator<Lock> edit, LockChangeEvent.Change changeKind) {
        // Works on the current lock, not the one captured when the icon was drawn, so edits from
        // others made in between are kept.
        Lock lock = lock();
        if (lock == null) return;
        // The viewer must still have the right to manage the lock when the edit runs.
        if (!LockRules.canManage(lock, me(lock), LockManager.now()) && !bypass()) return;
        Lock next = edit.apply(lock);
        // Reference comparison: an edit that returns the same instance counts as no change, and
        // nothing is saved. Otherwise the save carries the viewer and the kind of change.
        if (next != lock) locks.save(target.getWorld(), next, viewer, changeKind);
    }

    /** Chat-prompt; het antwoord wordt op de regio-thread van het blok verwerkt, daarna heropent het menu. */
    private void ask(String promptKey, Consumer<String> onAnswer, Object... extra) {
        // The answer handler runs onAnswer on the block's region thread and calls reopen() at the
        // same time; a cancelled prompt also reopens.
        core.inputs().request(viewer, promptKey, answer -> {
            core.scheduler().regionNow(target.getLocation(), () -> onAnswer.accept(answer));
            reopen();
        }, this::reopen, extra);
    }

    private void reopen() {
        // A player who left during a prompt or confirmation gets no new menu.
        if (!viewer.isOnline()) return;
        LockMenu menu = new LockMenu(core, viewer, locks, module, target);
        menu.screen = screen;
        // Unlike show(), reopen keeps both the screen and the page, so the viewer returns to where
        // they were.
        menu.page = page;
        // Openen op de entity-thread met twee ticks vertraging.
        core.scheduler().entityLater(viewer, menu::open, 2L);
    }

    // endregion
}
