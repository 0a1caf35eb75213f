// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** The brigadier side: lifecycle handlers, the COMMANDS registrar and running a command line. */
public final class StandInCommands implements Commands {

    private record Handler(Plugin owner, String type, LifecycleEventHandler<?> handler) {
    }

    private record Registered(Plugin plugin, String label, String description, BasicCommand command) {
    }

    private final StandInServer server;
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Registered> byLabel = new LinkedHashMap<>();
    private Plugin registering;

    StandInCommands(StandInServer server) {
        this.server = server;
    }

    /** The lifecycle manager handed to one plug-in. */
    LifecycleEventManager<Plugin> lifecycle(Plugin owner) {
        return new LifecycleEventManager<>() {
            @Override
            public <E extends LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super Plugin, ? extends E, ?> eventType, LifecycleEventHandler<? super E> handler) {
                handlers.add(new Handler(owner, eventType.name(), handler));
            }
        };
    }

    /** (Re)builds the command tree: every enabled plug-in's COMMANDS handlers register again. */
    @SuppressWarnings("unchecked")
    public void fireCommands() {
        byLabel.clear();
        ReloadableRegistrarEvent<Commands> event = () -> this;
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.type().equals("commands") || !handler.owner().isEnabled()) continue;
            registering = handler.owner();
            try {
                ((LifecycleEventHandler<LifecycleEvent>) handler.handler()).run(event);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "COMMANDS handler of " + handler.owner().getName() + " failed", t);
            } finally {
                registering = null;
            }
        }
    }

    @Override
    public Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand) {
        if (registering == null) throw new IllegalStateException("Commands register only during the COMMANDS event");
        String namespace = registering.getName().toLowerCase(Locale.ROOT) + ":";
        Registered entry = new Registered(registering, label, description, basicCommand);
        Set<String> done = new LinkedHashSet<>();
        List<String> labels = new ArrayList<>();
        labels.add(label);
        labels.addAll(aliases);
        for (String raw : labels) {
            String name = raw.toLowerCase(Locale.ROOT);
            byLabel.put(namespace + name, entry);
            // A plain label another plug-in holds stays theirs.
            Registered holder = byLabel.get(name);
            if (holder == null || holder.plugin() == registering) {
                byLabel.put(name, entry);
                done.add(name);
            }
        }
        return done;
    }

    /** Runs a command line (leading slash optional) as the sender; false when no such command. */
    public boolean dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        String label = (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(space + 1);
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" ");
        Registered entry = byLabel.get(label);
        // Vanilla /give PLAYER MATERIAL [AMOUNT], which custom commands call from the console.
        if (entry == null && label.equals("give") && sender.isOp() && args.length > 1
                && server.getPlayerExact(args[0]) != null && org.bukkit.Material.matchMaterial(args[1]) != null) {
            // Of the vanilla commands only this form of /give exists in this stub, and only for
            // operators when the player and the material are found; Paper runs every vanilla
            // command.
            server.getPlayerExact(args[0]).getInventory().addItem(new org.bukkit.inventory.ItemStack(
                    org.bukkit.Material.matchMaterial(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 1));
            sender.sendMessage(Component.text("Gave " + (args.length > 2 ? args[2] : "1") + " " + args[1] + " to " + args[0]));
            return true;
        }
        // As on Paper, a command the sender may not use is not there for them.
        if (entry == null || !entry.plugin().isEnabled() || !entry.command().canUse(sender)) {
            sender.sendMessage(Component.text("Unknown command: " + label));
            return false;
        }
        CommandSourceStack source = () -> sender;
        try {
            entry.command().execute(source, args);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Command /" + label + " failed", t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }
}
