// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Every scheduler of the server, on one tick clock: global, region and entity tasks run on the tick
 * thread; async ones run on the async thread, each tick waiting for them. Async times round up to ticks.
 */
public final class StandInScheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

    private final StandInServer server;
    private final List<StandInTask> tasks = new ArrayList<>();

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private StandInTask add(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired,
                            boolean async, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // Any delay or period under one tick becomes one tick here, where Paper's global and
        // entity schedulers throw IllegalArgumentException for a value of zero or less.
        StandInTask task = new StandInTask(plugin, body, entity, retired, async,
                server.currentTick() + Math.max(1, delay), period);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    private static long ticks(long time, TimeUnit unit) {
        return (unit.toMillis(time) + 49) / 50;
    }

    /** Runs the tasks due at this tick, in the order they were scheduled. */
    void runDue(long tick) {
        List<StandInTask> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.getExecutionState() == ScheduledTask.ExecutionState.CANCELLED);
            for (StandInTask task : tasks) if (task.due <= tick) due.add(task);
        }
        for (StandInTask task : due) {
            if (task.entity != null && !task.entity.isValid()) {
                task.retire();
                if (task.retired != null) task.retired.run();
                continue;
            }
            if (!task.start()) continue;
            Runnable run = () -> {
                try {
                    task.body.accept(task);
                } catch (Throwable t) {
                    server.getLogger().log(Level.WARNING, "Task of " + task.plugin.getName() + " generated an exception", t);
                }
            };
            if (task.async) server.offThread(run);
            else run.run();
            if (task.finish()) {
                task.due = tick + task.period;
            } else {
                synchronized (tasks) {
                    tasks.remove(task);
                }
            }
        }
    }

    void cancelAll(Plugin plugin) {
        synchronized (tasks) {
            for (StandInTask task : tasks) if (task.plugin == plugin) task.cancel();
            tasks.removeIf(t -> t.plugin == plugin);
        }
    }

    /** The scheduler of one entity: its tasks retire when the entity is gone. */
    public EntityScheduler forEntity(Entity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return entity.isValid() ? add(plugin, task, entity, retired, false, delayTicks, 0) : null;
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                return entity.isValid() ? add(plugin, task, entity, retired, false, initialDelayTicks, Math.max(1, periodTicks)) : null;
            }
        };
    }

    // -- global --

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, task, null, null, false, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return add(plugin, task, null, null, false, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return add(plugin, task, null, null, false, initialDelayTicks, Math.max(1, periodTicks));
    }

    // -- region --

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        // The location is ignored and the task joins the global queue, where Folia runs it on the
        // thread that owns that location's region.
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, task, delayTicks);
    }

    // -- async --

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        // runNow waits here for the next tick, while Paper hands the task to its async executor at
        // once.
        return add(plugin, task, null, null, true, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return add(plugin, task, null, null, true, ticks(delay, unit), 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                        TimeUnit unit) {
        return add(plugin, task, null, null, true, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)));
    }
}
