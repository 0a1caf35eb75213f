// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written to YAML through SnakeYAML, block style, keeping key order,
 * comments and the header.
 */
public class YamlConfiguration extends MemorySection {

    /** Exposes the SnakeYAML steps the node walk needs. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object construct(Node node) {
            return constructObject(node);
        }

        void flatten(MappingNode node) {
            flattenMapping(node);
        }
    }

    private final Constructor constructor;
    private final Representer representer;
    private final Yaml yaml;
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    /** Comment lines after the last key, kept so a load and save does not drop them. */
    private List<String> footer = List.of();

    public YamlConfiguration() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        loaderOptions.setProcessComments(true);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Indent is fixed at 2 when the object is built, while Bukkit sets the indent and the line
        // width from options() on every save.
        dumperOptions.setIndent(2);
        dumperOptions.setProcessComments(true);
        constructor = new Constructor(loaderOptions);
        // A plain SnakeYAML Representer, without the handling Bukkit's own representer gives
        // ConfigurationSerializable values.
        representer = new Representer(dumperOptions);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buffer = new char[8192];
            int read;
            while ((read = in.read(buffer)) != -1) text.append(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Node raw;
        try {
            raw = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (raw != null && !(raw instanceof MappingNode)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        clear();
        footer = List.of();
        if (raw == null) return;
        MappingNode root = (MappingNode) raw;
        splitHeader(root);
        options.setHeader(header(lines(root.getBlockComments())));
        // The footer is kept in a private field rather than in options() as in Bukkit, so a save
        // can only write the footer of the last load.
        footer = lines(root.getEndComments());
        read(root, this);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public String saveToString() {
        MappingNode root = write(this);
        List<String> header = new ArrayList<>(options.getHeader());
        // A blank line keeps the header apart from the first key's own comments.
        if (!header.isEmpty()) header.add(null);
        root.setBlockComments(commentLines(header, CommentType.BLOCK));
        root.setEndComments(commentLines(footer, CommentType.BLOCK));
        if (root.getBlockComments().isEmpty() && root.getEndComments().isEmpty() && root.getValue().isEmpty()) {
            return "";
        }
        if (root.getValue().isEmpty()) root.setFlowStyle(DumperOptions.FlowStyle.FLOW);
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        return out.toString();
    }

    /** Moves the first key's comments up to the last blank line onto the root, as the header. */
    private static void splitHeader(MappingNode root) {
        if (root.getBlockComments() != null || root.getValue().isEmpty()) return;
        Node key = root.getValue().get(0).getKeyNode();
        List<CommentLine> comments = key.getBlockComments();
        if (comments == null) return;
        int blank = -1;
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getCommentType() == CommentType.BLANK_LINE) blank = i;
        }
        if (blank == -1) return;
        root.setBlockComments(comments.subList(0, blank + 1));
        key.setBlockComments(comments.subList(blank + 1, comments.size()));
    }

    /** The header lines without the trailing blank line and without leading blank lines. */
    private static List<String> header(List<String> lines) {
        List<String> header = new ArrayList<>(lines);
        if (!header.isEmpty()) header.remove(header.size() - 1);
        while (!header.isEmpty() && header.get(0) == null) header.remove(0);
        return header;
    }

    private void read(MappingNode node, ConfigurationSection section) {
        constructor.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node key = tuple.getKeyNode();
            String name = String.valueOf(constructor.construct(key));
            Node value = tuple.getValueNode();
            while (value instanceof AnchorNode anchor) value = anchor.getRealNode();
            // Every mapping becomes a section here. Bukkit instead builds a
            // ConfigurationSerializable object from a mapping that carries the "==" type key.
            if (value instanceof MappingNode mapping) {
                read(mapping, section.createSection(name));
            } else {
                section.set(name, constructor.construct(value));
            }
            section.setComments(name, lines(key.getBlockComments()));
            boolean nested = value instanceof MappingNode || value instanceof SequenceNode;
            section.setInlineComments(name, lines(nested ? key.getInLineComments() : value.getInLineComments()));
        }
    }

    private MappingNode write(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            Node key = representer.represent(entry.getKey());
            Node value = entry.getValue() instanceof ConfigurationSection child
                    ? write(child) : representer.represent(entry.getValue());
            key.setBlockComments(commentLines(section.getComments(entry.getKey()), CommentType.BLOCK));
            List<CommentLine> inline = commentLines(section.getInlineComments(entry.getKey()), CommentType.IN_LINE);
            if (value instanceof MappingNode || value instanceof SequenceNode) key.setInLineComments(inline);
            else value.setInLineComments(inline);
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Comment text as read: one leading space dropped, a blank line as null. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine comment : comments) {
            if (comment.getCommentType() == CommentType.BLANK_LINE) {
                lines.add(null);
            } else {
                String line = comment.getValue();
                lines.add(line.startsWith(" ") ? line.substring(1) : line);
            }
        }
        return lines;
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                comments.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                comments.add(new CommentLine(null, null, line.isEmpty() ? line : " " + line, type));
            }
        }
        return comments;
    }
}
