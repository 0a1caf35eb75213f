// Stand-in for the Paper API: only what ShadowEssentials calls.
package org.bukkit.event;

/** Thrown by an event executor when a handler fails. */
public class EventException extends Exception {

    public EventException(Throwable throwable) {
        super(throwable);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }

    public EventException(String message) {
        super(message);
    }
}
