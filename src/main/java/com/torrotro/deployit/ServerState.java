/*
 * Holds the server's current mode in one instance for the whole process; the field is volatile so
 * a mode set by one thread is seen at once by request threads.
 */
package com.torrotro.deployit;

/**
 * The mode the running server is in.
 */
public class ServerState {
    public enum Mode {
        RUNNING, MAINTENANCE
    }

    private static final ServerState instance = new ServerState();

    private volatile Mode currentMode = Mode.RUNNING;

    public static ServerState getInstance() {
        return instance;
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(Mode currentMode) {
        this.currentMode = currentMode;
    }
}
