/*
 * Runs as a daemon thread that wakes every socketWriteTimeout milliseconds and asks the connection
 * table to remove connections stuck in a write, until setShutdownPending stops the loop.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.transport.ConnectionTableImpl;

public class SocketTimerThread extends Thread {

    private static final String CLASS = SocketTimerThread.class.getName();
    /**
     * connection table checked for connections stuck in write
     */
    ConnectionTableImpl conTab;

    private long socketWriteTimeout = Long.MAX_VALUE;

    /**
     * Checked by run only after each sleep or interrupt, so shutdown takes effect at the next
     * wake-up.
     */
    private boolean isShutdownPending = false;

    public SocketTimerThread(ConnectionTableImpl conTab, long socketWriteTimeout) {
        this.conTab = conTab;
        this.socketWriteTimeout = socketWriteTimeout;
        // As a daemon, the thread does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!isShutdownPending) {
            try {
                sleep(socketWriteTimeout);

                conTab.removeConnectionsStuckInWrite();
            } catch (InterruptedException e) {
                // If we aren't being shutdown then continue remove connections...
                if (!isShutdownPending) {
                    // An interrupt without a pending shutdown just starts the next wait.
                    continue;
                } else {
                    Trc.warn("SocketWriteTimer interrupted with shutdown pending",
                            CLASS, "run:58");
                    break;
                }
            }
        }
    }
    public void setShutdownPending() {
        isShutdownPending = true;
    }
}
// End SocketTimerThread
