/*
 * Stand-in for the maker's FPS utilities (no registry serves the cattura.* libraries).
 */
package cattura.utils.time;

import java.util.concurrent.TimeUnit;

/**
 * Frame rate utilities.
 */
public final class FPS {

    /**
     * Value objects.
     */
    public static final class VO {

        /**
         * Lets through the timestamps that reach the next checkpoint, one frame interval apart.
         */
        public static final class TimestampCheckpoint {
            private double _targetFPS;
            /** The next checkpoint in nanoseconds. */
            private long _nextNs;

            /**
             * @param startNs The first checkpoint in nanoseconds.
             */
            public TimestampCheckpoint(long startNs) { this._nextNs = startNs; }

            /** @param targetFPS The frame rate that sets the interval between checkpoints. */
            public synchronized void targetFPS(double targetFPS) { this._targetFPS = targetFPS; }

            /** @return The target frame rate. */
            public synchronized double targetFPS() { return _targetFPS; }

            /**
             * @param ns A timestamp in nanoseconds.
             * @return True if the timestamp reached the next checkpoint, which then moves one frame interval on.
             */
            public synchronized boolean checkTimestamp(long ns) {
                if (ns < _nextNs)
                    return false;
                // Whole nanoseconds, as timestamps are: at 15 FPS, 66,666,666 ns a frame.
                _nextNs += (long) (TimeUnit.SECONDS.toNanos(1) / _targetFPS);
                return true;
            }
        }
    }
}
