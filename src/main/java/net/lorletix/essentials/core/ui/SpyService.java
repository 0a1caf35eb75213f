package net.lorletix.essentials.core.ui;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.module.core.PlayerProfile;
import net.lorletix.essentials.module.core.ProfileService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The one place that reports conversations to the spy channels — social spy for
 * private messages, team spy for team chat, staff spy for staff chat.
 */
public final class SpyService {

    /** A conversation surface that spies can watch. */
    public enum Channel {
        PRIVATE("chat.socialspy-entry"),
        /** Team chat. */
        TEAM("teams.spy-entry"),
        /** Everything said in the staff channel. */
        STAFF("moderation.staff-spy-entry");

        private final String key;

        Channel(String messageKey) {
            this.key = messageKey;
        }

        public String key() {
            return key;
        }
    }

    private final ShadowCore core;

    public SpyService(ShadowCore core) {
        this.core = core;
    }

    /**
     * Sends the {@code channel} template to every online player who has the spy
     * flag on and holds {@code shadowessentials.command.socialspy}, except the
     * listed senders.
     *
     * @param placeholders the placeholders for the channel's template
     */
    public void report(Channel channel, Object[] placeholders, CommandSender... exclude) {
        // Without the profile service nobody counts as listening, so nothing is sent.
        ProfileService profiles = core.serviceOrNull(ProfileService.class);
        if (profiles == null) {
            return;
        }
        for (Player spy : Bukkit.getOnlinePlayers()) {
            if (isExcluded(spy, exclude)) {
                continue;
            }
            // The socialspy permission gates all three channels, not only private messages.
            if (!spy.hasPermission("shadowessentials.command.socialspy")) {
                continue;
            }
            boolean listening = profiles.of(spy.getUniqueId())
                    .map(p -> p.flag(PlayerProfile.Flag.SOCIAL_SPY))
                    .orElse(false);
            if (!listening) {
                continue;
            }
            core.messages().send(spy, channel.key(), placeholders);
        }
    }

    private static boolean isExcluded(Player spy, CommandSender[] exclude) {
        for (CommandSender sender : exclude) {
            // Exclusion uses equals, so a console sender in the list never matches a player.
            if (spy.equals(sender)) {
                return true;
            }
        }
        return false;
    }
}
