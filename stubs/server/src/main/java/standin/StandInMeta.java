// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** What a plug-in's plugin.yml declares. */
final class StandInMeta implements PluginMeta {

    private final Map<String, Object> yml;

    StandInMeta(Map<String, Object> yml) {
        this.yml = yml;
    }

    @Override
    public String getName() {
        // A missing key gives the text "null" here. Paper refuses a plugin.yml without a name.
        return String.valueOf(yml.get("name"));
    }

    @Override
    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    String getMainClass() {
        return String.valueOf(yml.get("main"));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> permissions() {
        return yml.get("permissions") instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /** The plug-ins plugin.yml names under the keys (depend, softdepend). */
    List<String> named(String... keys) {
        List<String> names = new ArrayList<>();
        for (String key : keys) if (yml.get(key) instanceof List<?> list) list.forEach(n -> names.add(String.valueOf(n)));
        return names;
    }

    /** The names and aliases of the commands plugin.yml declares, lower-cased. */
    Set<String> commands() {
        Set<String> names = new LinkedHashSet<>();
        if (yml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, spec) -> {
                names.add(String.valueOf(name).toLowerCase(Locale.ROOT));
                Object aliases = spec instanceof Map<?, ?> m ? m.get("aliases") : null;
                if (aliases instanceof List<?> list) list.forEach(a -> names.add(String.valueOf(a).toLowerCase(Locale.ROOT)));
                else if (aliases != null) names.add(String.valueOf(aliases).toLowerCase(Locale.ROOT));
            });
        }
        return names;
    }
}
