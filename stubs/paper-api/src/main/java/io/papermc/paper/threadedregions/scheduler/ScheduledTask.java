// Stand-in for the Paper API: only what ShadowEssentials calls.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of the schedulers. */
public interface ScheduledTask {

    boolean isRepeatingTask();

    CancelledState cancel();

    ExecutionState getExecutionState();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }

    enum ExecutionState {
        IDLE,
        RUNNING,
        FINISHED,
        CANCELLED,
        CANCELLED_RUNNING
    }
}
