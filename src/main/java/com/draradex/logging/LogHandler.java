package com.draradex.logging;

/**
 * Process-wide log handler; set by the host, null when none.
 */
public class LogHandler {

    public static LogHandler instance;

    public LogHandler() {
    }
}
