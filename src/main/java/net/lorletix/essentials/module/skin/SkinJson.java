/*
 * Parses JSON bodies from Mojang profile lookups and MineSkin replies into uuids, decoded texture
 * details and reply records, without doing any network I/O. decode base64-decodes a textures
 * property value and reads its skin url, slim model and profile name. mojangTextures finds the
 * textures entry in a properties array, keeps its raw value and signature, and calls decode only
 * to get the slim flag. mineSkin turns a reply into a MineSkinReply holding the job id, status,
 * signed textures and first error. The private object and text helpers turn missing or wrongly
 * typed fields into null or empty strings, and each public parser returns null on malformed input.
 */
package net.lorletix.essentials.module.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import net.lorletix.essentials.api.skin.SkinService;

/**
 * Pure parsing for the Mojang / MineSkin JSON payloads - no HTTP here.
 */
public final class SkinJson {

    private SkinJson() {
    }

    /** A decoded Mojang "textures" property. */
    public record Decoded(String skinUrl, boolean slim, String profileName) {
    }

    /**
     * Decodes the base64 {@code value} of a Mojang {@code textures} property.
     * Returns null when it carries no skin url.
     */
    public static Decoded decode(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // The value is trimmed because the basic Base64 decoder rejects whitespace. Bad base64
            // or a non-object root throws, and the catch below turns that into null.
            String json = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonObject textures = object(root, "textures");
            JsonObject skin = textures == null ? null : object(textures, "SKIN");
            if (skin == null || !skin.has("url")) {
                return null;
            }
            JsonObject meta = object(skin, "metadata");
            // Missing metadata or a missing model means classic, so slim stays false. The match
            // ignores case.
            boolean slim = meta != null && meta.has("model")
                    && "slim".equalsIgnoreCase(meta.get("model").getAsString());
            // An absent profileName becomes the empty string, not null.
            String profile = root.has("profileName") ? root.get("profileName").getAsString() : "";
            return new Decoded(skin.get("url").getAsString(), slim, profile);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The {@code id} of a Mojang profile response as a uuid, or null.
     */
    public static UUID mojangUuid(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (!root.has("id")) {
                return null;
            }
            // Delegates to undashed, so a malformed id also gives null rather than an exception.
            return undashed(root.get("id").getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The {@code textures} property from a Mojang profile response's
     * {@code properties} array - its base64 value plus signature - or null. The
     * slim flag comes from the decoded textures-metadata model.
     */
    public static SkinService.Textures mojangTextures(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray props = root.has("properties") ? root.getAsJsonArray("properties") : null;
            if (props == null) {
                return null;
            }
            // Only the first entry named textures is used. A non-object element throws, which
            // makes the whole result null.
            for (JsonElement el : props) {
                JsonObject p = el.getAsJsonObject();
                if (!"textures".equals(text(p, "name"))) {
                    continue;
                }
                String value = text(p, "value");
                String signature = text(p, "signature");
                // The text helper maps a missing or non-primitive value or signature to "", so an
                // unsigned textures entry yields null.
                if (value.isEmpty() || signature.isEmpty()) {
                    return null;
                }
                Decoded decoded = decode(value);
                // If the value does not decode, the textures are still returned, but slim falls
                // back to false.
                return new SkinService.Textures(value, signature, decoded != null && decoded.slim());
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Parses a uuid written with or without dashes, or null when malformed. */
    public static UUID undashed(String id) {
        if (id == null) {
            return null;
        }
        // For example, "01234567-89ab-cdef-0123-456789abcdef" strips to 32 hex digits. The first
        // 16 become the most significant bits and the last 16 the least. parseUnsignedLong lets
        // halves such as ffffffffffffffff fit, and non-hex characters fall to the null return.
        String hex = id.replace("-", "");
        if (hex.length() != 32) {
            return null;
        }
        try {
            return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                    Long.parseUnsignedLong(hex.substring(16), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One MineSkin reply: either a finished skin or an in-flight job to poll. */
    public record MineSkinReply(boolean success, String jobId, String status, SkinService.Textures textures,
            String error) {

        /** True once the reply carries signed textures. */
        public boolean done() {
            // done does not depend on success, so a reply can be both done and failed.
            return textures != null;
        }

        public boolean failed() {
            // A reply fails if it reports success false or if its job status is "failed" in any
            // letter case.
            return !success || "failed".equalsIgnoreCase(status);
        }
    }

    /**
     * Parses a MineSkin reply. Returns null when the body cannot be parsed.
     */
    public static MineSkinReply mineSkin(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A reply without a success field is treated as successful.
            boolean success = !root.has("success") || root.get("success").getAsBoolean();
            JsonObject job = object(root, "job");
            String jobId = job == null ? "" : text(job, "id");
            String status = job == null ? "" : text(job, "status");
            SkinService.Textures textures = null;
            JsonObject skin = object(root, "skin");
            JsonObject texture = skin == null ? null : object(skin, "texture");
            JsonObject data = texture == null ? null : object(texture, "data");
            if (data != null) {
                String value = text(data, "value");
                String signature = text(data, "signature");
                // Textures are built only when both value and signature are present. The slim flag
                // comes from the skin's variant, not from decoding the value.
                if (!value.isEmpty() && !signature.isEmpty()) {
                    boolean slim = "slim".equalsIgnoreCase(text(skin, "variant"));
                    textures = new SkinService.Textures(value, signature, slim);
                }
            }
            String error = "";
            // An errors array takes precedence over a single error field. Only the first object in
            // the array counts, and its message is preferred over its code. A non-primitive error
            // field is reported as "error".
            if (root.has("errors") && root.get("errors").isJsonArray()) {
                for (JsonElement el : root.getAsJsonArray("errors")) {
                    if (el.isJsonObject()) {
                        error = text(el.getAsJsonObject(), "message");
                        if (error.isEmpty()) {
                            error = text(el.getAsJsonObject(), "code");
                        }
                        break;
                    }
                }
            } else if (root.has("error")) {
                error = root.get("error").isJsonPrimitive() ? root.get("error").getAsString() : "error";
            }
            return new MineSkinReply(success, jobId, status, textures, error);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns null when the key is missing or not an object, which lets callers chain lookups with
     * null checks instead of exceptions.
     */
    private static JsonObject object(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : null;
    }

    /**
     * Gives "" for a missing key, JSON null, an array or an object. Numbers and booleans come back
     * in string form.
     */
    private static String text(JsonObject parent, String key) {
        if (!parent.has(key) || parent.get(key).isJsonNull()) {
            return "";
        }
        JsonElement el = parent.get(key);
        return el.isJsonPrimitive() ? el.getAsString() : "";
    }
}
