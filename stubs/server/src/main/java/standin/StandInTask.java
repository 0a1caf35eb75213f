// Stand-in server for the Paper API: a plain host that loads ShadowEssentials; not Minecraft.
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** A task of StandInScheduler: due at a tick, repeating when period > 0. */
final class StandInTask implements ScheduledTask {

    final Plugin plugin;
    final Consumer<ScheduledTask> body;
    final Entity entity;
    final Runnable retired;
    final boolean async;
    final long period;
    long due;
    private volatile ExecutionState state = ExecutionState.IDLE;

    StandInTask(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, boolean async,
                long due, long period) {
        this.plugin = plugin;
        this.body = body;
        this.entity = entity;
        this.retired = retired;
        this.async = async;
        this.due = due;
        this.period = period;
    }

    @Override
    public boolean isRepeatingTask() {
        return period > 0;
    }

    @Override
    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE -> {
                state = ExecutionState.CANCELLED;
                return CancelledState.CANCELLED_BY_CALLER;
            }
            case RUNNING -> {
                if (!isRepeatingTask()) return CancelledState.RUNNING;
                state = ExecutionState.CANCELLED_RUNNING;
                return CancelledState.NEXT_RUNS_CANCELLED;
            }
            case CANCELLED_RUNNING -> {
                return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            }
            case FINISHED -> {
                return CancelledState.ALREADY_EXECUTED;
            }
            default -> {
                return CancelledState.CANCELLED_ALREADY;
            }
        }
    }

    @Override
    public ExecutionState getExecutionState() {
        return state;
    }

    synchronized boolean start() {
        if (state != ExecutionState.IDLE) return false;
        state = ExecutionState.RUNNING;
        return true;
    }

    /** After a run: true when the task runs again. */
    synchronized boolean finish() {
        if (state == ExecutionState.CANCELLED_RUNNING) state = ExecutionState.CANCELLED;
        else if (state == ExecutionState.RUNNING) state = isRepeatingTask() ? ExecutionState.IDLE : ExecutionState.FINISHED;
        return state == ExecutionState.IDLE;
    }

    synchronized void retire() {
        state = ExecutionState.CANCELLED;
    }
}
