/*
 * Converts one row from another lock plugin's storage, given as a map of column name to value,
 * into either an Ok holding a Draft or a Skip holding the row's label and a reason. Both lwc and
 * bolt take the same path: read the world, owner and coordinates through text and number, map the
 * row's protection type to a Lock.Mode, then parse a JSON column into members. Anything dropped
 * along the way is appended to the note through join. The methods share no state, and each call
 * works only on the row it is given.
 */
package net.lorletix.essentials.module.lock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns foreign plugin rows into lock drafts.
 *
 * Everything a row contained that cannot exist here is named in the draft's note; rows missing a
 * world, owner or coordinates are skipped with a reason.
 */
public final class ImportRows {

    private ImportRows() {
    }

    public record Who(String who, Lock.Role role) {
    }

    public record Draft(String world, int x, int y, int z, String owner, Lock.Mode mode,
                        List<Who> members, int flags, int autoClose, String note) {
    }

    public record Skipped(String row, String reason) {
    }

    public sealed interface Result permits Ok, Skip {
    }

    public record Ok(Draft draft) implements Result {
    }

    public record Skip(Skipped skipped) implements Result {
    }

    /*
     * The data blob: {"rights":[{"type":1,"name":X,"rights":r}],"flags":[{"id":N}],...}
     * Right type 1 is a single player; a rights level of 2 or more becomes manager, anything else
     * user. Every other right type is skipped, and the note says so.
     */
    public static Result lwc(Map<String, Object> row) {
        // String.valueOf turns a missing id into "null" rather than failing; the value only labels
        // a skipped row.
        String where = String.valueOf(row.get("id"));
        String world = text(row.get("world")), owner = text(row.get("owner"));
        Integer x = number(row.get("x")), y = number(row.get("y")), z = number(row.get("z"));
        // text trims, so a blank world or owner counts as missing; number accepts Number values or
        // numeric strings, so 12 and "12" both pass while "12.5" gives null and skips the row.
        if (world.isEmpty() || owner.isEmpty() || x == null || y == null || z == null)
            return new Skip(new Skipped(where, "missing world, owner or coordinates"));

        Integer type = number(row.get("type"));
        Lock.Mode mode;
        String note = "";
        // A missing or non-numeric type maps to -1 and lands in default, where the note reads
        // "unknown type null became private".
        switch (type == null ? -1 : type) {
            case 0 -> mode = Lock.Mode.PUBLIC;
            case 1 -> {
                mode = Lock.Mode.PRIVATE;
                note = "password protection became private (passwords do not exist here)";
            }
            case 2 -> mode = Lock.Mode.PRIVATE;
            case 3, 4 -> {
                mode = Lock.Mode.PRIVATE;
                note = "trap protection became private";
            }
            case 5 -> mode = Lock.Mode.DEPOSIT;
            case 6 -> {
                mode = Lock.Mode.PRIVATE;
                note = "display protection became private";
            }
            default -> {
                mode = Lock.Mode.PRIVATE;
                note = "unknown type " + type + " became private";
            }
        }

        // Without a data column, flags stay 0 and auto-close stays off.
        List<Who> members = new ArrayList<>();
        int flags = 0, autoClose = 0;
        String data = text(row.get("data"));
        if (!data.isEmpty()) {
            try {
                // A parse error, or a top level that is not an object such as "[]", throws a
                // RuntimeException that the catch below turns into a note.
                JsonObject blob = JsonParser.parseString(data).getAsJsonObject();
                JsonArray rights = blob.has("rights") && blob.get("rights").isJsonArray()
                        ? blob.getAsJsonArray("rights") : new JsonArray();
                for (JsonElement element : rights) {
                    if (!element.isJsonObject()) continue;
                    JsonObject right = element.getAsJsonObject();
                    // getAsInt throws on a non-numeric value, ending the loop through the catch;
                    // members and flags collected before that point are kept.
                    int rightType = right.has("type") ? right.get("type").getAsInt() : -1;
                    String name = right.has("name") ? right.get("name").getAsString() : "";
                    // A right with no level counts as 1, so it becomes USER;
                    // {"type":1,"name":"a","rights":2} gives "a" as MANAGER.
                    int level = right.has("rights") ? right.get("rights").getAsInt() : 1;
                    if (rightType == 1 && !name.isBlank())
                        members.add(new Who(name, level >= 2 ? Lock.Role.MANAGER : Lock.Role.USER));
                    else
                        note = join(note, "a group or item right was skipped (" + name + ")");
                }
                JsonArray flagList = blob.has("flags") && blob.get("flags").isJsonArray()
                        ? blob.getAsJsonArray("flags") : new JsonArray();
                for (JsonElement element : flagList) {
                    // Accepts both {"id":N} objects and bare numbers; any other element gives -1,
                    // which falls through to default.
                    int flagType = element.isJsonObject() && element.getAsJsonObject().has("id")
                            ? element.getAsJsonObject().get("id").getAsInt()
                            : element.isJsonPrimitive() ? element.getAsInt() : -1;
                    switch (flagType) {
                        case 0 -> flags |= Lock.REDSTONE;
                        case 3 -> autoClose = 5;
                        case 4 -> flags |= Lock.EXPLOSIONS;
                        // This sets both hopper bits, so [6,7] yields the same flags as [5], and
                        // repeated ids change nothing because OR is idempotent.
                        case 5 -> flags |= Lock.HOPPER_IN | Lock.HOPPER_OUT;
                        case 6 -> flags |= Lock.HOPPER_IN;
                        case 7 -> flags |= Lock.HOPPER_OUT;
                        default -> { // no analog here, silently ignored
                        }
                    }
                }
            } catch (RuntimeException broken) {
                note = join(note, "the rights could not be read and were skipped");
            }
        }
        // List.copyOf hands the draft an unmodifiable members list.
        return new Ok(new Draft(world, x, y, z, owner, mode, List.copyOf(members), flags, autoClose, note));
    }

    /* Bolt rows carry access as "type:name" entries with a plain public/private/deposit word. */
    public static Result bolt(Map<String, Object> row) {
        // Without an id, the row is labelled by its raw coordinates, for example "10,64,-3".
        String where = String.valueOf(row.getOrDefault("id", row.get("x") + "," + row.get("y") + "," + row.get("z")));
        String world = text(row.get("world")), owner = text(row.get("owner"));
        Integer x = number(row.get("x")), y = number(row.get("y")), z = number(row.get("z"));
        if (world.isEmpty() || owner.isEmpty() || x == null || y == null || z == null)
            return new Skip(new Skipped(where, "missing world, owner or coordinates"));

        // Lower-casing makes "PUBLIC" and "Public" match; an absent type becomes "" and maps to
        // private without a note.
        String type = text(row.get("type")).toLowerCase(Locale.ROOT);
        Lock.Mode mode;
        String note = "";
        switch (type) {
            case "public" -> mode = Lock.Mode.PUBLIC;
            case "deposit" -> mode = Lock.Mode.DEPOSIT;
            case "private", "" -> mode = Lock.Mode.PRIVATE;
            default -> {
                mode = Lock.Mode.PRIVATE;
                note = "type " + type + " became private";
            }
        }

        List<Who> members = new ArrayList<>();
        String access = text(row.get("access"));
        if (!access.isEmpty()) {
            try {
                // Only a JSON object is read; an array or primitive access value adds no members
                // and no note.
                JsonElement parsed = JsonParser.parseString(access);
                if (parsed.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
                        // A non-primitive level, such as an object or a JSON null, becomes "" and
                        // ends up as USER.
                        String key = entry.getKey(), level = entry.getValue().isJsonPrimitive()
                                ? entry.getValue().getAsString() : "";
                        int colon = key.indexOf(':');
                        // A key with no colon is taken as a player name; "Player:abc" gives kind
                        // "player" and name "abc", while "permission:x" is skipped with "a
                        // permission access was skipped".
                        String kind = colon < 0 ? "player" : key.substring(0, colon).toLowerCase(Locale.ROOT);
                        String name = colon < 0 ? key : key.substring(colon + 1);
                        if (!kind.equals("player")) {
                            note = join(note, "a " + kind + " access was skipped");
                            continue;
                        }
                        // The comparison ignores case, and any other level word becomes USER.
                        boolean manager = level.equalsIgnoreCase("admin") || level.equalsIgnoreCase("manager");
                        members.add(new Who(name, manager ? Lock.Role.MANAGER : Lock.Role.USER));
                    }
                }
            } catch (RuntimeException broken) {
                note = join(note, "the access list could not be read and was skipped");
            }
        }
        // Bolt rows carry no flags or auto-close here, so both are 0.
        return new Ok(new Draft(world, x, y, z, owner, mode, List.copyOf(members), 0, 0, note));
    }

    /**
     * A null or empty note yields just the new part, so the first entry gets no leading separator.
     */
    private static String join(String note, String more) {
        return note == null || note.isEmpty() ? more : note + "; " + more;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3; strings are trimmed and parsed, and a
     * failed parse gives null rather than an exception.
     */
    private static Integer number(Object value) {
        if (value instanceof Number n) return n.intValue();
        try {
            return value == null ? null : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
