/*
 * Handles the player-only /npc command. run stops everything when the service is disabled, then
 * picks a subcommand from the first argument and falls back to help. Editing subcommands resolve
 * their target through require from argument 1, change the Npc and call npcs.save(). Changes that
 * affect how the NPC looks or where it stands also call npcs.spawn with the updated NPC. complete
 * suggests values by argument position, using the first argument to decide what argument 2 and 3
 * expect.
 */
package net.lorletix.essentials.module.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.command.CommandCtx;
import net.lorletix.essentials.core.command.ShadowCommand;
import net.lorletix.essentials.core.text.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;

/**
 * Builds and edits NPCs in-world.
 */
public final class NpcCommand extends ShadowCommand {

  private final NpcService npcs;

  NpcCommand(ShadowCore core, NpcService npcs) {
    super(core, "npc");
    this.npcs = npcs;
    description("Create and manage NPCs");
    permission("shadowessentials.command.npc");
    playerOnly();
    audited();
  }

  @Override
  protected void run(CommandCtx ctx) {
    if (!npcs.enabled()) {
      throw ctx.fail("npc.disabled");
    }
    // With no arguments this yields "help"; the root-locale lowercasing makes "CREATE" and
    // "create" the same subcommand.
    String sub = ctx.str(0, "help").toLowerCase(Locale.ROOT);
    switch (sub) {
      case "create" -> create(ctx);
      case "remove", "delete" -> remove(ctx);
      case "list" -> list(ctx);
      case "skin" -> skin(ctx);
      case "name" -> name(ctx);
      case "move" -> move(ctx);
      case "tp" -> teleport(ctx);
      case "look" -> look(ctx);
      case "pose" -> pose(ctx);
      case "permission" -> permission(ctx);
      case "action" -> action(ctx);
      case "actions" -> actions(ctx);
      case "clear" -> clear(ctx);
      case "sweep" -> sweep(ctx);
      default -> help(ctx);
    }
  }

  private void help(CommandCtx ctx) {
    ctx.msg("npc.help-header");
    for (String key : List.of(
        "npc.help-create", "npc.help-remove", "npc.help-list", "npc.help-skin",
        "npc.help-name", "npc.help-move", "npc.help-tp", "npc.help-look",
        "npc.help-pose", "npc.help-permission", "npc.help-action", "npc.help-clear")) {
      ctx.msg(key);
    }
  }

  private void create(CommandCtx ctx) {
    Player player = ctx.player();
    // The id is lowercased before validation, so "Guard" is created as "guard".
    String id = ctx.str(1, "").toLowerCase(Locale.ROOT);
    if (id.isEmpty()) {
      throw ctx.fail("npc.create-usage");
    }
    // Accepts 1 to 32 characters from lowercase letters, digits, underscore and hyphen, e.g.
    // "shop_keeper-1" passes and "shop.keeper" fails.
    if (!id.matches("[a-z0-9_-]{1,32}")) {
      throw ctx.fail("npc.bad-id", "id", id);
    }
    if (npcs.byId(id) != null) {
      throw ctx.fail("npc.already-exists", "id", id);
    }
    // Everything from argument 2 onward becomes the sanitized display name; without it the id is
    // used as the name.
    String name = ctx.has(2) ? core.messages().sanitizeUserText(ctx.rest(2)) : id;
    Npc npc = npcs.create(id, player.getLocation(), name);
    ctx.msg("npc.created", "id", npc.id(),
        "name", MessageService.formatted(npc.displayName()));
    ctx.msg("npc.created-hint", "id", npc.id());
  }

  private void remove(CommandCtx ctx) {
    Npc npc = require(ctx);
    // Removal waits for the player's confirmation, and the callback removes the NPC object
    // resolved now, not one looked up again later.
    core.confirmations().ask(
        ctx.player(),
        "npc.remove-confirm",
        () -> {
          npcs.remove(npc);
          core.messages().send(ctx.sender(), "npc.removed", "id", npc.id());
        },
        "id", npc.id());
  }

  private void list(CommandCtx ctx) {
    if (npcs.all().isEmpty()) {
      ctx.msg("npc.none");
      return;
    }
    ctx.msg("npc.list-header", "count", String.valueOf(npcs.all().size()));
    for (Npc npc : npcs.all().values()) {
      Location where = npc.location();
      ctx.msg("npc.list-entry",
          "id", npc.id(),
          "name", MessageService.formatted(npc.displayName()),
          "world", where.getWorld() == null ? "?" : where.getWorld().getName(),
          "x", String.valueOf(where.getBlockX()),
          "y", String.valueOf(where.getBlockY()),
          "z", String.valueOf(where.getBlockZ()),
          "skin", npc.skin() == null ? "-" : npc.skin());
    }
  }

  private void skin(CommandCtx ctx) {
    Npc npc = require(ctx);
    String skin = ctx.str(2, "");
    if (skin.isEmpty()) {
      throw ctx.fail("npc.skin-usage");
    }
    // "none" in any case clears the skin to null, which the list and reply then show as "-".
    npc.skin(skin.equalsIgnoreCase("none") ? null : skin);
    npcs.save();
    // Saves first, then spawns the updated NPC so the new skin is shown in the world.
    npcs.spawn(npc);
    ctx.msg("npc.skin-set", "id", npc.id(),
        "skin", npc.skin() == null ? "-" : npc.skin());
  }

  private void name(CommandCtx ctx) {
    Npc npc = require(ctx);
    String name = ctx.rest(2);
    if (name.isBlank()) {
      throw ctx.fail("npc.name-usage");
    }
    npc.displayName(core.messages().sanitizeUserText(name));
    npcs.save();
    npcs.spawn(npc);
    ctx.msg("npc.name-set", "id", npc.id(),
        "name", MessageService.formatted(npc.displayName()));
  }

  private void move(CommandCtx ctx) {
    Npc npc = require(ctx);
    // The NPC takes the player's current location, including facing; it is saved and then spawned
    // again there.
    npc.location(ctx.player().getLocation());
    npcs.save();
    npcs.spawn(npc);
    ctx.msg("npc.moved", "id", npc.id());
  }

  private void teleport(CommandCtx ctx) {
    Npc npc = require(ctx);
    ctx.player().teleportAsync(npc.location());
    ctx.msg("npc.teleported", "id", npc.id());
  }

  private void look(CommandCtx ctx) {
    Npc npc = require(ctx);
    // Flips the stored flag and saves; the reply key is chosen from the new value.
    npc.lookAtPlayers(!npc.lookAtPlayers());
    npcs.save();
    ctx.msg(npc.lookAtPlayers() ? "npc.look-on" : "npc.look-off", "id", npc.id());
  }

  private void pose(CommandCtx ctx) {
    Npc npc = require(ctx);
    // The argument is uppercased to match the Pose constant names. An empty argument becomes "",
    // which Pose.valueOf rejects and which lands in the bad-pose reply.
    String pose = ctx.str(2, "").toUpperCase(Locale.ROOT);
    try {
      Pose parsed = Pose.valueOf(pose);
      // Only poses the mannequin accepts are allowed.
      if (!Mannequin.validPoses().contains(parsed)) {
        // Rethrown as the same exception type so an unknown name and a pose the mannequin rejects
        // both reach the single bad-pose reply below.
        throw new IllegalArgumentException(pose);
      }
    } catch (IllegalArgumentException e) {
      throw ctx.fail("npc.bad-pose", "pose", pose, "valid", validPoses());
    }
    // The pose is stored in upper case and echoed back in lower case.
    npc.pose(pose);
    npcs.save();
    npcs.spawn(npc);
    ctx.msg("npc.pose-set", "id", npc.id(), "pose", pose.toLowerCase(Locale.ROOT));
  }

  private void permission(CommandCtx ctx) {
    Npc npc = require(ctx);
    String node = ctx.str(2, "");
    // A missing argument or "none" clears the permission, so anyone may trigger the NPC's actions.
    npc.permission(node.isEmpty() || node.equalsIgnoreCase("none") ? null : node);
    npcs.save();
    ctx.msg("npc.permission-set", "id", npc.id(),
        "perm", npc.permission() == null ? "-" : npc.permission());
  }

  private void action(CommandCtx ctx) {
    Npc npc = require(ctx);
    String side = ctx.str(2, "").toLowerCase(Locale.ROOT);
    String action = ctx.rest(3);
    // Needs a side of left or right and a non-blank action from argument 3 onward. For example,
    // "/npc guard right warp:spawn" after "action" gives side "right" and action "warp:spawn".
    if (action.isBlank() || (!side.equals("left") && !side.equals("right"))) {
      throw ctx.fail("npc.action-usage");
    }
    (side.equals("left") ? npc.leftClick() : npc.rightClick()).add(action);
    npcs.save();
    ctx.msg("npc.action-added", "id", npc.id(),
        "side", ctx.text("npc.side-" + side), "action", action);
  }

  private void actions(CommandCtx ctx) {
    Npc npc = require(ctx);
    if (!npc.hasActions()) {
      ctx.msg("npc.actions-none", "id", npc.id());
      return;
    }
    ctx.msg("npc.actions-header", "id", npc.id());
    for (String action : npc.leftClick()) {
      ctx.msg("npc.actions-entry", "side", ctx.text("npc.side-left"), "action", action);
    }
    for (String action : npc.rightClick()) {
      ctx.msg("npc.actions-entry", "side", ctx.text("npc.side-right"), "action", action);
    }
  }

  private void clear(CommandCtx ctx) {
    Npc npc = require(ctx);
    // Any side other than "left" or "right" clears both lists and is reported as "both", e.g.
    // "foo" passes both checks below and shows "both".
    String side = ctx.str(2, "both").toLowerCase(Locale.ROOT);
    if (!side.equals("right")) {
      npc.leftClick().clear();
    }
    if (!side.equals("left")) {
      npc.rightClick().clear();
    }
    npcs.save();
    String shown = (side.equals("left") || side.equals("right")) ? side : "both";
    ctx.msg("npc.actions-cleared", "id", npc.id(), "side", ctx.text("npc.side-" + shown));
  }

  private void sweep(CommandCtx ctx) {
    // Sweeps only the player's current world and reports the count the service returns.
    int removed = npcs.sweep(ctx.player().getWorld());
    ctx.msg("npc.swept", "count", String.valueOf(removed),
        "world", ctx.player().getWorld().getName());
  }

  /**
   * Every caller gets a non-null NPC, because an unknown id ends the command with npc.unknown.
   */
  private Npc require(CommandCtx ctx) {
    String id = ctx.str(1, "");
    Npc npc = npcs.byId(id);
    if (npc == null) {
      throw ctx.fail("npc.unknown", "id", id);
    }
    return npc;
  }

  /**
   * Builds the comma-separated, lowercased pose list used in the bad-pose reply.
   */
  private static String validPoses() {
    List<String> out = new ArrayList<>();
    for (Pose pose : Mannequin.validPoses()) {
      out.add(pose.name().toLowerCase(Locale.ROOT));
    }
    return String.join(", ", out);
  }

  @Override
  protected List<String> complete(CommandCtx ctx, int index, String partial) {
    if (index == 0) {
      return List.of("create", "remove", "list", "skin", "name", "move", "tp", "look",
          "pose", "permission", "action", "actions", "clear", "sweep");
    }
    String sub = ctx.str(0, "").toLowerCase(Locale.ROOT);
    // Argument 1 is an NPC id for every subcommand except create, list and sweep.
    if (index == 1 && !sub.equals("create") && !sub.equals("list") && !sub.equals("sweep")) {
      return npcs.ids();
    }
    if (index == 2) {
      return switch (sub) {
        case "skin" -> {
          // For skin, suggests "none" first, then the names of online players.
          List<String> names = new ArrayList<>(List.of("none"));
          for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
          }
          yield names;
        }
        case "pose" -> {
          List<String> poses = new ArrayList<>();
          for (Pose pose : Mannequin.validPoses()) {
            poses.add(pose.name().toLowerCase(Locale.ROOT));
          }
          yield poses;
        }
        case "action" -> List.of("left", "right");
        case "clear" -> List.of("left", "right", "both");
        default -> List.of();
      };
    }
    // Argument 3 of action suggests the action prefixes that can start an entry.
    if (index == 3 && sub.equals("action")) {
      return List.of(
          "command:", "console:", "message:", "sound:", "kit:give:", "warp:", "menu:", "close");
    }
    return List.of();
  }
}
