/*
 * Bridges Griffin application live data to websocket clients. Sessions register subscription
 * arrays, and every change to them rebuilds one GriffinAppConnection per subscribed app; those
 * connections report back through appDataUpdated. Each update is stored under its app and thread
 * key, replacing any unsent one, so only the newest batch per key is sent. A single daemon
 * publisher thread drains the queued keys, filters each batch down to every session's requested
 * variables and sends it as JSON. It then drops sessions that failed and rebuilds the connections
 * again.
 */
package com.norsavia.web.dashboard.websocket.griffinapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsavia.design.runtime.data.ILiveData;
import com.norsavia.web.dashboard.websocket.TagValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;

public class GriffinAppClientsManager implements AppDataListener
{
    // 512KB
    private static final int SEND_BUFFER_BYTES = 512 * 1024;

    // 10 seconds
    private static final int SEND_TIME_LIMIT_MS = 10_000;
    /**
     * Per-session sender and current subscriptions; its key set is the set of registered sessions
     * that receive updates.
     */
    private final ConcurrentHashMap<WebSocketSession, SessionState> sessionStates = new ConcurrentHashMap<>();
    /**
     * Open connections keyed by upper-cased application name, matching the keys built in
     * updateAppConnections.
     */
    private final ConcurrentHashMap<String, GriffinAppConnection> appConnectionMap = new ConcurrentHashMap<>();
    /**
     * Newest unsent batch per lower-cased "app|thread" key; a newer batch overwrites an older one
     * before it is sent.
     */
    private final ConcurrentHashMap<String, AppVariableUpdates> pendingUpdates = new ConcurrentHashMap<>();
    /**
     * Keys waiting for the publisher; appDataUpdated offers a key only when no batch was pending
     * under it, so many batches for one key usually cost one queue entry.
     */
    private final BlockingQueue<String> pendingKeys = new LinkedBlockingQueue<>();
    private final Thread sessionUpdateThread;
    private static final Logger logger = LoggerFactory.getLogger(GriffinAppClientsManager.class);
    private final ObjectMapper jsonMapper = new ObjectMapper();

    public GriffinAppClientsManager()
    {
        // One publisher thread per manager; as a daemon it does not keep the JVM alive.
        sessionUpdateThread = new Thread(this::liveDataPublisherMethod, "GriffinApp-Publisher");
        sessionUpdateThread.setDaemon(true);
        sessionUpdateThread.start();
    }

    public void registerWebSocketSession(WebSocketSession session, AppVariablesSubscriptionRequest[] subReq)
    {
        if (session == null)
            return;

        // compute makes check-and-create atomic per session; a repeat registration keeps the
        // existing sender and replaces, rather than adds to, the subscriptions.
        sessionStates.compute(session, (k, existing) ->
        {
            if (existing != null)
            {
                existing.subscriptions = subReq;
                return existing;
            }

            // The decorator serializes sends from the publisher thread and bounds a slow client to
            // 10 seconds per send and 512 KB of buffered data.
            ConcurrentWebSocketSessionDecorator sender =
                new ConcurrentWebSocketSessionDecorator(session, SEND_TIME_LIMIT_MS, SEND_BUFFER_BYTES);
            return new SessionState(sender, subReq);
        });

        // Rebuilt on every registration because the set of apps and variables may have changed.
        updateAppConnections();
    }

    public void unregisterWebSocketSession(WebSocketSession session)
    {
        if (session == null)
            return;

        // Only removing a registered session can change the subscription set, so other calls skip
        // the rebuild.
        if (sessionStates.remove(session) != null)
        {
            updateAppConnections();
        }
    }

    @Override
    public void appDataUpdated(String appName, String updateThreadName, ILiveData[] variables)
    {
        if (appName == null || updateThreadName == null || variables == null)
            return;

        TagValue[] tagValues = Arrays.stream(variables).map(x -> new TagValue(x)).toArray(TagValue[]::new);
        AppVariableUpdates update = new AppVariableUpdates(appName, updateThreadName, tagValues);
        // Lower-casing makes "Plant"/"Main" and "PLANT"/"main" share one pending slot.
        String key = appName.toLowerCase() + "|" + updateThreadName.toLowerCase();

        // When a batch was already pending its key is still queued, and the publisher will pick up
        // this newer batch instead.
        AppVariableUpdates prev = pendingUpdates.put(key, update);
        if (prev == null)
        {
            pendingKeys.offer(key);
        }
    }

    /**
     * Synchronized because it runs on websocket handler threads and on the publisher thread, and
     * both read and change appConnectionMap.
     */
    private synchronized void updateAppConnections()
    {
        try
        {
        	// App key to thread key to one combined request; names are upper-cased so differently
        	// cased requests from different sessions merge.
        	HashMap<String, HashMap<String, AppVariablesSubscriptionRequest>> appReqMap = new HashMap<>();

            for (SessionState state: sessionStates.values())
            {
                AppVariablesSubscriptionRequest[] subReqs = state.subscriptions;
                if (subReqs == null)
                    continue;

                for (AppVariablesSubscriptionRequest req: subReqs)
                {
                    if (req == null || req.getApplicationName() == null || req.getUpdateThreadName() == null || req.getVariables() == null)
                        continue;
                    
                    String appKey = req.getApplicationName().toUpperCase();
                    String threadKey = req.getUpdateThreadName().toUpperCase();
                    
                    HashMap<String, AppVariablesSubscriptionRequest> threadReq = appReqMap.computeIfAbsent(appKey, k -> new HashMap<>());
                    AppVariablesSubscriptionRequest existing = threadReq.get(threadKey);
                    if (existing == null)
                    {
                    	// Copying first means later merges change only this combined request,
                    	// never a session's own.
                    	threadReq.put(threadKey, new AppVariablesSubscriptionRequest(req));
                    }
                    else
                    {
                    	existing.merge(req);
                    }
                }
            }

            // Apps to close are those no session requests any more and those whose combined
            // variables differ from what their connection subscribed to.
            ArrayList<String> toCloseApps = new ArrayList<>();
            
            for (String app: appConnectionMap.keySet())
            {
                HashMap<String, AppVariablesSubscriptionRequest> appReqs = appReqMap.get(app);
                if (appReqs == null)
                {
                    toCloseApps.add(app);
                    continue;
                }

                GriffinAppConnection conn = appConnectionMap.get(app);
                AppVariablesSubscriptionRequest[] newAppReqs = appReqs.values().toArray(new AppVariablesSubscriptionRequest[0]);
                if (conn != null && !conn.isSameVariables(newAppReqs))
                {
                    toCloseApps.add(app);
                }
            }

            // A changed app is removed here, so the loop below reopens it with the new variables
            // in the same pass.
            for (String app: toCloseApps)
            {
                GriffinAppConnection conn = appConnectionMap.remove(app);
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception cex)
                    {
                        logger.warn("Error closing connection for app {}", app, cex);
                    }
                }
            }

            for (Map.Entry<String, HashMap<String, AppVariablesSubscriptionRequest>> entry: appReqMap.entrySet())
            {
                String app = entry.getKey();
                if (appConnectionMap.containsKey(app))
                    continue;

                AppVariablesSubscriptionRequest[] reqs = entry.getValue().values().toArray(new AppVariablesSubscriptionRequest[0]);
                if (reqs.length == 0)
                    continue;

                try
                {
                    // On failure the app stays absent from appConnectionMap and is tried again on
                    // the next rebuild.
                    GriffinAppConnection conn = new GriffinAppConnection(reqs, this);
                    conn.start();
                    appConnectionMap.put(app, conn);
                }
                catch (Exception ex)
                {
                    logger.error("Failed to open connection to Griffin Application {}", app, ex);
                }
            }
        }
        catch (Exception ex)
        {
        	logger.error("Error updating griffin app connections", ex);
        }
    }

    /**
     * Picks out the values in a batch that one session asked for, matching app, thread and
     * variable names case-insensitively; e.g. a request for Plant/Main ["Temp"] against a
     * PLANT/main batch holding Temp and Press returns only Temp. An empty result means nothing is
     * sent.
     */
    private TagValue[] getTagValues(AppVariablesSubscriptionRequest[] reqs, AppVariableUpdates updates)
    {
        if (reqs == null || updates == null || updates.getVariableValues() == null)
            return new TagValue[0];

        HashSet<String> wantedVars = null;
        String updAppLower = updates.getAppName().toLowerCase();
        String updThreadLower = updates.getUpdateThreadName().toLowerCase();

        for (AppVariablesSubscriptionRequest req: reqs)
        {
            if (req == null || req.getApplicationName() == null || req.getUpdateThreadName() == null || req.getVariables() == null)
                continue;

            if (!req.getApplicationName().toLowerCase().equals(updAppLower) ||
                !req.getUpdateThreadName().toLowerCase().equals(updThreadLower))
                continue;

            if (wantedVars == null)
                wantedVars = new HashSet<>();

            for (String v: req.getVariables())
            {
                if (v != null)
                    wantedVars.add(v.toLowerCase());
            }
        }

        if (wantedVars == null || wantedVars.isEmpty())
            return new TagValue[0];

        ArrayList<TagValue> retList = new ArrayList<>();
        for (TagValue liveData: updates.getVariableValues())
        {
            if (liveData != null && liveData.getName() != null && wantedVars.contains(liveData.getName().toLowerCase()))
            {
                retList.add(liveData);
            }
        }

        return retList.toArray(new TagValue[0]);
    }

    private void liveDataPublisherMethod()
    {
        while (true)
        {
            String key;
            
            try
            {
                // Blocks until a key is queued; an interrupt ends the thread.
                key = pendingKeys.take();
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                return;
            }
            
            try
            {
                // Removing the batch before the sends means one arriving during them finds no
                // pending entry and queues its key afresh instead of being lost.
                AppVariableUpdates update = pendingUpdates.remove(key);
                if (update == null)
                    continue;

                ArrayList<WebSocketSession> closedSessions = new ArrayList<>();
                for (Map.Entry<WebSocketSession, SessionState> entry: sessionStates.entrySet())
                {
                    WebSocketSession session = entry.getKey();
                    SessionState state = entry.getValue();
                    if (state == null)
                    	continue;
                    
                    AppVariablesSubscriptionRequest[] sessionReqs = state.subscriptions;
                    if (sessionReqs == null || sessionReqs.length == 0)
                        continue;

                    try
                    {
                        TagValue[] tags = getTagValues(sessionReqs, update);
                        if (tags.length == 0)
                            continue;

                        // A closed session is dropped only when it had something to receive.
                        if (!state.sender.isOpen())
                        {
                            closedSessions.add(session);
                            continue;
                        }

                        // Serializes a new batch holding just this session's values; Jackson reads
                        // it through the Lombok getters.
                        String json = jsonMapper.writeValueAsString(new AppVariableUpdates(update.getAppName(), update.getUpdateThreadName(), tags));
                        state.sender.sendMessage(new TextMessage(json));
                    }
                    catch (IOException ioe)
                    {
                        // An I/O failure counts as a dead client and is handled like a closed
                        // session, without logging.
                        closedSessions.add(session);
                    }
                    catch (Throwable t)
                    {
                        logger.warn("Error sending update to session {}; closing it", sessionId(session), t);
                        closedSessions.add(session);
                    }
                }

                // Removed sessions may have been an app's only subscribers, so connections are
                // rebuilt after the cleanup.
                if (!closedSessions.isEmpty())
                {
                    for (WebSocketSession s: closedSessions)
                    {
                        sessionStates.remove(s);
                        try
                        {
                            s.close();
                        }
                        catch (Exception ignore) {}
                    }

                    updateAppConnections();
                }
            }
            catch (Throwable t)
            {
                // Catching everything keeps the single publisher thread alive; if it died, updates
                // would stop for every session.
                logger.error("Unexpected error in publisher loop", t);
            }
        }
    }

    /**
     * Used only for logging, so any failure falls back to "?".
     */
    private static String sessionId(WebSocketSession session)
    {
        try
        {
            return session == null ? "?" : session.getId();
        }
        catch (Throwable t)
        {
            return "?";
        }
    }

    private static final class SessionState
    {
        final ConcurrentWebSocketSessionDecorator sender;
        /**
         * Volatile so the publisher thread sees a subscription array replaced by
         * registerWebSocketSession.
         */
        volatile AppVariablesSubscriptionRequest[] subscriptions;

        SessionState(ConcurrentWebSocketSessionDecorator sender, AppVariablesSubscriptionRequest[] subs)
        {
            this.sender = sender;
            this.subscriptions = subs;
        }
    }
}
