/*
 * Stand-in for the maker's clock types (no registry serves the cattura.* libraries): only the
 * type that the host injects.
 */
package cattura.utils.time;

/**
 * A clock.
 */
public interface Clock {

    /**
     * A clock that can be paused.
     */
    interface Pausable extends Clock {
    }
}
