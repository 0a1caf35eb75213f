/*
 * Builds a paged chest menu of online players whom the viewer may add to the lock on the target
 * block. `build()` first re-reads the lock and closes the menu unless the viewer can manage it or
 * is bypassing. It then lists visible players who are neither owner nor member; a left click adds
 * one as a user and a right click as a manager. A search button instead takes a typed name,
 * resolves it through PlayerLookup and adds that player on the block's region thread. Every add
 * goes through `add()`, which checks rights again, and `page` carries over across `refresh()` and
 * `reopen()`.
 */
package net.lorletix.essentials.module.lock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.api.event.LockChangeEvent;
import net.lorletix.essentials.core.gui.Menu;
import net.lorletix.essentials.core.gui.MenuLayout;
import net.lorletix.essentials.core.gui.MenuParts;
import net.lorletix.essentials.core.util.ItemBuilder;
import net.lorletix.essentials.core.util.PlayerLookup;
import net.lorletix.essentials.module.moderation.VanishService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** The player picker: everyone online, one click to add, right-click to add as a manager. */
final class LockPlayersMenu extends Menu {

    private final LockManager locks;
    private final LockModule module;
    private final Block target;
    private final MenuLayout layout;
    /**
     * Zero-based page index; `build()` clamps it to the last page, so a list that shrank never
     * leaves it past the end.
     */
    private int page;

    LockPlayersMenu(ShadowCore core, Player viewer, LockManager locks, LockModule module, Block target) {
        super(core, viewer);
        this.locks = locks;
        this.module = module;
        this.target = target;
        // Slots, materials, rows and the title all come from this layout file, and each getter
        // takes the fallback written at its call.
        this.layout = new MenuLayout(core.configs().get("menus/lock-players.yml"), core.messages());
    }

    @Override
    protected Component title() {
        String t = layout.string("title", "lang:lock.gui.title-players");
        // A value starting with "lang:" (any case) names a message key rendered for this viewer;
        // the default "lang:lock.gui.title-players" renders key "lock.gui.title-players". Any
        // other value is parsed as markup directly.
        if (t.regionMatches(true, 0, "lang:", 0, 5)) return core.messages().render(viewer, t.substring(5).trim());
        return core.messages().parse(t);
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        int size = rows();
        MenuParts.paintBackground(this, layout, size, this::set);

        // The lock is looked up again on every build, so if it was removed or the viewer lost
        // manager rights, the next refresh closes the menu.
        Lock lock = locks.lockAt(target);
        if (lock == null
                || (!LockRules.canManage(lock, locks.viewer(viewer, lock, target), LockManager.now())
                && !locks.bypassing(viewer))) {
            close();
            return;
        }

        // Everyone online whom this player in turn can see but who is not yet on the lock.
        VanishService vanish = core.serviceOrNull(VanishService.class);
        List<Player> candidates = new ArrayList<>();
        for (Player each : Bukkit.getOnlinePlayers()) {
            UUID id = each.getUniqueId();
            if (id.equals(lock.owner()) || lock.member(id) != null) continue;
            if (!viewer.canSee(each)) continue;
            if (vanish != null && vanish.hiddenFrom(viewer, each)) continue;
            candidates.add(each);
        }
        // The case-insensitive name order fixes each player's page and slot between refreshes.
        candidates.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        int[] all = layout.contentSlots(size);
        int perPage = Math.max(1, all.length);
        // Example: 45 content slots and 100 candidates give pages = 99 / 45 = 2, that is three
        // pages (0 to 2). With no candidates, (-1) / 45 truncates to 0, so there is still one
        // page.
        int pages = Math.max(0, (candidates.size() - 1) / perPage);
        page = Math.min(page, pages);
        // Asks the layout only for as many slots as this page fills. On page 2 of the example that
        // is min(45, 100 - 90) = 10.
        int[] slots = layout.contentSlots(size, Math.min(perPage, Math.max(0, candidates.size() - page * perPage)));

        // With nobody to list, a barrier sits in the middle content slot.
        if (candidates.isEmpty()) {
            set(all[all.length / 2], ItemBuilder.of(Material.BARRIER)
                    .name(core.messages().render(viewer, "lock.gui.nobody-online"))
                    .hideAll().build());
        }
        for (int index = 0; index < perPage; index++) {
            int entry = page * perPage + index;
            if (entry >= candidates.size()) break;
            Player candidate = candidates.get(entry);
            set(slots[index], ItemBuilder.of(Material.PLAYER_HEAD)
                    .name(core.messages().render(viewer, "lock.gui.member", "player", candidate.getName()))
                    .lore(core.messages().renderLines(viewer, "lock.gui.candidate-lore"))
                    .skullOwner(candidate)
                    .hideAll().build(), event -> {
                playClick();
                // The requested role may still be lowered to USER inside `add()` when the viewer
                // cannot appoint managers.
                add(candidate.getUniqueId(), candidate.getName(),
                        event.isRightClick() ? Lock.Role.MANAGER : Lock.Role.USER);
                // The redraw drops the newly added player from the list, because members are
                // filtered out.
                refresh();
            });
        }

        // A name typed by hand, looked up through PlayerLookup.
        set(layout.buttonSlot("search", size * 9 - 3), MenuParts.button(core, viewer,
                layout.buttonMaterial("search", Material.OAK_SIGN), "lock.gui.search", "lock.gui.search-lore"), event -> {
            playClick();
            core.inputs().request(viewer, "lock.gui.ask-name", answer -> PlayerLookup.resolve(
                    core, answer.trim(), identity -> {
                        if (identity == null) {
                            core.messages().send(viewer, "lock.unknown-player", "name", answer.trim());
                        } else {
                            // add() touches the lock, so it runs on the block's region thread.
                            core.scheduler().regionNow(target.getLocation(),
                                    () -> add(identity, answer.trim(), Lock.Role.USER));
                        }
                        // Runs whether or not the name resolved, so the viewer returns to the menu
                        // on the same page.
                        reopen();
                    }), this::reopen);
        });

        set(size * 9 - 9, MenuParts.back(core, viewer), event -> {
            playClick();
            // The parent lock menu is opened through the viewer's entity scheduler.
            core.scheduler().entity(viewer, () -> new LockMenu(core, viewer, locks, module, target).open());
        });
        set(size * 9 - 5, MenuParts.close(core, viewer, layout), event -> close());
        // Page buttons receive one-based numbers (page + 1 of pages + 1).
        if (page > 0) set(size * 9 - 7, MenuParts.previousPage(core, viewer, layout, page + 1, pages + 1), event -> {
            page--;
            playClick();
            refresh();
        });
        if (page < pages) set(size * 9 - 1, MenuParts.nextPage(core, viewer, layout, page + 1, pages + 1), event -> {
            page++;
            playClick();
            refresh();
        });
    }

    private void add(UUID player, String name, Lock.Role role) {
        Lock lock = locks.lockAt(target);
        if (lock == null) return;
        LockRules.Viewer me = locks.viewer(viewer, lock, target);
        boolean bypass = locks.bypassing(viewer);
        // Only the owner can appoint managers (see `LockRules.canManageManagers`), unless the
        // viewer is bypassing.
        boolean appoints = LockRules.canManageManagers(lock, me) || bypass;
        // The viewer must still have the right to manage the lock when the add runs.
        if (!LockRules.canManage(lock, me, LockManager.now()) && !bypass) return;
        if (player.equals(lock.owner())) {
            core.messages().send(viewer, "lock.already-owner", "player", name);
            return;
        }
        // Only the owner (or bypass) can change another manager's access.
        Lock.Member existing = lock.member(player);
        // This stops a manager from overwriting another manager's entry, which would otherwise
        // turn that manager into a user.
        if (existing != null && existing.role() == Lock.Role.MANAGER && !appoints) {
            core.messages().send(viewer, "lock.owner-only");
            return;
        }
        // Managers cannot be made by a hand without the right to appoint them.
        if (role == Lock.Role.MANAGER && !appoints) {
            role = Lock.Role.USER;
        }
        // The lock is saved with the member entry replaced or added, and the change is reported as
        // a MEMBERS change.
        locks.save(target.getWorld(), lock.withMember(new Lock.Member(player, role, 0L)), viewer,
                LockChangeEvent.Change.MEMBERS);
        core.messages().send(viewer, "lock.member-added", "player", name,
                "role", core.messages().render(viewer, role == Lock.Role.MANAGER ? "lock.role.manager" : "lock.role.user"));
    }

    private void reopen() {
        // If the viewer has logged off while typing, nothing is reopened.
        if (!viewer.isOnline()) return;
        LockPlayersMenu again = new LockPlayersMenu(core, viewer, locks, module, target);
        again.page = page;
        // A fresh instance that keeps the current page is opened after a delay of 2 on the
        // viewer's entity scheduler.
        core.scheduler().entityLater(viewer, again::open, 2L);
    }
}
