// Stand-in for the game server's logger: warnings and above print to stderr; info and finer are
// printed only with -Dhost.verbose=true.
package com.hypixel.hytale.logger;

public class HytaleLogger {
    private static final HytaleLogger LOGGER = new HytaleLogger();
    private static final boolean VERBOSE = Boolean.getBoolean("host.verbose");

    public static HytaleLogger getLogger() { return LOGGER; }

    /**
     * This stub prints info and fine only when host.verbose is set, whereas the server logger
     * follows its configured log level.
     */
    public Api atInfo() { return new Api("INFO", VERBOSE); }
    public Api atFine() { return new Api("FINE", VERBOSE); }
    public Api atWarning() { return new Api("WARN", true); }
    public Api atSevere() { return new Api("SEVERE", true); }

    public static final class Api {
        private final String level;
        private final boolean shown;
        private Throwable cause;

        Api(String level, boolean shown) { this.level = level; this.shown = shown; }

        public Api withCause(Throwable t) { this.cause = t; return this; }

        public void log(String message) { if (shown) System.err.println("[" + level + "] " + message + (cause != null ? " " + cause : "")); }

        public void log(String format, Object... args) { log(String.format(format, args)); }
    }
}
