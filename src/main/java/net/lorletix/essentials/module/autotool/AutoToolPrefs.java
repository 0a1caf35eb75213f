package net.lorletix.essentials.module.autotool;

import java.util.Locale;

/**
 * One viewer's settings, Bukkit-free. {@link Bits} is the stored form: every flag is
 * kept relative to the configured {@link Defaults}, so an unset player follows the
 * server default.
 */
public record AutoToolPrefs(boolean enabled, boolean weapons, boolean inventory, boolean swapBack,
                            AutoToolPrefs.Ores ores) {

    /** The ores target used by mining decisions. */
    public enum Ores {
        FORTUNE,
        SILK_TOUCH,
        ANY;

        /** The enchant a mining decision aims for. */
        public ToolScorer.Enchant enchant() {
            return switch (this) {
                case FORTUNE -> ToolScorer.Enchant.FORTUNE;
                case SILK_TOUCH -> ToolScorer.Enchant.SILK_TOUCH;
                case ANY -> ToolScorer.Enchant.NONE;
            };
        }

        /** Parses loosely (English and Italian words); {@code null} when not recognised. */
        public static Ores parse(String raw) {
            if (raw == null) {
                return null;
            }
            return switch (raw.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
                case "fortune", "fortuna" -> FORTUNE;
                case "silk", "silk_touch", "silktouch", "tocco", "tocco_di_velluto" -> SILK_TOUCH;
                case "any", "none", "qualunque", "nessuna" -> ANY;
                default -> null;
            };
        }
    }

    /** The configured out-of-the-box state every unset option collapses to. */
    public record Defaults(boolean enabled, boolean weapons, boolean inventory, boolean swapBack, Ores ores) {
    }

    /**
     * The stored flags. The boolean options are override flags against the defaults;
     * the two ores bits encode an ores override: silk only for silk touch, any only
     * for any, both for fortune, neither for the default.
     */
    public record Bits(boolean enabled, boolean weapons, boolean inventory, boolean swapBack, boolean oresSilk,
        boolean oresAny) {
    }

    /**
     * Resolves stored flags against the defaults: a set flag inverts the default, and
     * the ores bits pick an override or fall back to the default ores.
     */
    public static AutoToolPrefs read(Bits bits, Defaults defaults) {
        Ores ores;
        // Both bits set is how fortune is stored, so this check must come before the single-bit
        // checks.
        if (bits.oresSilk() && bits.oresAny()) {
            ores = Ores.FORTUNE;
        } else if (bits.oresSilk()) {
            ores = Ores.SILK_TOUCH;
        } else if (bits.oresAny()) {
            ores = Ores.ANY;
        } else {
            // With neither bit set, the player follows the current server default, even if that
            // default changes later.
            ores = defaults.ores();
        }
        // XOR against the default. For example, with default on, a stored true reads as off, and
        // an unset player reads as on.
        return new AutoToolPrefs(defaults.enabled() != bits.enabled(), defaults.weapons() != bits.weapons(),
            defaults.inventory() != bits.inventory(), defaults.swapBack() != bits.swapBack(), ores);
    }

    public static Bits write(AutoToolPrefs prefs, Defaults defaults) {
        boolean silk = false;
        boolean any = false;
        // An ores value equal to the default stores no bits, so a later change of the default
        // still applies to that player.
        if (prefs.ores() != defaults.ores()) {
            switch (prefs.ores()) {
                case FORTUNE -> {
                    silk = true;
                    any = true;
                }
                case SILK_TOUCH -> silk = true;
                case ANY -> any = true;
            }
        }
        // This mirrors read, so read(write(p, d), d) gives back p.
        return new Bits(prefs.enabled() != defaults.enabled(), prefs.weapons() != defaults.weapons(),
            prefs.inventory() != defaults.inventory(), prefs.swapBack() != defaults.swapBack(), silk, any);
    }

    public AutoToolPrefs withEnabled(boolean value) {
        return new AutoToolPrefs(value, weapons, inventory, swapBack, ores);
    }

    public AutoToolPrefs withWeapons(boolean value) {
        return new AutoToolPrefs(enabled, value, inventory, swapBack, ores);
    }

    public AutoToolPrefs withInventory(boolean value) {
        return new AutoToolPrefs(enabled, weapons, value, swapBack, ores);
    }

    public AutoToolPrefs withSwapBack(boolean value) {
        return new AutoToolPrefs(enabled, weapons, inventory, value, ores);
    }

    public AutoToolPrefs withOres(Ores value) {
        return new AutoToolPrefs(enabled, weapons, inventory, swapBack, value);
    }
}
