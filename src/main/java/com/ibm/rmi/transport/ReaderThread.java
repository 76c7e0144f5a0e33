package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * ReaderThread objects repeatedly let their connection do reader work
 * until they are told to shut down or an error ends the loop.
 *
 * @see ReaderPoolBase
 */

final class ReaderThread extends Thread
{
    private ORBConnection connection;
    /**
     * The counter is not synchronized, so threads created at the same time may get the same
     * number.
     */
    private static int instanceCounter = 0;
    private int thisInstanceNumber;
    /**
     * Flag to indicate to this Reader that it's supposed to shut down <em>in lieu</em>
     * whatever other tasks it may have.
     */
    protected volatile boolean shutdown = false;

    public ReaderThread(ThreadGroup threadGroup
                        , ORBConnection connection, String threadName)  {
        super(threadGroup, threadName);
        init(connection, threadName);
    }

    public ReaderThread(ORBConnection connection, String threadName) {
        super(threadName);
        init(connection, threadName);
    }

    private void init(ORBConnection connection, String threadName ) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "init:90", threadName);

        this.connection = connection;
        thisInstanceNumber = instanceCounter++ ;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "init:101", threadName);

    }

    /**
     * This routine contains all of the basic processing for the Reader thread.
     * The connection runs a while loop, performing Reader work until it can
     * or should no longer do so.
     */
    public void run()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "run:117");

        // Built inside run and not in the constructor, so the connection parameters are read in
        // the new thread once it has started.
        final String threadName = "RT=" + thisInstanceNumber
                + ":" + getName();

        /**
         * Add connection parameter string to this thread's name.
         */
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run()
            {
                setName(threadName + connection.getConnectionParameterString());
                return null;
            }
        });

        /**
         * Do actual work.  Basically, the engine is a while loop that runs
         * until we shutdown or a condition arises that causes us to terminate.
         */
        try {
            // Any exception or error thrown by doReaderWorkOnce also ends the loop; the thread
            // then exits without restarting.
            while (!shutdown) {
                /**
                 * All of the reading logic is inside the connection.
                 */
                connection.doReaderWorkOnce();
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this, "run:147", "shutdown flag set");
        } catch (Exception reactorException) {
            // Explicity handle unexpected errors...
            ORBRas.orbTrcLogger.exception(4104L, this, "run:154", reactorException);
        } catch (Error reactorError) {
            // Explicity handle unexpected errors...
            ORBRas.orbTrcLogger.trace(4104L, this, "run:161", reactorError.getMessage(), reactorError);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "run:168");

    }
}
