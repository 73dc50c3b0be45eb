/*
 * Pushes changed real-time database tag values to websocket sessions. Its Bearer message puts a
 * session into authenticatedSessions, and only after that do its JSON tag-name arrays create or
 * update its SessionState in sessionStates. A single daemon thread runs a round 250 ms after the
 * previous one ends. Each round gathers all followed names by group, reads each group once through
 * a pooled connection, and then lets each SessionState send its own changes through a buffered
 * sender with a time limit. Close callbacks, transport errors and failed sends remove a session
 * from both collections.
 */
package com.norsavia.web.dashboard.websocket.griffindb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.norsavia.common.Data;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.web.dashboard.auth.security.jwt.JwtUtils;
import com.norsavia.web.dashboard.websocket.AuthenticatedTextWebSocketHandler;
import com.norsavia.web.dashboard.websocket.TagValue;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;

/**
 * Streams real-time database tag values to websocket sessions. Each session sends a Bearer message
 * first, then JSON arrays of "GROUP.TAG" names; each array replaces the tags the session follows.
 * The followed tags are read at a steady pace and a session is sent, as a JSON TagValue array, only
 * those of its tags whose time, status or value changed since it was last sent them.
 */
public class GriffinDBWebSocketHandler extends AuthenticatedTextWebSocketHandler
{
    /**
     * Delay between the end of one poll round and the start of the next; it is also the delay
     * before the first round.
     */
    private static final long POLL_INTERVAL_MS = 250;

    // 512KB
    private static final int SEND_BUFFER_BYTES = 512 * 1024;

    // 10 seconds
    private static final int SEND_TIME_LIMIT_MS = 10_000;

    private final Logger logger = LoggerFactory.getLogger(GriffinDBWebSocketHandler.class);

    /**
     * Parses a subscription message as a JSON string array, e.g. ["G1.T1","G1.T2"].
     */
    private final ObjectReader requestReader;
    private final ObjectMapper responseMapper;
    /**
     * Sessions that passed authenticate. It is a concurrent key set because websocket threads and
     * the poller both change it.
     */
    private final Set<WebSocketSession> authenticatedSessions;
    /**
     * Sessions that have subscribed at least once. The poller iterates it while message threads
     * add and remove entries, which is why it is a concurrent map.
     */
    private final ConcurrentHashMap<WebSocketSession, SessionState> sessionStates;
    private final ScheduledExecutorService poller;

    public GriffinDBWebSocketHandler()
    {
        requestReader = new ObjectMapper().reader().forType(String[].class);
        responseMapper = new ObjectMapper();
        authenticatedSessions = ConcurrentHashMap.newKeySet();
        sessionStates = new ConcurrentHashMap<>();
        // A daemon thread, so a running poller does not keep the JVM alive.
        poller = Executors.newSingleThreadScheduledExecutor(r ->
        {
            Thread thread = new Thread(r, "GriffinDB-Poller");
            thread.setDaemon(true);
            return thread;
        });
        // Polling starts in the constructor and runs until shutdown, even with no sessions;
        // pollTagValues then returns at once.
        poller.scheduleWithFixedDelay(this::pollTagValues, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void shutdown()
    {
        // Interrupts a round in progress and cancels later ones; Spring calls it through
        // @PreDestroy when the bean is destroyed.
        poller.shutdownNow();
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception
    {
        try
        {
            // The finally block removes the session from authenticatedSessions even if this
            // superclass call throws.
            super.afterConnectionClosed(session, status);
            // Once the state is gone, later poll rounds neither read tags for this session nor
            // send to it.
            sessionStates.remove(session);
        }
        finally
        {
            authenticatedSessions.remove(session);
        }
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception
    {
        try
        {
            super.handleTransportError(session, exception);
            sessionStates.remove(session);

            logger.error("Closing websocket due to transport error", exception);
            try
            {
                // Any failure to close is swallowed, so the transport error is not followed by a
                // second exception.
                session.close(CloseStatus.PROTOCOL_ERROR);
            }
            catch (Exception ex) {}
        }
        finally
        {
            authenticatedSessions.remove(session);
        }
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception
    {
        super.handleTextMessage(session, message);

        try
        {
            String msg = message.getPayload();
            // A message whose trimmed text starts with the Bearer prefix is always treated as
            // sign-in, even on a session that is already authenticated. authenticate throws on a
            // bad token, and the catch turns that into a BAD_DATA close.
            if (msg.trim().startsWith(JwtUtils.AUTH_TOKEN_PREFIX))
            {
                authenticate(msg);
                // Added only after authenticate returns, so a rejected token never marks the
                // session.
                authenticatedSessions.add(session);
            }
            else if (authenticatedSessions.contains(session))
            {
                // A body that is not JSON, or not a string array, throws here and closes the
                // session with BAD_DATA.
                String[] tags = requestReader.readValue(msg);
                // Each array replaces the session's followed tags; it does not add to them.
                registerSession(session, tags);
            }
            else
            {
                logger.warn("Received subscription message before authentication; closing session {}", session.getId());
                try
                {
                    // POLICY_VIOLATION tells the client it subscribed before sending a token.
                    session.close(CloseStatus.POLICY_VIOLATION);
                }
                catch (Exception ex) {}
            }
        }
        catch (Exception ex)
        {
            logger.error("Error handling websocket message; closing session {}", session.getId(), ex);
            try
            {
                session.close(CloseStatus.BAD_DATA);
            }
            catch (Exception closeEx) {}
        }
    }

    private void registerSession(WebSocketSession session, String[] tags)
    {
        // compute runs atomically for each key, so two quick subscriptions from one session cannot
        // create two SessionStates or two decorators.
        sessionStates.compute(session, (k, existing) ->
        {
            SessionState state = existing;
            if (state == null)
            {
                // The decorator serialises and buffers sends from the poller. Going past the 10 s
                // send limit or the 512 KB buffer makes sendMessage throw, and pollTagValues then
                // closes the session.
                state = new SessionState(new ConcurrentWebSocketSessionDecorator(session, SEND_TIME_LIMIT_MS, SEND_BUFFER_BYTES));
            }
            state.follow(tags);
            return state;
        });
    }

    /**
     * Splits "group.tag" at the first dot into the upper-cased, trimmed group and tag, the way
     * DataLinkController.write names them. Returns null for a name without a dot.
     */
    private static String[] splitTagName(String name)
    {
        if (name == null)
            return null;

        // Example: " ab.cd.ef " splits at the first dot into " ab" and "cd.ef ", which gives AB
        // and CD.EF.
        String[] toks = name.split("\\.", 2);
        // A name without a dot gives a single token; both callers skip the null returned for it.
        if (toks.length != 2)
            return null;

        return new String[] { toks[0].toUpperCase().trim(), toks[1].toUpperCase().trim() };
    }

    private void pollTagValues()
    {
        try
        {
            // Skips taking a database connection while no session has subscribed.
            if (sessionStates.isEmpty())
                return;

            // The tags every session follows, read once per group for all sessions.
            HashMap<String, LinkedHashSet<String>> groupTags = new HashMap<>();
            // Example: sessions following ["a.x","A.y"] and ["A.X"] give one group A with tags X
            // and Y, and that group is read once.
            for (SessionState state: sessionStates.values())
            {
                for (String name: state.getTags())
                {
                    String[] groupTag = splitTagName(name);
                    if (groupTag != null)
                        groupTags.computeIfAbsent(groupTag[0], k -> new LinkedHashSet<>()).add(groupTag[1]);
                }
            }

            // Reached when no followed name contains a dot, or when every session follows an empty
            // array.
            if (groupTags.isEmpty())
                return;

            // Keyed by the upper-case "GROUP.TAG" form; sendChanges rebuilds that form from each
            // session's names with splitTagName to find the value.
            HashMap<String, Data> values = new HashMap<>();
            // One pooled connection per round, closed by try-with-resources after all groups are
            // read.
            try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection())
            {
                for (Map.Entry<String, LinkedHashSet<String>> entry: groupTags.entrySet())
                {
                    String group = entry.getKey();
                    String[] tagNames = entry.getValue().toArray(new String[0]);
                    Data[] vals;
                    try
                    {
                        // Reads all of the group's tags in one call; the results match tagNames by
                        // position.
                        vals = connection.read(group, tagNames);
                    }
                    catch (IOException ex)
                    {
                        // A failing group is skipped for this round only; other groups are still
                        // read and sent.
                        logger.debug("Unable to read tags of group {}", group, ex);
                        continue;
                    }

                    // Unknown tags come back as null elements and are left out.
                    for (int i = 0; i < tagNames.length && i < vals.length; i++)
                    {
                        if (vals[i] != null)
                            values.put(group + "." + tagNames[i], vals[i]);
                    }
                }
            }

            // Sessions to drop are gathered first and closed only after every open session has
            // been sent its changes.
            ArrayList<WebSocketSession> closedSessions = new ArrayList<>();
            for (Map.Entry<WebSocketSession, SessionState> entry: sessionStates.entrySet())
            {
                SessionState state = entry.getValue();
                try
                {
                    // A session that is already closed is marked for removal and not sent to.
                    if (!state.sender.isOpen())
                    {
                        closedSessions.add(entry.getKey());
                        continue;
                    }
                    state.sendChanges(values, responseMapper);
                }
                catch (Throwable t)
                {
                    // Any failure, including the decorator's send limits, closes only that
                    // session; the remaining sessions are still served this round.
                    logger.warn("Error sending tag values to session {}; closing it", entry.getKey().getId(), t);
                    closedSessions.add(entry.getKey());
                }
            }

            for (WebSocketSession session: closedSessions)
            {
                // Removed from both collections before closing, so later rounds skip it.
                sessionStates.remove(session);
                authenticatedSessions.remove(session);
                try
                {
                    // Any failure to close is ignored, because the session is already forgotten.
                    session.close();
                }
                catch (Exception ignore) {}
            }
        }
        catch (Throwable t)
        {
            // Caught so the scheduled polling goes on after a failed round.
            logger.error("Error polling tag values", t);
        }
    }

    /**
     * A session's subscription and the values last sent to it. Its methods synchronise on the
     * instance, because follow runs on message threads while getTags and sendChanges run on the
     * poller.
     */
    private static final class SessionState
    {
        final ConcurrentWebSocketSessionDecorator sender;
        /**
         * Starts empty, and follow turns a null array into an empty one, so getTags never returns
         * null.
         */
        private String[] tags = new String[0];
        // Keyed by the name as the session sent it.
        private HashMap<String, TagValue> lastSent = new HashMap<>();

        SessionState(ConcurrentWebSocketSessionDecorator sender)
        {
            this.sender = sender;
        }

        /**
         * Replaces the followed tags. Forgetting what was sent makes the next round send the
         * current value of every followed tag once.
         */
        synchronized void follow(String[] newTags)
        {
            // A JSON null message arrives here as null and clears the subscription.
            tags = newTags == null ? new String[0] : newTags;
            lastSent = new HashMap<>();
        }

        synchronized String[] getTags()
        {
            // Returns the array itself. follow replaces the array instead of editing it, so the
            // poller reading it outside the lock sees an array that does not change.
            return tags;
        }

        /**
         * Sends the followed tags whose value differs from the one last sent. This runs under the
         * same lock as follow, so tags dropped by a new subscription are never sent after it.
         */
        synchronized void sendChanges(Map<String, Data> values, ObjectMapper mapper) throws IOException
        {
            ArrayList<TagValue> changed = new ArrayList<>();
            for (String name: tags)
            {
                String[] groupTag = splitTagName(name);
                if (groupTag == null)
                    continue;

                // Looked up by the normalised form, so "a.x" and "A.X" in one session find the
                // same value but are tracked and sent under their own names.
                Data data = values.get(groupTag[0] + "." + groupTag[1]);
                if (data == null)
                    continue;

                TagValue last = lastSent.get(name);
                // A value counts as unchanged only when time, status and value all match;
                // deepEquals also compares array values element by element. Example: the same
                // value with a newer time is still sent.
                if (last != null && last.getTime() == data.getTime() && last.getStatus() == data.getStatus()
                        && Objects.deepEquals(last.getValue(), data.getValue()))
                    continue;

                TagValue tagValue = new TagValue();
                tagValue.setName(name);
                tagValue.setTime(data.getTime());
                tagValue.setStatus(data.getStatus());
                tagValue.setType(data.getType());
                tagValue.setValue(data.getValue());
                // Recorded before sending; if the send fails, pollTagValues closes and drops this
                // whole state.
                lastSent.put(name, tagValue);
                changed.add(tagValue);
            }

            // Nothing is sent in a round without changes; otherwise all changes go out in a single
            // JSON array message.
            if (!changed.isEmpty())
                sender.sendMessage(new TextMessage(mapper.writeValueAsString(changed)));
        }
    }
}
