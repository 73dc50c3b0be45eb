package com.norsavia.web.dashboard;

import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.UserRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Starts the service with its real configuration on a copy of the sample platform home
 * (stubs/home). Every test class that extends it shares the one application and database; the
 * per-IP login limit is raised so that the many sign-ins of the suite are not refused.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "griffin.auth.login.ratelimit.ip.max=100000")
public abstract class DashboardTestBase {

    public static final String PASSWORD = "Test-Passw0rd!";

    protected static final Path HOME = copySampleHome();

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Autowired
    protected TestRestTemplate rest;

    @LocalServerPort
    protected int port;

    @Autowired
    protected UserRepository userRepository;

    @Autowired
    protected PasswordEncoder encoder;

    @DynamicPropertySource
    static void platformHome(DynamicPropertyRegistry registry) {
        registry.add("griffin.home", HOME::toString);
    }

    private static Path copySampleHome() {
        try {
            // a capital in the path, as the permission checks must not depend on the home's case
            Path home = Files.createTempDirectory(Paths.get("target").toAbsolutePath().toFile().toPath(), "Home");
            Path sample = Paths.get("stubs", "home");
            try (Stream<Path> files = Files.walk(sample)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    // a database left by a start on the sample home is not part of it
                    if (sample.relativize(p).startsWith(Paths.get("web", "db"))) {
                        continue;
                    }
                    Path target = home.resolve(sample.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target);
                    }
                }
            }
            System.setProperty("griffin.home", home.toString());
            return home;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A user of the given role, stored once, who signs in with {@link #PASSWORD}. */
    protected UserInfo user(String username, Role role) {
        return userRepository.findByUsernameLowercase(username.toLowerCase()).orElseGet(() ->
                userRepository.save(new UserInfo(username, "Test", username, username + "@example.com",
                        encoder.encode(PASSWORD), role.getValue(), "Dark", "")));
    }

    @SuppressWarnings("unchecked")
    protected ResponseEntity<Map<String, Object>> login(String username, String password) {
        ResponseEntity<?> resp = rest.postForEntity("/api/auth/login",
                Map.of("username", username, "password", password), Map.class);
        return (ResponseEntity<Map<String, Object>>) resp;
    }

    /** An access token of a user made by {@link #user}, kept for the suite. */
    protected String token(String username, Role role) {
        user(username, role);
        return tokens.computeIfAbsent(username, u -> (String) login(u, PASSWORD).getBody().get("accessToken"));
    }

    protected HttpHeaders bearer(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        return headers;
    }

    protected HttpEntity<Object> as(String username, Role role, Object body) {
        return new HttpEntity<>(body, bearer(token(username, role)));
    }

    /** A STOMP session on /stomp (through its plain WebSocket path), as the dashboard follows /topic updates. */
    protected StompSession stomp() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        client.setMessageConverter(new MappingJackson2MessageConverter());
        return client.connectAsync("ws://localhost:" + port + "/stomp/websocket", new StompSessionHandlerAdapter() { })
                .get(10, TimeUnit.SECONDS);
    }

    /** The messages of a topic, each read as the given type. */
    @SuppressWarnings("unchecked")
    protected static <T> BlockingQueue<T> subscribe(StompSession session, String topic, Class<?> type) {
        BlockingQueue<T> queue = new LinkedBlockingQueue<>();
        session.subscribe(topic, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return type;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                queue.add((T) payload);
            }
        });
        return queue;
    }
}
