package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.LimitedMultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Table of ORB connections keyed by ConnectionKey, with at most a fixed multiplicity of
 * connections per key. Every change to the multimap except scheduled removals happens while
 * holding this object's lock.
 */
public class ConnectionTableImpl implements ConnectionTable
{
    private final static String CLASS = ConnectionTableImpl.class.getName();

    // High Water Mark guards against an infinite number of connections
    private final int lowWaterMark;
    private final int highWaterMark;
    private final LimitedMultiMap multimap;
    private ORB orb;

    public ConnectionTableImpl(ORB orb, Transport transport)
    {
        this.orb = orb;
        highWaterMark = orb.getHighWaterMark();
        lowWaterMark = orb.getLowWaterMark();
        int multiplicity = orb.getConnectionMultiplicity();
        // The multiplicity limits how many connections can be stored under one key; getConnection
        // treats reaching it as the point where it must reuse the best existing connection.
        multimap = new LimitedMultiMap(multiplicity);
    }

    public void shutdown()
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "shutdown:105");

        // The lock is released between passes so that busy connections can finish their calls and
        // leave the busy state; the loop ends only when the table is empty.
        while (true) {
            synchronized (this) {

                // clean up every connection that is not busy
                multimap.performScheduledRemovals();
                for (Iterator i = multimap.valueIterator(); i.hasNext(); ) {
                    ORBConnection connection = (ORBConnection) i.next();

                    // Only connections without calls in progress are removed.
                    if (!connection.isBusy()) {
                        try {
                            connection.cleanUp();
                        } catch (Exception e) {
                            if (Trc.enabled())
                                Trc.fail(Trc.stackTrace(e), CLASS, "shutdown:120");
                            // ignore
                        }
                        // The entry is removed even if cleanUp threw, so a failing connection
                        // cannot keep shutdown looping forever.
                        i.remove();
                    }
                }

                // if there are no connections left we are done
                if (multimap.isEmpty()) {
                    multimap.performScheduledRemovals();
                    break;
                }
            }

            // busy connections remain, so we yield and retry
            Thread.yield();
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "shutdown:140");
    }

    /**
     * Returns true only when cleanUp finished without an exception; the caller removes the
     * connection from the table only in that case.
     */
    private boolean cleanUpConnection(ORBConnection connection)
    {
        if (Trc.enabled())
            Trc.info("Cleaning up: ", connection, CLASS, "cleanUpConnection:150");

        try {
            connection.cleanUp();
            return true;
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "cleanUpConnection:155");
            // ignore errors
        }

        return false;
    }

    public boolean cleanUp()
    {
        // If the ORB is in state 1 or 2, start cleaning up.  Otherwise,
        // shutdown all of the connections.
        int orbState = orb.getState();
        // In any state other than 1 or 2, every idle connection is torn down, and this call blocks
        // until busy ones finish.
        if ((orbState != 1) && (orbState != 2)) {
            shutdown();
            return true;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "cleanUp:178", "lowWaterMark=" + lowWaterMark + ", highWaterMark=" + highWaterMark);

        boolean retcode = false;
        int size;
        int rmvCount;
        int cleanCount;
        synchronized (this) {
            size = multimap.size();
            retcode = multimap.performScheduledRemovals();
            // Counts only the entries dropped by scheduled removals, so cleanCount below counts
            // only those removed as stale. For example, size 10 with 2 scheduled and 3 stale gives
            // rmvCount 2 and cleanCount 3.
            rmvCount = size - multimap.size();

            // Above the low water mark, we do our own cleanup.
            if (multimap.size() > lowWaterMark) {
                removeStaleConnections();
                retcode = true;
            }
            cleanCount = size - multimap.size() - rmvCount;
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "cleanUp:195", "size was " + size + ", removed: " + rmvCount + ", cleaned: " + cleanCount);

        return retcode;
    }


    /////////////////////////
    // Number of stale connections to clean up in one pass.
    // MUST BE STRICTLY POSITIVE.
    /////////////////////////
    private static final int NCLEAN = 5;
    /**
     * Keeps the NCLEAN most stale idle connections in two parallel arrays, sorted by
     * MOST_STALE_FIRST, and then cleans them up. It must be called while holding the lock.
     */
    private void removeStaleConnections()
    {
        ORBConnection[] stale = new ORBConnection[NCLEAN];
        ConnectionKey[] keys = new ConnectionKey[NCLEAN];

        for (Iterator keyIter = multimap.keyIterator(); keyIter.hasNext(); )
        {
            ConnectionKey nextKey = (ConnectionKey)keyIter.next();
            for (Iterator valIter = multimap.get(nextKey).iterator(); valIter.hasNext(); )
            {
                ORBConnection connection = (ORBConnection)valIter.next();

                // Skip connections that have outstanding calls.
                if( connection.isBusy() ) continue;

                // Null slots must sort after real connections for this search to be valid, so the
                // comparator has to handle null.
                int pos = Arrays.binarySearch(stale, connection,
                                                      ORBConnection.MOST_STALE_FIRST);
                // A connection that compares equal to one already kept is skipped, so ties do not
                // take extra slots.
                if( pos >= 0 ) continue;
                // Convert the negative search result into the insertion point.
                pos = -pos - 1;
                // The connection is less stale than all NCLEAN kept entries, so it is not kept.
                if( pos >= stale.length ) continue;

                insert(connection, stale, pos);
                // The keys array is shifted in step with stale so that keys[j] always stays the
                // key of stale[j].
                insert(nextKey, keys, pos);
            }
        }


        for( int j = 0; j < NCLEAN; ++j ) {
            ORBConnection nextStale = stale[j];
            // The filled slots are contiguous from the front, so the first null means there are no
            // more candidates.
            if( nextStale == null ) break;
            // If connection cleanup is successful, remove it.
            ConnectionKey key = keys[j];
            if( cleanUpConnection(stale[j]) ) {
                multimap.remove(key, nextStale);
            }
        }
    }


    /**
     * Insert an element in a specific position in an array, shifting later
     * elements up and dropping the last one to maintain the array's capacity.
     */
    private static final void insert(Object elem, Object[] array, int pos)
    {
        // Shifts pos..length-2 up by one, so the last element is dropped. For example, with length
        // 5 and pos 1, elements 1 to 3 move to 2 to 4.
        System.arraycopy(array, pos, array, pos + 1, array.length - pos - 1);
        array[pos] = elem;
    }


    public void checkConnectionTable()
    {
        // This check reads the size without the lock; cleanUp takes the lock itself.
        if (multimap.size() > highWaterMark)
            cleanUp();
    }

    public synchronized String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(" size=").append(multimap.size());
        for (Iterator i = multimap.valueIterator(); i.hasNext(); ) {
            buffer.append("\n").append(i.next());
        }

        return buffer.toString();
    }

    public void addConnection(ConnectionKey key, ORBConnection connection)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "addConnection:297", key, connection);

        LimitedMultiMap.RemoveToken token;
        synchronized (this) {
            // perform removals to make sure that we do not exceed
            // the capacity of the multimap
            multimap.performScheduledRemovals();
            token = multimap.put(key, connection);
        }
        // Stores the token on the connection so that removeConnection(ORBConnection) can schedule
        // its removal later without a key lookup.
        connection.setRemoveToken(token);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "addConnection:307", "size=" + multimap.size());
    }

    public void removeConnection(ConnectionKey key)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "removeConnection(key):318", key);

        // Removal by key is ambiguous when a key can hold several connections, so it is allowed
        // only with multiplicity 1.
        if (multimap.multiplicity != 1)
            throw new UnsupportedOperationException
                ("The WAS pluggable transport does not support multiple connections");
        // Just remove the first connection
        synchronized (this) {
            Iterator i = multimap.get(key).iterator();
            if (i.hasNext())
                multimap.scheduleRemoval(key, i.next());
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "removeConnection(key):332", "size=" + multimap.size());
    }

    public void removeConnection(ORBConnection connection) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "removeConnection:345", connection);

        LimitedMultiMap.RemoveToken token = (LimitedMultiMap.RemoveToken)
            connection.getRemoveToken();
        Trc.info(connection, token, getClass().getName(), "removeConnection:348");
        // A connection that was never added has no token and is ignored.
        if (token != null)
            multimap.scheduleRemoval(token);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "removeConnection:357", "size=" + multimap.size());

    }

    public ORBConnection getConnection(ConnectionKey key)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getConnection:365", key);

        ORBConnection retval = null;
        ORBConnection best = null;
        int suggestcount = 0;

        long bestScore = Long.MIN_VALUE; // score the connection for this thread
        long score = bestScore;

        synchronized (this) {
            multimap.performScheduledRemovals();

            Collection values = multimap.get(key);
            suggestcount = values.size();

            for (Iterator i = values.iterator(); i.hasNext(); ) {
                ORBConnection check = (ORBConnection) i.next();
                // Long.MAX_VALUE marks a connection already serving this thread; it is returned at
                // once so the thread reuses it.
                if ((score = check.considerForCurrentThread()) == Long.MAX_VALUE) {
                    // This busy connection utilizes the current thread
                    retval = check;
                    break;
                }
                if (score > bestScore) {
                    best = check;
                    bestScore = score;
                }
            }
        }

        // Below the multiplicity, null is returned so the caller opens a new connection instead of
        // sharing one. At the limit, the highest-scoring connection is shared.
        if ((retval == null) && (suggestcount == multimap.multiplicity))
            retval = best;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8192L, this, "getConnection:408",
                                      "number of connections = " + suggestcount +
                                      ", highest suitability score = " + bestScore);
            ORBRas.orbTrcLogger.exit(4100L, this, "getConnection:413", retval);
        }


        return retval;
    }

    protected void setHook(LimitedMultiMap.Hook hook)
    {
        multimap.setHook(hook);
    }

    LimitedMultiMap getMultiMap()
    {
        return multimap;
    }

    // If the connection is stuck in write, then all calls associated with this
    // connection (or all the active requests on this connection) are purged.
    public void removeConnectionsStuckInWrite() {

        synchronized(this) {
            for (Iterator i = multimap.keyIterator(); i.hasNext(); ) {
                ConnectionKey key = (ConnectionKey) i.next();

                for (Iterator c = multimap.get(key).iterator(); c.hasNext(); ) {

                    Connection connection = (Connection) c.next();
                    // A stuck connection is purged only after two consecutive passes find it still
                    // in a write block.
                    if (connection.getinWriteBlock()) {
                        if (connection.getstuckInWriteBlock()) {
                            try{
                                Trc.info("cleaning up " + connection, CLASS , "removeConnectionsStuckInWrite:451");
                                // Complete the request, and allows the state machine to take appropriate clean up action.
                                connection.setwriteTimeoutOccured(true);
                                connection.purge_calls();

                            } catch(Exception e) {
                                Trc.ffdc(e,null , "removeConnectionsStuckInWrite:455");
                                // Ignore.
                            }
                        } else {
                            // Connection is in a write block, but not yet stuck in it;
                            // mark it, and declare it stuck on the next pass if it
                            // is still writing, so it gets time to make progress.
                            connection.setstuckInWriteBlock(true);
                        }
                    }
                }
            }
        }
    }

}
