/* Stand-in for the game server's API, not the server itself: a named logger printing to standard error. */
package com.hypixel.hytale.logger;

import java.util.IllegalFormatException;
import java.util.logging.Level;

/** {@code logger.at(Level.INFO).withCause(t).log("%s ...", args)} prints one line (plus the cause's stack trace). */
public final class HytaleLogger {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    /** A logger named after the class that calls this. */
    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(WALKER.getCallerClass().getSimpleName());
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    public Api at(Level level) {
        return new Api(this, level);
    }

    /** One log statement being built. */
    public static final class Api {
        private final HytaleLogger logger;
        private final Level level;
        private Throwable cause;

        private Api(HytaleLogger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /** Formats with String.format when arguments are given, then prints. */
        public void log(String format, Object... args) {
            String text = format;
            if (args != null && args.length > 0) {
                try {
                    text = String.format(format, args);
                } catch (IllegalFormatException e) {
                    text = format + " " + java.util.Arrays.toString(args);
                }
            }
            synchronized (System.err) {
                System.err.println("[" + level.getName() + "] [" + logger.name + "] " + text);
                if (cause != null) {
                    cause.printStackTrace(System.err);
                }
            }
        }
    }
}
