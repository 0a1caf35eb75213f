package net.lorletix.essentials.core.ui;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.lorletix.essentials.ShadowCore;

import org.bukkit.command.CommandSender;

/**
 * Builds clickable chat components, so the confirm prompt and other
 * click-driven prompts stay visually identical and the clipboard/run-command
 * event construction lives in one place.
 */
public final class ChatButtons {

    private ChatButtons() {
    }

    /**
     * The standard confirm/cancel pair as one component: a yes button that simply
     * runs {@code yesCommand} and a no button that runs {@code noCommand}.
     * The commands and hover keys belong to the caller, each resolved through
     * {@code viewer}'s locale.
     *
     * @param hoverYesKey optional override for the yes hover key (null → the
     *                    core {@code confirm.hover-yes})
     * @param hoverNoKey  optional override for the no hover key (null → the core
     *                    {@code confirm.hover-no})
     */
    public static Component pair(ShadowCore core, CommandSender viewer,
            String yesCommand, String noCommand, String hoverYesKey, String hoverNoKey) {
        Component yes = core.messages().render(viewer, "confirm.button-yes")
                .clickEvent(ClickEvent.runCommand(slashed(yesCommand)))
                .hoverEvent(HoverEvent.showText(
                        core.messages().render(viewer, hoverYesKey == null ? "confirm.hover-yes" : hoverYesKey)));
        Component no = core.messages().render(viewer, "confirm.button-no")
                .clickEvent(ClickEvent.runCommand(slashed(noCommand)))
                .hoverEvent(HoverEvent.showText(
                        core.messages().render(viewer, hoverNoKey == null ? "confirm.hover-no" : hoverNoKey)));
        // The two-space lead and three-space gap keep every prompt laid out the same way.
        // InputService copies the lead.
        return Component.text("  ").append(yes).append(Component.text("   ")).append(no);
    }

    /** {@link #pair(ShadowCore, CommandSender, String, String, String, String)} with the core confirm hovers. */
    public static Component pair(ShadowCore core, CommandSender viewer, String yesCommand, String noCommand) {
        return pair(core, viewer, yesCommand, noCommand, null, null);
    }

    /** A single run-command link with a hover line. */
    public static Component link(ShadowCore core, CommandSender viewer, Component label,
            String command, String hoverKey, Object... placeholders) {
        return label
                .clickEvent(ClickEvent.runCommand(slashed(command)))
                .hoverEvent(HoverEvent.showText(core.messages().render(viewer, hoverKey, placeholders)));
    }

    /** A click-to-copy link — hover tooltip plus the clipboard payload. */
    public static Component copy(ShadowCore core, CommandSender viewer, Component label,
            String text, String hoverKey, Object... placeholders) {
        return label
                .clickEvent(ClickEvent.copyToClipboard(text))
                .hoverEvent(HoverEvent.showText(core.messages().render(viewer, hoverKey, placeholders)));
    }

    /** Clickable commands must start with a slash; some callers pass them bare. */
    private static String slashed(String command) {
        // A null command throws here. Surrounding blanks are trimmed before the slash test.
        String trimmed = command.trim();
        return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
    }
}
