package net.lorletix.essentials.module.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.ShadowCore;
import net.lorletix.essentials.core.config.ConfigFile;

import org.bukkit.Material;

/**
 * Reads {@code rules.yml} into the list both views render, so the menu and the chat output always
 * show the same rules in the same order.
 */
public final class RulesService {

    /**
     * One rule. {@code title} is the headline; {@code lines} are the body, kept line-by-line.
     * {@code shortLine} is the one-line form shown in chat; null means there is no separate short form.
     */
    public record Rule(String id, String title, List<String> lines, Material icon, String shortLine) {
        /** The line a player actually reads: the short form when there is one, the title otherwise. */
        public String chatLine() { return shortLine == null || shortLine.isBlank() ? title : shortLine; }
    }

    /** How a rule is handed to the player: a menu to scroll, or plain lines in chat. */
    public enum View { GUI, CHAT }

    private final ShadowCore core;
    private final List<Rule> rules = new ArrayList<>();
    private boolean enabled = true;
    private View defaultView = View.GUI;
    private String guiTitle = "&5&lRules";
    private int guiRows = 6;
    private Material defaultIcon = Material.PAPER;
    private Material filler = Material.BLACK_STAINED_GLASS_PANE;
    private String chatHeader = "";
    private String chatFooter = "";
    private boolean numbered = true;

    public RulesService(ShadowCore core) { this.core = core; }

    /**
     * False with zero rules as well, so /rules reports an empty book instead of opening nothing.
     */
    public boolean enabled() { return enabled && !rules.isEmpty(); }
    /**
     * The same list instance is kept across loads and cleared in place, so holders of it see each
     * reload.
     */
    public List<Rule> rules() { return rules; }
    /** What {@code /rules} shows with no argument; players can always override it with gui/chat. */
    public View defaultView() { return defaultView; }

    public String guiTitle() { return guiTitle; }
    public int guiRows() { return guiRows; }
    public Material filler() { return filler; }

    public String chatHeader() { return chatHeader; }
    public String chatFooter() { return chatFooter; }
    public boolean numbered() { return numbered; }

    public void load() {
        // Cleared before any early return, so a missing file or a missing rules section leaves no
        // stale rules.
        rules.clear();
        ConfigFile cfg = core.configs().get("rules.yml");
        // With no file, the view, GUI and chat settings keep whatever the last load set.
        if (cfg == null) { enabled = false; return; }

        enabled = cfg.getBool("enabled", true);
        // Any value other than CHAT, in any case, means GUI.
        defaultView = "CHAT".equalsIgnoreCase(cfg.getString("default-view", "GUI")) ? View.CHAT : View.GUI;
        guiTitle = cfg.getString("gui.title", "&5&lRules");
        // The range is bounded to 1..6, the row limit of a chest menu.
        guiRows = cfg.getInt("gui.rows", 6, 1, 6);
        // Read before the rule loop, which uses it as the fallback icon.
        defaultIcon = cfg.getMaterial("gui.default-icon", Material.PAPER);
        filler = cfg.getMaterial("gui.filler", Material.BLACK_STAINED_GLASS_PANE);

        chatHeader = cfg.getString("chat.header", "");
        chatFooter = cfg.getString("chat.footer", "");
        numbered = cfg.getBool("chat.numbered", true);

        org.bukkit.configuration.ConfigurationSection section = cfg.section("rules");
        if (section == null) return;

        // Keys come back in file order, and that is the order both views show.
        for (String id : section.getKeys(false)) {
            org.bukkit.configuration.ConfigurationSection node = section.getConfigurationSection(id);
            // An entry that is not a section is skipped, not turned into a rule.
            if (node == null) continue;

            List<String> lines = node.getStringList("lines");
            // No title = the id stands in for one, so a rule can never be invisible.
            String title = node.getString("title", id);

            Material icon = defaultIcon;
            String iconName = node.getString("icon", null);
            if (iconName != null) {
                Material parsed = Material.matchMaterial(iconName.toLowerCase(Locale.ROOT));
                if (parsed == null) {
                    // Fall back rather than throw: a rule with a mistyped icon should still be readable
                    // in the menu, and the log line says exactly what to fix.
                    core.logger().warning("rules.yml: the rule '" + id + "' asks for the item '" + iconName
                            + "', which does not exist; using " + defaultIcon + ".");
                } else {
                    icon = parsed;
                }
            }
            // Only the id is lowercased. The title and short form keep their case and markup.
            rules.add(new Rule(id.toLowerCase(Locale.ROOT), title, lines, icon, node.getString("short", null)));
        }
    }
}
