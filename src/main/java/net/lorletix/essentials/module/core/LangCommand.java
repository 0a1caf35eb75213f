/*
 * Handles /lang (alias /language) for players. With no argument it lists every loaded language
 * with its completeness percent, as a clickable entry that runs /lang with that tag. With a tag,
 * it looks the language up, stores its tag as the player's profile locale and saves it.
 */
package net.lorletix.essentials.module.core;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.text.LangFile;
import net.lorletix.essentials.core.ui.ChatButtons;

import org.bukkit.entity.Player;

/** Language picker: {@code /lang [tag]}. */
public final class LangCommand extends ShadowCommand {

    private final ProfileService profiles;

    public LangCommand(ShadowCore core, ProfileService profiles) {
        super(core, "lang");
        this.profiles = profiles;
        aliases("language");
        description("Choose the language you want to see messages in");
        permission("shadowessentials.command.lang");
        // Restricts the command to players, which run relies on when it calls ctx.player().
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        if (!ctx.has(0)) {
            ctx.msg("lang.header");
            for (LangFile lang : core.messages().languages()) {
                int percent = core.messages().completeness(lang.tag());
                ctx.msg("lang.entry",
                        "name", ChatButtons.link(core, ctx.sender(), Component.text(lang.displayName()),
                                "/lang " + lang.tag(), "lang.entry-hover"),
                        "tag", lang.tag(), "percent", String.valueOf(percent));
            }
            return;
        }

        String requested = ctx.str(0);
        LangFile lang = core.messages().language(requested);
        // An unknown tag ends the command with the lang.unknown message and leaves the profile
        // unchanged.
        if (lang == null) throw ctx.fail("lang.unknown", "locale", requested);

        // Stores the language's own tag rather than the typed text. If no profile is held for the
        // player, nothing is saved, but the confirmation below is still sent.
        profiles.of(player.getUniqueId()).ifPresent(profile -> {
            profile.locale(lang.tag());
            profiles.save(profile);
        });
        ctx.msg("lang.changed", "name", lang.displayName());
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the first argument is completed, and the full tag list is returned without
        // filtering by partial.
        if (index != 0) return List.of();
        List<String> tags = new ArrayList<>();
        for (LangFile lang : core.messages().languages()) tags.add(lang.tag());
        return tags;
    }
}
