/*
 * Draws one animation frame of a ParticleEffect around a player's position or a fixed location.
 * Both entry points pass a clone of the centre as a scratch point and the original as the base.
 * drawShape dispatches on the effect's shape, and each shape method moves the scratch point to
 * every computed offset from the unchanged base and hands it to single(). Rotating shapes take
 * their phase from the tick counter modulo a period, so frames drawn on successive ticks turn.
 * single() spawns through the world and never reads the player argument.
 */
package net.lorletix.essentials.module.particle;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * Turns one {@link ParticleEffect} into a frame of particles around a point.
 */
final class ParticleRenderer {

    private static final double TWO_PI = Math.PI * 2.0;

    private ParticleRenderer() {
    }

    /**
     * Draw a frame around {@code player}.
     *
     * @param tick the module tick counter, so spinning shapes animate
     */
    static void draw(Player player, ParticleEffect effect, long tick) {
        Location base = player.getLocation();
        // The scratch point must be a clone: shape methods overwrite its coordinates for every
        // particle, and all offsets are computed from base.
        drawShape(player, effect, base.clone(), base, tick);
    }

    /**
     * Draw a frame around a fixed location.
     */
    static void drawAt(Location where, ParticleEffect effect, long tick) {
        if (where == null || where.getWorld() == null) {
            return;
        }
        // Block anchors have no player, so null is passed through; the shape code never needs one.
        drawShape(null, effect, where.clone(), where, tick);
    }

    // -- shapes -------------------------------------------------------------

    private static void drawShape(Player player, ParticleEffect effect,
                                  Location at, Location base, long tick) {
        // Also guards the player path, since draw() does not check the world itself.
        if (base == null || base.getWorld() == null) {
            return;
        }
        switch (effect.shape()) {
            case HALO -> halo(player, effect, at, base, tick);
            case AURA -> aura(player, effect, at, base);
            // A trail is one spawn call of count particles at a single spot 0.1 above the base;
            // size plays no part in its position.
            case TRAIL -> single(player, effect, at.add(0, 0.1, 0), effect.count());
            case FEET -> feet(player, effect, at, base);
            case WINGS -> wings(player, effect, at, base);
            case ORBIT -> orbit(player, effect, at, base, tick);
            case BEAM -> beam(player, effect, at, base);
            case RAIN -> rain(player, effect, at, base);
            case HELIX -> helix(player, effect, at, base, tick);
            default -> { }
        }
    }

    /** A ring floating over the head, rotating slowly. */
    private static void halo(Player player, ParticleEffect effect, Location at,
                             Location base, long tick) {
        // One full turn every 80 ticks: tick 20 gives 20 / 80 * 2π = π/2, a quarter turn.
        double angle = (tick % 80) / 80.0 * TWO_PI;
        // At least 4 points, spread evenly round the ring; a count of 8 puts them π/4 apart.
        int points = Math.max(4, effect.count());
        for (int i = 0; i < points; i++) {
            double a = angle + (TWO_PI / points) * i;
            at.setX(base.getX() + Math.cos(a) * effect.size());
            // A fixed 2.2 blocks above the base, so the ring sits over a standing player's head.
            at.setY(base.getY() + 2.2);
            at.setZ(base.getZ() + Math.sin(a) * effect.size());
            single(player, effect, at, 1);
        }
    }

    /** A loose cloud hugging the body. */
    private static void aura(Player player, ParticleEffect effect, Location at, Location base) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < effect.count(); i++) {
            // Points fall at random in a box ±size wide and 0 to 2 high; size must be above zero,
            // because ThreadLocalRandom.nextDouble(origin, bound) throws when origin is not below
            // bound.
            at.setX(base.getX() + random.nextDouble(-effect.size(), effect.size()));
            at.setY(base.getY() + random.nextDouble(0.0, 2.0));
            at.setZ(base.getZ() + random.nextDouble(-effect.size(), effect.size()));
            single(player, effect, at, 1);
        }
    }

    /** A ring around the feet. */
    private static void feet(Player player, ParticleEffect effect, Location at, Location base) {
        int points = Math.max(4, effect.count());
        for (int i = 0; i < points; i++) {
            double a = (TWO_PI / points) * i;
            // The ring radius is 0.6 of size, and the ring sits 0.05 above the base to stay just
            // off the ground.
            at.setX(base.getX() + Math.cos(a) * effect.size() * 0.6);
            at.setY(base.getY() + 0.05);
            at.setZ(base.getZ() + Math.sin(a) * effect.size() * 0.6);
            single(player, effect, at, 1);
        }
    }

    /** Two sweeps springing from the shoulders. */
    private static void wings(Player player, ParticleEffect effect, Location at, Location base) {
        // Offsets are rotated by the base yaw plus 90 degrees, so the shape turns with the
        // direction the player or anchor faces.
        double yaw = Math.toRadians(base.getYaw() + 90.0f);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        for (int side = -1; side <= 1; side += 2) {
            // With t stepping by 0.12 up to 1, each side draws a fixed set of points whatever the
            // effect's count.
            for (double t = 0.0; t <= 1.0; t += 0.12) {
                double spread = t * effect.size();
                // Height follows a half sine, rising from 1.1 at the root to 1.9 at t = 0.5 and
                // back down at the tip.
                double height = 1.1 + Math.sin(t * Math.PI) * 0.8;
                double offsetX = side * spread;
                double offsetZ = -0.25;
                at.setX(base.getX() + offsetX * cos - offsetZ * sin);
                at.setY(base.getY() + height);
                at.setZ(base.getZ() + offsetX * sin + offsetZ * cos);
                single(player, effect, at, 1);
            }
        }
    }

    /** Points circling the player at waist height. */
    private static void orbit(Player player, ParticleEffect effect, Location at,
                              Location base, long tick) {
        // A 40-tick period, so the orbit turns twice as fast as the halo.
        double angle = (tick % 40) / 40.0 * TWO_PI;
        // Uses a quarter of count, at least one point: a count of 10 gives 2 points, π apart.
        for (int i = 0; i < Math.max(1, effect.count() / 4); i++) {
            double a = angle + (TWO_PI / Math.max(1, effect.count() / 4)) * i;
            at.setX(base.getX() + Math.cos(a) * effect.size());
            at.setY(base.getY() + 1.0);
            at.setZ(base.getZ() + Math.sin(a) * effect.size());
            single(player, effect, at, 1);
        }
    }

    /** A vertical shaft. */
    private static void beam(Player player, ParticleEffect effect, Location at, Location base) {
        // Spawns one point every 0.3 blocks up to about 3 blocks high; count and size are ignored.
        for (double y = 0.0; y <= 3.0; y += 0.3) {
            at.setX(base.getX());
            at.setY(base.getY() + y);
            at.setZ(base.getZ());
            single(player, effect, at, 1);
        }
    }

    /** Falling from above. */
    private static void rain(Player player, ParticleEffect effect, Location at, Location base) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < effect.count(); i++) {
            at.setX(base.getX() + random.nextDouble(-effect.size(), effect.size()));
            // Every drop spawns at the same height, 2.6 above the base, scattered ±size
            // horizontally; the same positive-size rule as aura applies.
            at.setY(base.getY() + 2.6);
            at.setZ(base.getZ() + random.nextDouble(-effect.size(), effect.size()));
            single(player, effect, at, 1);
        }
    }

    /** A double helix rising around the player. */
    private static void helix(Player player, ParticleEffect effect, Location at,
                              Location base, long tick) {
        // A 60-tick period; inside each strand the angle also climbs 2.5 radians per block, so a
        // strand twists 5 radians over its 2-block height.
        double turn = (tick % 60) / 60.0 * TWO_PI;
        for (int strand = 0; strand < 2; strand++) {
            // The second strand starts π, half a turn, from the first, so the strands always face
            // each other.
            double offset = strand * Math.PI;
            for (double y = 0.0; y <= 2.0; y += 0.25) {
                double a = turn + offset + y * 2.5;
                at.setX(base.getX() + Math.cos(a) * effect.size());
                at.setY(base.getY() + y);
                at.setZ(base.getZ() + Math.sin(a) * effect.size());
                single(player, effect, at, 1);
            }
        }
    }

    // -- plumbing -----------------------------------------------------------

    private static void single(Player player, ParticleEffect effect, Location at, int count) {
        // Colour is applied only when the effect is colourable and has a colour; otherwise the
        // plain branch below runs and uses speed.
        if (effect.colourable() && effect.colour() != null) {
            // DUST takes DustOptions, with the effect's size reused as the dust scale; other
            // colourable particles receive the Color itself as data, so their particle type must
            // accept Color data.
            if (effect.particle() == Particle.DUST) {
                // Zero spread and zero extra place each coloured particle exactly on the point,
                // ignoring speed.
                at.getWorld().spawnParticle(Particle.DUST, at, count,
                    0, 0, 0, 0, new Particle.DustOptions(effect.colour(), (float) effect.size()));
            } else {
                at.getWorld().spawnParticle(effect.particle(), at, count,
                    0, 0, 0, 0, effect.colour());
            }
        } else {
            // Uncoloured particles also have no spread, but pass the effect's speed as the extra
            // value.
            at.getWorld().spawnParticle(effect.particle(), at, count,
                0, 0, 0, effect.speed());
        }
    }
}
