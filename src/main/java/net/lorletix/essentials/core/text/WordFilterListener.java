/*
 * Runs the word filter over sign edits, anvil renames and book edits, each as plain text. Every
 * handler passes its text through checked, which skips writers holding the bypass permission, asks
 * the core's filter for the given surface and tells the writer when the text is blocked. A refusal
 * cancels the edit or clears the anvil result. Changed text is written back as plain text.
 */
package net.lorletix.essentials.core.text;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** The word filter on the surfaces outside chat: sign lines, anvil renames and book pages. */
public final class WordFilterListener implements Listener {

    private final ShadowCore core;

    public WordFilterListener(ShadowCore core) {
        this.core = core;
    }

    @EventHandler(ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        // Lines are checked in order, and the first refused line cancels the whole edit, so lines
        // cleaned before it are dropped too. A changed line is replaced with plain text and loses
        // any formatting it had.
        for (int i = 0; i < event.lines().size(); i++) {
            String line = core.messages().plain(event.line(i));
            String kept = checked(event.getPlayer(), WordFilterService.Surface.SIGN, line);
            if (kept == null) {
                event.setCancelled(true);
                return;
            }
            if (!kept.equals(line)) {
                event.line(i, Component.text(kept));
            }
        }
    }

    @EventHandler
    public void onAnvil(PrepareAnvilEvent event) {
        ItemStack result = event.getResult();
        ItemMeta meta = result == null ? null : result.getItemMeta();
        // An item with no custom name has nothing to check.
        if (meta == null || !meta.hasDisplayName()) {
            return;
        }
        String name = core.messages().plain(meta.displayName());
        String kept = checked(event.getView().getPlayer(), WordFilterService.Surface.ANVIL, name);
        if (kept == null) {
            // No result to take: the rename is refused.
            event.setResult(null);
        } else if (!kept.equals(name)) {
            meta.displayName(Component.text(kept));
            result.setItemMeta(meta);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBook(PlayerEditBookEvent event) {
        BookMeta meta = event.getNewBookMeta();
        List<String> pages = meta.getPages();
        for (int i = 0; i < pages.size(); i++) {
            // Every page is set again, even when it is unchanged, and a refused page stops the
            // loop before the meta is handed back.
            String kept = checked(event.getPlayer(), WordFilterService.Surface.BOOK, pages.get(i));
            if (kept == null) {
                event.setCancelled(true);
                return;
            }
            // Pages count from 1.
            meta.setPage(i + 1, kept);
        }
        event.setNewBookMeta(meta);
    }

    /** The text to keep, cleaned when the filter changed it; null when it is refused, and the writer is told. */
    private String checked(CommandSender writer, WordFilterService.Surface surface, String text) {
        // Writers with the bypass permission get their text back untouched, and the filter is
        // never asked.
        if (writer.hasPermission("shadowessentials.chat.bypass-filter")) {
            return text;
        }
        WordFilter.Result words = core.wordFilter().check(surface, text);
        if (words.blocked()) {
            core.messages().send(writer, "chat.blocked-word");
            return null;
        }
        // Callers compare this text with the original to decide whether anything needs writing
        // back.
        return words.message();
    }
}
