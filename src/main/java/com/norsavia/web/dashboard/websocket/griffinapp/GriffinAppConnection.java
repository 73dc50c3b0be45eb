/*
 * Maintains one live data subscription to a single Griffin application, covering every requested
 * update thread, and forwards each received batch to an AppDataListener. start opens the client
 * and a daemon keep-alive thread that checks every 3 seconds whether updates still arrive in time
 * and, if not, closes and reopens the client. clientLock serializes connecting, reconnecting and
 * closing. close marks the connection shut down, so it is neither restarted nor reconnected and
 * late updates are ignored.
 */
package com.norsavia.web.dashboard.websocket.griffinapp;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.runtime.ILiveDataSubscriber;
import com.norsavia.design.runtime.data.ILiveData;
import com.norsavia.rtengine.remote.LiveDataSubscriberClient;
import com.norsavia.rtengine.remote.LiveDataSubscriptionInfo;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GriffinAppConnection implements Closeable, ILiveDataSubscriber
{
    /**
     * Bounds in ms for the silence allowed once updates flow; the actual limit is twice the
     * largest gap seen, clamped to this range.
     */
    private static final long DEAD_THRESHOLD_MIN_MS = 5_000;
    private static final long DEAD_THRESHOLD_MAX_MS = 30_000;
    /**
     * Silence allowed after connecting before the first update arrives.
     */
    private static final long FIRST_UPDATE_TIMEOUT_MS = 30_000;
    private static final long KEEP_ALIVE_TICK_MS = 3_000;

    private final AppDataListener listener;
    private final String appName;
    private final AppVariablesSubscriptionRequest[] subscriptions;
    private final Object clientLock = new Object();
    private volatile LiveDataSubscriberClient client;
    private volatile Thread keepAliveThread;
    private volatile boolean shutdown;
    /**
     * Timing state read by isAlive on the keep-alive thread and written by dataUpdated on the
     * client's thread, hence volatile; each connect or close resets it.
     */
    private volatile long connectStartTime;
    private volatile long lastUpdateTime;
    private volatile long maxObservedGapMs;
    private final Logger logger = LoggerFactory.getLogger(GriffinAppConnection.class);

    public GriffinAppConnection(AppVariablesSubscriptionRequest[] subscriptions, AppDataListener listener)
    {
        // Requires a non-empty array; the manager groups entries by app, so the first entry
        // supplies the name.
        this.appName = subscriptions[0].getApplicationName();
        this.subscriptions = subscriptions;
        this.listener = listener;
        this.shutdown = false;
    }

    /**
     * True when both arrays subscribe each thread name to the same variable set, ignoring order
     * and case; e.g. Main ["Temp","Press"] equals MAIN ["press","temp"]. Arrays of different
     * length are always unequal.
     */
    public boolean isSameVariables(AppVariablesSubscriptionRequest[] newSubscriptions)
    {
        if (subscriptions == null || newSubscriptions == null)
            return subscriptions == newSubscriptions;

        if (subscriptions.length != newSubscriptions.length)
            return false;

        HashMap<String, HashSet<String>> currentByThread = toThreadVarMap(subscriptions);
        HashMap<String, HashSet<String>> newByThread = toThreadVarMap(newSubscriptions);

        if (!currentByThread.keySet().equals(newByThread.keySet()))
            return false;

        for (Map.Entry<String, HashSet<String>> e : currentByThread.entrySet())
        {
            HashSet<String> other = newByThread.get(e.getKey());
            if (other == null || !e.getValue().equals(other))
                return false;
        }
        
        return true;
    }

    private static HashMap<String, HashSet<String>> toThreadVarMap(AppVariablesSubscriptionRequest[] subs)
    {
        HashMap<String, HashSet<String>> out = new HashMap<>();
        
        for (AppVariablesSubscriptionRequest s : subs)
        {
            if (s == null || s.getUpdateThreadName() == null)
                continue;

            HashSet<String> vars = new HashSet<>();
            if (s.getVariables() != null)
            {
                for (String v : s.getVariables())
                {
                    if (v != null)
                        vars.add(v.toLowerCase());
                }
            }
            
            // Requests that share an update thread name merge their variables.
            out.computeIfAbsent(s.getUpdateThreadName().toLowerCase(), k -> new HashSet<>()).addAll(vars);
        }
        
        return out;
    }

    public void start()
    {
        Thread toStart = null;
        
        // Connecting inside the lock keeps it from racing close; the thread itself is started
        // outside the lock.
        synchronized (clientLock)
        {
            if (shutdown)
                return;

            // A second start is a no-op once the keep-alive thread exists.
            if (keepAliveThread != null)
                return;

            closeClientLocked();
            connectClientLocked();

            toStart = new Thread(this::keepAliveThreadMethod, "GriffinAppKeepAlive-" + appName);
            toStart.setDaemon(true);
            keepAliveThread = toStart;
        }
        
        toStart.start();
    }

    private void keepAliveThreadMethod()
    {
        while (!shutdown)
        {
            try
            {
                Thread.sleep(KEEP_ALIVE_TICK_MS);
            }
            catch (InterruptedException ie)
            {
                // Fall through and check shutdown state
            }

            if (shutdown)
                return;

            if (isAlive())
                continue;

            logger.warn("Connection to Griffin Application {} is dead, re-establishing the connection", appName);

            synchronized (clientLock)
            {
                // Re-checked under the lock so that a close racing this tick is not undone by a
                // reconnect.
                if (shutdown)
                    return;
                
                closeClientLocked();
                connectClientLocked();
            }
        }
    }

    private void connectClientLocked()
    {
        logger.info("Connecting to Griffin Application {}", appName);

        LiveDataSubscriptionInfo[] subs = Arrays.stream(subscriptions)
            .map(s -> new LiveDataSubscriptionInfo(s.getUpdateThreadName(), s.getVariables()))
            .toArray(LiveDataSubscriptionInfo[]::new);

        // Set before the attempt, so a failed start that gets no updates is judged dead after 30
        // seconds and the keep-alive thread retries it.
        connectStartTime = System.currentTimeMillis();
        lastUpdateTime = 0;
        maxObservedGapMs = 0;

        try
        {
            // Resolves the app's file from its name and subscribes to every thread at once, with
            // this object receiving the data.
            LiveDataSubscriberClient newClient = new LiveDataSubscriberClient(
                PlatformSettings.GetApplicationFileFromName(appName), subs, this);
            newClient.start();
            this.client = newClient;
        }
        catch (Exception ex)
        {
            logger.error("Failed to start LiveDataSubscriberClient for {}", appName, ex);
            this.client = null;
        }
    }

    private void closeClientLocked()
    {
        LiveDataSubscriberClient c = client;
        if (c != null)
        {
            logger.info("Closing connection to Griffin Application {}", appName);
            try
            {
                c.close();
            }
            catch (Exception ex)
            {
                logger.warn("Error closing client for {}", appName, ex);
            }
            
            client = null;
        }

        connectStartTime = 0;
        lastUpdateTime = 0;
        maxObservedGapMs = 0;
    }

    @Override
    public void close()
    {
        Thread t;
        
        synchronized (clientLock)
        {
            // Repeated close calls do nothing.
            if (shutdown)
                return;
            
            shutdown = true;
            closeClientLocked();
            t = keepAliveThread;
            keepAliveThread = null;
        }
        
        // The interrupt wakes the keep-alive thread from its sleep so it sees shutdown and exits.
        if (t != null)
            t.interrupt();
    }

    @Override
    public void dataUpdated(String threadName, ILiveData[] updates)
    {
        if (shutdown)
            return;

        long now = System.currentTimeMillis();
        // The first update after a connect records no gap, since there is no earlier update to
        // measure from.
        if (lastUpdateTime > 0)
        {
            long gap = now - lastUpdateTime;
            if (gap > maxObservedGapMs)
            {
                // Only growth is recorded, capped at 30 seconds; the value keeps growing until the
                // next connect or close resets it.
                maxObservedGapMs = Math.min(gap, DEAD_THRESHOLD_MAX_MS);
            }
        }
        
        lastUpdateTime = now;

        AppDataListener l = listener;
        if (l != null)
        {
            // A listener failure is only logged, so the client's delivery thread keeps running.
            try
            {
                l.appDataUpdated(appName, threadName, updates);
            }
            catch (Throwable t)
            {
                logger.warn("Listener threw while delivering updates for app {}", appName, t);
            }
        }
    }

    /**
     * Worked numbers: updates every 4 s give a largest gap of 4000 and a limit of 8000 ms; every 1
     * s gives 2000, raised to the 5000 minimum; a 20 s gap gives 40000, capped at 30000. Before
     * any update the connection counts as alive for 30 s after connecting, or indefinitely when no
     * connect time is recorded.
     */
    private boolean isAlive()
    {
        long now = System.currentTimeMillis();
        
        if (lastUpdateTime == 0)
        {
            return connectStartTime == 0 || (now - connectStartTime) < FIRST_UPDATE_TIMEOUT_MS;
        }
        
        long sinceLastUpdate = now - lastUpdateTime;
        long threshold = Math.max(DEAD_THRESHOLD_MIN_MS, Math.min(DEAD_THRESHOLD_MAX_MS, maxObservedGapMs * 2));
        
        return sinceLastUpdate <= threshold;
    }
}
