/*
 * Wraps one command invocation's source and argument array so handlers can read arguments by
 * index, resolve players and send messages without touching Brigadier directly. Missing or blank
 * arguments count as absent, so the typed readers return null or a fallback. Player lookups and
 * player-only access report failure by throwing ShadowCommand.CommandFailure with a message key,
 * which ShadowCommand.execute turns into a message to the sender. Only this package can construct
 * it; ShadowCommand builds one for each execute and each suggest call.
 */
package net.lorletix.essentials.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;

import net.kyori.adventure.text.Component;
import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.NumberUtil;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandCtx {

    private final ShadowCore core;
    private final CommandSourceStack source;
    private final String[] args;

    CommandCtx(ShadowCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes an empty one, so size, has and rest never dereference null.
        this.args = args == null ? new String[0] : args;
    }

    public ShadowCore core() {
        return core;
    }

    public CommandSourceStack source() {
        return source;
    }

    public CommandSender sender() {
        return source.getSender();
    }

    public Player player() {
        if (source.getSender() instanceof Player player) {
            return player;
        }
        // A console sender aborts the handler here, and the player-only message key travels with
        // the exception.
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    public Player playerOrNull() {
        return source.getSender() instanceof Player player ? player : null;
    }

    public boolean isPlayer() {
        return source.getSender() instanceof Player;
    }

    public String[] args() {
        return args;
    }

    public int size() {
        return args.length;
    }

    public boolean has(int index) {
        // An index past the end and a whitespace-only argument both count as absent; with args
        // ["a", " "], has(1) and has(2) are both false.
        return index < args.length && !args[index].isBlank();
    }

    public String str(int index) {
        return has(index) ? args[index] : null;
    }

    public String str(int index, String fallback) {
        return has(index) ? args[index] : fallback;
    }

    public String rest(int index) {
        if (index >= args.length) {
            return "";
        }
        // Joins from the index to the end with single spaces, so args ["msg","Steve","hi","there"]
        // with rest(2) gives "hi there".
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    public int intOr(int index, int fallback) {
        if (!has(index)) {
            return fallback;
        }
        try {
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException ignored) {
            // An unparsable value such as "5x" yields the fallback, the same as a missing
            // argument.
            return fallback;
        }
    }

    /** null when the argument is absent. */
    public BigDecimal amount(int index) {
        if (!has(index)) {
            return null;
        }
        // Returns null only when the argument is absent; a present value goes to NumberUtil
        // unchanged.
        return NumberUtil.parseAmount(args[index]);
    }

    public Duration duration(int index) {
        if (!has(index)) {
            return null;
        }
        return TimeUtil.parse(args[index]);
    }

    public Player onlinePlayer(int index) {
        String name = str(index);
        if (name == null) {
            throw new ShadowCommand.CommandFailure("command.usage-missing-player");
        }
        Player found = Bukkit.getPlayerExact(name);
        if (found == null) {
            // An exact name match is tried first, then Bukkit's looser lookup, which can match a
            // name prefix.
            found = Bukkit.getPlayer(name);
        }
        if (found == null) {
            throw new ShadowCommand.CommandFailure("command.unknown-player", "name", name);
        }
        return found;
    }

    public Player onlinePlayerOrSelf(int index) {
        // With no argument this falls back to the sender, which throws the player-only failure for
        // console.
        return has(index) ? onlinePlayer(index) : player();
    }

    public OfflinePlayer offlinePlayer(int index) {
        String name = str(index);
        if (name == null) {
            throw new ShadowCommand.CommandFailure("command.usage-missing-player");
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // Only players the server has cached are accepted, so a name that has never joined fails
        // instead of creating a new profile.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        if (cached != null) {
            return cached;
        }
        throw new ShadowCommand.CommandFailure("command.unknown-player", "name", name);
    }

    public void msg(String key, Object... placeholders) {
        core.messages().send(sender(), key, placeholders);
    }

    public void msg(net.lorletix.essentials.core.text.MessageService.Line line) {
        core.messages().send(sender(), line);
    }

    public Component text(String key, Object... placeholders) {
        return core.messages().render(sender(), key, placeholders);
    }

    public void raw(String miniMessage, Object... placeholders) {
        core.messages().sendRaw(sender(), miniMessage, placeholders);
    }

    public ShadowCommand.CommandFailure fail(String key, Object... placeholders) {
        // Returns rather than throws, so handlers write throw ctx.fail(...).
        return new ShadowCommand.CommandFailure(key, placeholders);
    }
}
