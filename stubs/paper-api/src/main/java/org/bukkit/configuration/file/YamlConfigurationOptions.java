// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.configuration.file;

import java.util.Collections;
import java.util.List;

/** Options of a {@link YamlConfiguration}: the header written at the top of the file. */
public class YamlConfigurationOptions {

    /**
     * Lacks Bukkit's footer and indent options.
     */
    private List<String> header = List.of();

    protected YamlConfigurationOptions() {
    }

    /** Header lines without the leading "# "; a null line is a blank line. */
    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? List.of() : Collections.unmodifiableList(value);
        return this;
    }
}
