/*
 * Reads a command's enabled flag, name and aliases from the commands.<key> section of a module
 * config, falling back to the given defaults and enabling the command when there is no config at
 * all. The name and configured aliases come out in lower case.
 */
package net.lorletix.essentials.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.essentials.core.config.ConfigFile;

/**
 * A command's overridable identity — name, aliases and enabled state, read from the owning module's
 * config.
 */
public record CommandNames(boolean enabled, String name, List<String> aliases) {

    public static CommandNames of(ConfigFile config, String key, String defaultName, String... defaultAliases) {
        if (config == null) {
            return new CommandNames(true, defaultName, List.of(defaultAliases));
        }
        String base = "commands." + key;
        boolean enabled = config.getBool(base + ".enabled", true);
        String name = config.getString(base + ".name", defaultName);
        List<String> aliases = new ArrayList<>();
        List<String> configured = config.getStringList(base + ".aliases");
        // A missing aliases key keeps the defaults, but a key holding an empty list clears them;
        // default aliases are not lower-cased here.
        if (configured.isEmpty() && !config.contains(base + ".aliases")) {
            for (String alias : defaultAliases) {
                aliases.add(alias);
            }
        } else {
            for (String alias : configured) {
                if (alias != null && !alias.isBlank()) {
                    aliases.add(alias.toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        // The configured name or default is lower-cased, so "Home" becomes "home".
        return new CommandNames(enabled, name.toLowerCase(java.util.Locale.ROOT), aliases);
    }

    public String[] aliasArray() {
        return aliases.toArray(new String[0]);
    }
}
