package com.norsavia.web.dashboard.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.DashboardTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * /proxy/{name} relays to the targets of web/cfg/proxystreams.conf, here a local HTTP server.
 */
@ExtendWith(OutputCaptureExtension.class)
class ProxyStreamTest extends DashboardTestBase {

    private static final CountDownLatch release = new CountDownLatch(1);
    private static HttpServer server;
    private static ExecutorService executor;

    @BeforeAll
    static void startTargetAndConfigure() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/get", ex -> {
            ex.getResponseHeaders().set("X-Target", "cam1");
            reply(ex, 200, "text/plain", "key=" + ex.getRequestHeaders().getFirst("X-Api-Key"));
        });
        server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/whep", ex -> reply(ex, 201, "application/sdp",
                "\r\nv=0\r\ns=answer to " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).length() + "\r\n"));
        server.createContext("/sdptext", ex -> reply(ex, 200, "text/plain", "v=0\r\ns=plain\r\n"));
        server.createContext("/stream", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("data: 1\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                // the second event only once the client has seen the first one
                out.write((release.await(10, TimeUnit.SECONDS) ? "data: 2\n\n" : "data: late\n\n").getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException ex2) {
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/secure", ex -> {
            String expected = "Basic " + Base64.getEncoder().encodeToString("pt_user:p@ss".getBytes(StandardCharsets.UTF_8));
            if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 200, "text/plain", "frame");
            } else {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cams\"");
                reply(ex, 401, "text/plain", "who?");
            }
        });
        server.createContext("/fail", ex -> reply(ex, 503, "text/plain", "down"));
        server.start();

        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.writeString(HOME.resolve("web/cfg/proxystreams.conf"), """
                {"endpoints": [
                  {"name": "pt_get", "url": "%1$s/get", "method": "GET", "headers": {"X-Api-Key": "k1"}},
                  {"name": "pt_post", "url": "%1$s/echo", "method": "POST"},
                  {"name": "pt_whep", "url": "%1$s/whep", "method": "POST"},
                  {"name": "pt_sdptext", "url": "%1$s/sdptext", "method": "get"},
                  {"name": "pt_stream", "url": "%1$s/stream", "method": "GET", "streaming": true},
                  {"name": "pt_secure", "url": "http://pt_user:p%%40ss@127.0.0.1:%2$d/secure", "method": "GET"},
                  {"name": "pt_fail", "url": "%1$s/fail", "method": "GET"},
                  {"name": "pt_secfail", "url": "http://pt_user:p%%40ss@127.0.0.1:%2$d/fail", "method": "GET"}
                ]}
                """.formatted(base, server.getAddress().getPort()));
    }

    @AfterAll
    static void stopTarget() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    void relaysGetAndPostWithHeadersAndBody() {
        ResponseEntity<String> get = rest.getForEntity("/proxy/pt_get", String.class);
        assertThat(get.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get.getBody()).isEqualTo("key=k1");
        assertThat(get.getHeaders().getFirst("X-Target")).isEqualTo("cam1");
        assertThat(get.getHeaders().getContentType().toString()).startsWith("text/plain");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> post = rest.postForEntity("/proxy/pt_post", new HttpEntity<>("{\"a\":1}", headers), String.class);
        assertThat(post.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(post.getBody()).isEqualTo("POST {\"a\":1}");
        assertThat(post.getHeaders().getContentType().isCompatibleWith(MediaType.APPLICATION_JSON)).isTrue();
    }

    @Test
    void sdpAnswersComeBackAsApplicationSdp() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.valueOf("application/sdp"));
        ResponseEntity<String> answer = rest.postForEntity("/proxy/pt_whep", new HttpEntity<>("v=0\r\ns=offer\r\n", headers), String.class);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(answer.getHeaders().getContentType().toString()).startsWith("application/sdp");
        assertThat(answer.getBody()).isEqualTo("v=0\r\ns=answer to 14");

        // known by its body alone
        ResponseEntity<String> text = rest.getForEntity("/proxy/pt_sdptext", String.class);
        assertThat(text.getHeaders().getContentType().toString()).startsWith("application/sdp");
        assertThat(text.getBody()).isEqualTo("v=0\r\ns=plain");
    }

    @Test
    void streamingEndpointPassesChunksThrough() throws Exception {
        HttpResponse<InputStream> resp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/proxy/pt_stream")).timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertThat(resp.statusCode()).isEqualTo(200);
        assertThat(resp.headers().firstValue("Content-Type")).hasValueSatisfying(t -> assertThat(t).startsWith("text/event-stream"));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resp.body(), StandardCharsets.UTF_8))) {
            assertThat(in.readLine()).isEqualTo("data: 1");
            release.countDown();
            assertThat(in.lines()).containsExactly("", "data: 2", "");
        }
    }

    @Test
    void credentialsInTheUrlAndFailures(CapturedOutput output) {
        ResponseEntity<String> secure = rest.getForEntity("/proxy/pt_secure", String.class);
        assertThat(secure.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(secure.getBody()).isEqualTo("frame");

        assertThat(rest.getForEntity("/proxy/pt_nosuch", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(rest.getForEntity("/proxy/pt_fail", String.class).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // the log names a target without the credentials written in its URL
        assertThat(rest.getForEntity("/proxy/pt_secfail", String.class).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(output).contains("Failed to connect to target http://***@127.0.0.1:").doesNotContain("p%40ss");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
