/*
 * Gives endpoint tests a Client that holds one plain WebSocket session to the running application.
 * connect blocks until the handshake finishes and then returns the Client used to send. Each
 * incoming text payload is stored twice: in received, which keeps the whole history for
 * assertions, and in a queue that until consumes. The close status is kept in a future that
 * closeStatus waits on.
 */
package com.norsavia.web.dashboard.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsavia.web.dashboard.DashboardTestBase;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Opens plain WebSocket sessions on the SockJS endpoints' raw WebSocket path
 * (/ws/{name}/websocket) of the started application.
 */
abstract class WebSocketTestSupport extends DashboardTestBase {

    /**
     * Shared by send for writing JSON and by until for parsing it.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    Client connect(String endpoint) throws Exception {
        Client client = new Client();
        // Waits up to 10 s for the handshake. A failed or slow connection throws here instead of
        // in a later send.
        new StandardWebSocketClient().execute(client, "ws://localhost:" + port + "/ws/" + endpoint + "/websocket")
                .get(10, TimeUnit.SECONDS);
        return client;
    }

    /** Collects the text messages and the close status of one session. */
    static class Client extends TextWebSocketHandler implements AutoCloseable {

        /**
         * Written on the WebSocket thread while the test thread reads it, hence a concurrent list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Drained by until. Messages it skips are gone from here but stay in received.
         */
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        private final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
        /**
         * Stays null until the connection is established, which close checks.
         */
        private WebSocketSession session;

        @Override
        public void afterConnectionEstablished(WebSocketSession session) {
            this.session = session;
        }

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) {
            received.add(message.getPayload());
            queue.add(message.getPayload());
        }

        @Override
        public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
            // Completes once, with the status of the server or client close.
            closed.complete(status);
        }

        /** Sends a string as it is, anything else as JSON. */
        void send(Object message) throws Exception {
            // For example, "Bearer x" goes out unchanged, while List.of("a") goes out as ["a"].
            session.sendMessage(new TextMessage(message instanceof String s ? s : JSON.writeValueAsString(message)));
        }

        /** Reads messages until one matches, for up to 10 s. */
        JsonNode until(Predicate<JsonNode> match) throws Exception {
            // One deadline for the whole loop, so many non-matching messages cannot stretch the
            // wait past about 10 s.
            long deadline = System.currentTimeMillis() + 10_000;
            while (true) {
                // Math.max keeps the timeout at least 1 ms once the deadline has passed. A null
                // result then fails the assertion.
                String message = queue.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                // The failure text lists every message received so far.
                assertThat(message).as("a matching message within 10 s; got " + received).isNotNull();
                JsonNode json = JSON.readTree(message);
                if (match.test(json)) {
                    return json;
                }
            }
        }

        CloseStatus closeStatus() throws Exception {
            // Throws TimeoutException if the session is not closed within 10 s.
            return closed.get(10, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws Exception {
            // Skips sessions that never connected or that the server already closed.
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
    }
}
