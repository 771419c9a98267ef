/*
 * Writes an error's tag and stack trace to standard error, under one of three level words.
 */
package com.draradex.logging;

/**
 * Prints errors with their tag and stack trace. Never throws.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void log(String tag, Throwable t) {
        print("log", tag, t);
    }

    public static void logError(String tag, Throwable t) {
        print("error", tag, t);
    }

    public static void logException(String tag, Throwable t) {
        print("exception", tag, t);
    }

    /**
     * Prints "level [tag]", then the stack trace only when t is not null; anything thrown while
     * printing is swallowed.
     */
    private static void print(String level, String tag, Throwable t) {
        try {
            System.err.println(level + " [" + tag + "]");
            if (t != null) {
                t.printStackTrace();
            }
        } catch (Throwable ignored) {
            // logging never throws
        }
    }
}
