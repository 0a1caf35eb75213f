/*
 * Turns the elevator module's config into one immutable settings record, falling back to a default
 * for each value it cannot use and collecting a readable warning for it instead of failing. read
 * takes the level settings and their warnings from ElevatorLevels, then reads worlds, cooldown,
 * message channel, sound and particle trail in turn. parseCooldown reads cooldown text, and
 * describe writes a cooldown back as text for those warnings. off gives the settings used when
 * there is no config.
 */
package net.lorletix.essentials.module.elevator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.essentials.core.config.ConfigFile;
import net.lorletix.essentials.core.text.MessageService;
import net.lorletix.essentials.core.util.TimeUtil;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;

/**
 * The warnings list holds every message gathered while reading; an empty list means read raised no
 * warnings of its own and ElevatorLevels reported none.
 */
record ElevatorSettings(ElevatorLevels levels,
                        Set<String> disabledWorlds,
                        Duration cooldown,
                        boolean centerPlayer,
                        boolean recordBack,
                        Protection protection,
                        Channel channel,
                        Sound sound,
                        float volume,
                        float pitch,
                        Particle particle,
                        int particleCount,
                        List<String> warnings) {

    /* The cooldown an elevator gets when none is given, or when the given one cannot be read. */
    static final Duration DEFAULT_COOLDOWN = Duration.ofMillis(500);

    /** Whose protection decides whether the ride may start. */
    enum Protection {
        ENTER, BUILD, NONE
    }

    /** Where (if anywhere) the ride message goes. */
    enum Channel {
        ACTION_BAR, CHAT, TITLE, SUBTITLE, NONE;

        /**
         * Upper-cases the text, then strips everything but letters, so "action-bar", "Action Bar"
         * and "action_bar" all become ACTION_BAR; null or unknown text gives null, which read
         * turns into a warning.
         */
        static Channel parse(String raw) {
            if (raw == null) return null;
            return switch (raw.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "")) {
                case "ACTIONBAR" -> ACTION_BAR;
                case "CHAT" -> CHAT;
                case "TITLE" -> TITLE;
                case "SUBTITLE" -> SUBTITLE;
                case "NONE", "OFF", "FALSE" -> NONE;
                default -> null;
            };
        }
    }

    /**
     * Empty levels, no disabled worlds, no sound, no particles and no warnings; the cooldown is
     * the 500 ms default.
     */
    static ElevatorSettings off() {
        return new ElevatorSettings(ElevatorLevels.empty(), Set.of(), DEFAULT_COOLDOWN, true, false,
                Protection.ENTER, Channel.ACTION_BAR, null, 0f, 0f, null, 0, List.of());
    }

    /**
     * disabledWorlds is stored lower-cased by read, so lower-casing here makes the match ignore
     * case; a null world is never disabled.
     */
    boolean disabledIn(String world) {
        return world != null && disabledWorlds.contains(world.toLowerCase(Locale.ROOT));
    }

    static ElevatorSettings read(ConfigFile config, Predicate<Material> solid) {
        if (config == null) return off();
        List<String> warnings = new ArrayList<>();

        ElevatorLevels levels = ElevatorLevels.parse(config.section("levels"), solid);
        warnings.addAll(levels.warnings());

        Set<String> worlds = new HashSet<>();
        for (String world : config.getStringList("disabled-worlds")) {
            // Blank entries are skipped and names are trimmed and lower-cased, so " World_Nether "
            // later matches disabledIn("world_nether").
            if (world != null && !world.isBlank()) worlds.add(world.trim().toLowerCase(Locale.ROOT));
        }

        Duration cooldown = DEFAULT_COOLDOWN;
        // Only an explicitly set but unreadable cooldown warns; a missing key keeps the default
        // silently.
        String rawCooldown = config.getString("cooldown", null);
        if (rawCooldown != null) {
            Duration parsed = parseCooldown(rawCooldown);
            if (parsed == null) {
                warnings.add("modules/elevator.yml -> cooldown: \"" + rawCooldown
                        + "\" is not a wait (examples: 0.5s, 1s, 250ms, 0). Using " + describe(DEFAULT_COOLDOWN) + ".");
            } else {
                cooldown = parsed;
            }
        }

        Channel channel = Channel.ACTION_BAR;
        String rawChannel = config.getString("message", null);
        if (rawChannel != null) {
            Channel parsed = Channel.parse(rawChannel);
            if (parsed == null) {
                warnings.add("modules/elevator.yml -> message: \"" + rawChannel
                        + "\" is not one of actionbar, chat, title, subtitle, none. Using actionbar.");
            } else {
                channel = parsed;
            }
        }

        String soundName = config.getString("sound.name", "");
        Sound sound = MessageService.soundOf(soundName);
        // The warning is raised only when a non-blank name yields no sound; a blank or missing
        // name just leaves rides silent.
        if (sound == null && soundName != null && !soundName.isBlank()) {
            warnings.add("modules/elevator.yml -> sound.name: \"" + soundName
                    + "\" is not a sound. Rides will be silent.");
        }

        /* The trail. A particle that needs extra settings (a colour, a block...) is refused here,
           with a warning, when the config loads. */
        Particle particle = null;
        String particleName = config.getString("particles.type", "");
        // Negative counts clamp to 0, and a count of 0 skips the particle lookup entirely, so no
        // warning is raised for the type either.
        int particleCount = Math.max(0, config.getInt("particles.count", 0));
        if (particleName != null && !particleName.isBlank()
                && !particleName.trim().equalsIgnoreCase("none") && particleCount > 0) {
            try {
                particle = Particle.valueOf(particleName.trim().toUpperCase(Locale.ROOT));
                // Particles that take no extra data report Void.class; any other data type is
                // refused, so only plain particles reach the record.
                if (particle.getDataType() != Void.class) {
                    warnings.add("modules/elevator.yml -> particles.type: " + particle.name()
                            + " needs extra settings (a colour, a block...) that elevators do not take. "
                            + "Pick a plain one such as PORTAL or CLOUD.");
                    particle = null;
                }
            } catch (IllegalArgumentException e) {
                warnings.add("modules/elevator.yml -> particles.type: \"" + particleName + "\" is not a particle. No particles.");
            }
        }

        // The count is forced to 0 whenever the particle is null, so a missing or refused trail
        // never carries a count; both collections are stored as unmodifiable copies.
        return new ElevatorSettings(levels, Set.copyOf(worlds), cooldown,
                config.getBool("center-player", true),
                config.getBool("record-back", false),
                config.getEnum("protection", Protection.class, Protection.ENTER),
                channel,
                sound,
                (float) config.getDouble("sound.volume", 0.5),
                (float) config.getDouble("sound.pitch", 1.6),
                particle,
                particle == null ? 0 : particleCount,
                List.copyOf(warnings));
    }

    /* "0.8s", "0.8", "500ms", "2m", "1t" - decimals with an optional unit, including the
       Minecraft tick. No unit means seconds. */
    private static final Pattern DECIMAL = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|t|ticks?|s|secs?|seconds?|m|mins?|minutes?)?");

    static Duration parseCooldown(String raw) {
        if (raw == null) return null;
        // Commas become dots so "0,5s" reads as half a second, and "none" or "off" mean no
        // cooldown at all.
        String text = raw.trim().toLowerCase(Locale.ROOT).replace(',', '.');
        if (text.isEmpty()) return null;
        if (text.equals("none") || text.equals("off")) return Duration.ZERO;

        Matcher matcher = DECIMAL.matcher(text);
        if (matcher.matches()) {
            // No unit means seconds; the switch default also covers s, sec, secs, second and
            // seconds.
            String unit = matcher.group(2) == null ? "s" : matcher.group(2);
            long unitMillis = switch (unit) {
                case "ms" -> 1L;
                case "t", "tick", "ticks" -> 50L;
                case "m", "min", "mins", "minute", "minutes" -> 60_000L;
                default -> 1_000L;
            };
            // Rounded to the nearest millisecond.
            BigDecimal millis = new BigDecimal(matcher.group(1))
                    .multiply(BigDecimal.valueOf(unitMillis))
                    .setScale(0, RoundingMode.HALF_UP);
            // BigDecimal keeps the decimal exact before rounding: "1.5t" is 1.5 × 50 = 75 ms, and
            // "0.0005s" is 0.5 ms, which rounds half up to 1 ms.
            return Duration.ofMillis(millis.longValue());
        }

        /* Anything else goes through the shared parser; a permanent duration is not a cooldown. */
        Duration whole = TimeUtil.parse(text);
        // Text the pattern rejects goes to TimeUtil.parse; a null or permanent result returns
        // null, so read warns and keeps the default.
        return whole == null || TimeUtil.isPermanent(whole) ? null : whole;
    }

    /**
     * Null or negative durations print "0s"; under a second prints milliseconds (500 gives
     * "500ms"); a fractional second under a minute prints a decimal (1500 gives "1.5s", 1250 gives
     * "1.25s"); whole seconds and anything from a minute up go to TimeUtil.format.
     */
    static String describe(Duration duration) {
        long millis = Math.max(0, duration == null ? 0 : duration.toMillis());
        if (millis == 0) return "0s";
        if (millis < 1_000) return millis + "ms";
        if (millis % 1_000 != 0 && millis < 60_000) {
            return java.math.BigDecimal.valueOf(millis).movePointLeft(3).stripTrailingZeros().toPlainString() + "s";
        }
        return TimeUtil.format(duration);
    }
}
