/*
 * Sends plugin work to Paper's schedulers. The global region scheduler handles server-wide work,
 * the async scheduler handles off-thread work timed in milliseconds, and the entity and region
 * schedulers handle work tied to an entity or a location. The entity and location methods fall
 * back to the global scheduler for a null entity or a location without a world. The *Now variants
 * run the task inline when the calling thread already owns that entity, location or the global
 * tick. Tasks from the global, async, region and timer methods are kept in a concurrent set so
 * cancelAll can stop them. The one-shot tasks from entity and entityLater are not added to that
 * set.
 */
package net.lorletix.essentials.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** All task scheduling, through Paper's region-aware schedulers so the same call sites
 *  work on Paper and Folia. */
public final class Scheduler {

    private final Plugin plugin;
    /**
     * The set is concurrent because tasks are added from whichever thread schedules them, and the
     * same set is iterated by cancelAll and the count methods.
     */
    private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final boolean folia;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            // This class exists only on Folia, so finding it is the detection signal. The flag is
            // only reported by isFolia, because every method uses the region-aware API on both
            // servers.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    public void global(Runnable runnable) {
        track(Bukkit.getGlobalRegionScheduler().run(plugin, task -> runnable.run()));
    }

    public void globalLater(Runnable runnable, long ticks) {
        // A non-positive delay runs on the next global tick through global, instead of passing
        // that delay to runDelayed.
        if (ticks <= 0) {
            global(runnable);
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> runnable.run(), ticks));
    }

    public ScheduledTask globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
        // Delay and period are raised to at least one tick. For example, globalTimer(r, 0, 0)
        // first runs after one tick and then runs every tick.
        ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> runnable.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
        track(task);
        return task;
    }

    public void async(Runnable runnable) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, task -> runnable.run()));
    }

    public void asyncLater(Runnable runnable, long millis) {
        track(Bukkit.getAsyncScheduler().runDelayed(plugin, task -> runnable.run(), millis, TimeUnit.MILLISECONDS));
    }

    public ScheduledTask asyncTimer(Runnable runnable, long delayMillis, long periodMillis) {
        // The same clamping applies here in milliseconds, so a period of 0 becomes 1 ms.
        ScheduledTask task = Bukkit.getAsyncScheduler()
                .runAtFixedRate(plugin, t -> runnable.run(),
                        Math.max(1, delayMillis), Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
        track(task);
        return task;
    }

    /** Run on the entity's region. If the entity has been removed the task is dropped. */
    public void entity(Entity entity, Runnable runnable) {
        if (entity == null) {
            global(runnable);
            return;
        }
        // Once the plugin is disabled, the call does nothing. The null retired callback means
        // nothing runs if the entity is gone before the task executes.
        if (!plugin.isEnabled()) return;
        entity.getScheduler().run(plugin, task -> runnable.run(), null);
    }

    /** Runs inline when the current region already owns the entity, otherwise schedules on it. */
    public void entityNow(Entity entity, Runnable runnable) {
        // The task runs synchronously, before this method returns, only when this thread owns the
        // entity. Otherwise it is queued on the entity's scheduler.
        if (entity != null && Bukkit.isOwnedByCurrentRegion(entity)) {
            runnable.run();
            return;
        }
        entity(entity, runnable);
    }

    /** Runs inline when the current region already owns the location, otherwise schedules on it. */
    public void regionNow(Location location, Runnable runnable) {
        // A world must be present before ownership is checked. A location without a world goes to
        // region, which sends it to the global scheduler.
        if (location != null && location.getWorld() != null && Bukkit.isOwnedByCurrentRegion(location)) {
            runnable.run();
            return;
        }
        region(location, runnable);
    }

    /** Run on the global tick thread: inline when already there, scheduled otherwise. */
    public void globalNow(Runnable runnable) {
        if (Bukkit.isGlobalTickThread()) {
            runnable.run();
            return;
        }
        global(runnable);
    }

    public void entityLater(Entity entity, Runnable runnable, long ticks) {
        if (entity == null) {
            globalLater(runnable, ticks);
            return;
        }
        if (ticks <= 0) {
            entity(entity, runnable);
            return;
        }
        // Delayed entity task with no retired callback. Like entity, it is not recorded in the
        // tracked set.
        entity.getScheduler().runDelayed(plugin, task -> runnable.run(), null, ticks);
    }

    /** Repeating task on the entity's region; {@code retired} runs if the entity is removed.
     *  Returns null for a null entity or a disabled plugin. */
    public ScheduledTask entityTimer(Entity entity, Runnable runnable, Runnable retired, long delayTicks, long periodTicks) {
        if (entity == null || !plugin.isEnabled()) return null;
        // The retired callback replaces further runs once the entity is removed. The task is
        // tracked, so cancelAll stops it.
        ScheduledTask task = entity.getScheduler().runAtFixedRate(plugin, t -> runnable.run(), retired,
                Math.max(1, delayTicks), Math.max(1, periodTicks));
        track(task);
        return task;
    }

    /** Run on a location's region; falls back to the global scheduler without a world. */
    public void region(Location location, Runnable runnable) {
        if (location == null || location.getWorld() == null) {
            global(runnable);
            return;
        }
        track(Bukkit.getRegionScheduler().run(plugin, location, task -> runnable.run()));
    }

    public void regionLater(Location location, Runnable runnable, long ticks) {
        if (location == null || location.getWorld() == null) {
            globalLater(runnable, ticks);
            return;
        }
        // A non-positive delay goes through region, the same way globalLater handles it.
        if (ticks <= 0) {
            region(location, runnable);
            return;
        }
        track(Bukkit.getRegionScheduler().runDelayed(plugin, location, task -> runnable.run(), ticks));
    }

    private void track(ScheduledTask task) {
        // A null task is ignored, as entityTimer can pass one on from the entity scheduler.
        if (task == null) return;
        tracked.add(task);
        // Pruning starts only after the set passes 512 entries, so finished tasks can stay until
        // then. Repeating tasks survive pruning until they are cancelled.
        if (tracked.size() > 512) {
            tracked.removeIf(Scheduler::isDone);
        }
    }

    private static boolean isDone(ScheduledTask task) {
        ScheduledTask.ExecutionState state = task.getExecutionState();
        return state == ScheduledTask.ExecutionState.FINISHED
                || state == ScheduledTask.ExecutionState.CANCELLED;
    }

    public void cancelAll() {
        // Each cancel is guarded so that one failing task does not stop the rest. The set is
        // cleared afterwards.
        for (ScheduledTask task : tracked) {
            try {
                task.cancel();
            } catch (Exception ignored) {
            }
        }
        tracked.clear();
    }

    public int trackedCount() {
        // The count includes finished tasks that have not been pruned yet.
        return tracked.size();
    }

    /** Repeating tasks still scheduled; one-shot tasks don't count. */
    public int repeatingCount() {
        int count = 0;
        for (ScheduledTask task : tracked) {
            if (task.isRepeatingTask() && !isDone(task)) count++;
        }
        return count;
    }
}
