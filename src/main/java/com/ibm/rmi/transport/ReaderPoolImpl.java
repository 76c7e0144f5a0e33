package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Utility;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;

/**
 * Implementation of class that manages a small group of Reader threads.
 */
public class ReaderPoolImpl extends com.ibm.rmi.transport.ReaderPoolBase
{
    public ReaderPoolImpl() {
    }

    public Object addConnection(ORBConnection connection)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "addConnection:188", connection);

        /**
         * The return object from this routine is really just
         * the ReaderThread for the new connection.
         */
        ReaderThread newReader = null;

        /**
         * As this reader thread is not guaranteed to be a child of
         * an existing thread, we may not be able to obtain the ThreadGroup
         * to place it in.
         */
        final ThreadGroup threadGroup = fOrb.threadGroup();

        // The name is only a prefix; ReaderThread prepends its own number and appends the
        // connection parameters when it starts.
        final String threadName = "P=" + ORB.orbLoadTime
                + ":O=" + fOrb.thisInstanceNumber + ":";
        final ORBConnection conn = connection;

        try {
            /**
             * Create a reader thread for that connection.
             */
            newReader = (ReaderThread)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run()
                {
                    ReaderThread tempReader = new ReaderThread(threadGroup, conn, threadName);
                    // Daemon reader threads do not keep the JVM alive when the ORB is not shut
                    // down explicitly.
                    tempReader.setDaemon(true);
                    return tempReader;
                }
            });
        } catch (SecurityException secEx) {
            /**
             * If we did not have sufficient permissions to place this
             * new thread in the ORB's ThreadGroup, create it without
             * an explicit thread group instead.
             */
            ORBRas.orbTrcLogger.exception(4104L, this, "addConnection:224", secEx);
            // This retry uses the creating thread's own group. A SecurityException thrown here
            // propagates to the caller.
            newReader = (ReaderThread)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run()
                {
                    ReaderThread tempReader = new ReaderThread(conn, threadName);
                    tempReader.setDaemon(true);
                    return tempReader;
                }
            });
        }

        // This is reached only if a privileged action returned null.
        if (newReader == null) {
            /**
             * No Reader thread was created; throw INTERNAL.
             */

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "addConnection:248", "problem starting ReaderThread");

            throw new INTERNAL(Utility.getMessage("ReaderPoolImpl.CouldNotInstantiateReader"),
                    1229125011,
                    CompletionStatus.COMPLETED_NO);
        }

        // Start the newly created thread.
        newReader.start();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "addConnection:261", newReader.getName());

        // The caller stores this thread and passes it back as generalInfo to removeConnection.
        return newReader;
    }

    /**
     * Stops the reader thread of a connection that is being removed.
     *
     * @param connection   The connection to be removed.
     * @param generalInfo  The ReaderThread returned by addConnection, or null.
     */
    public void removeConnection(ORBConnection connection, Object generalInfo)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "removeConnection:278", generalInfo);

        ReaderThread threadToZap = null;

        if (generalInfo != null) {
            threadToZap = (ReaderThread) generalInfo;
            // The flag is set before the interrupt, so a thread woken by the interrupt sees the
            // flag when the loop test runs again.
            threadToZap.shutdown = true;
            // The interrupt wakes a reader blocked in an interruptible wait; otherwise the thread
            // stops only after its current doReaderWorkOnce returns.
            threadToZap.interrupt();
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "removeConnection:294");

    }
}
