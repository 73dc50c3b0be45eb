package com.norsavia.web.dashboard.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsavia.common.PlatformSettings;
import com.norsavia.web.dashboard.proxy.ProxyStreamConfig.StreamEndpoint;

import jakarta.annotation.PreDestroy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProxyStreamService {
    
    private static final Logger logger = LoggerFactory.getLogger(ProxyStreamService.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final CloseableHttpClient httpClient;
    private final PoolingHttpClientConnectionManager connectionManager;
    private ProxyStreamConfig config;
    private long configLoadTime = 0;
    private final Map<String, StreamEndpoint> endpointCache = new ConcurrentHashMap<>();
    /**
     * This limits how long a read waits for response data, in milliseconds: 60000 ms is 60 s.
     */
    private static final int SOCKET_TIMEOUT = 60000; // 60 seconds
    
    public ProxyStreamService() {
        // Create connection manager with connection pooling
        this.connectionManager = new PoolingHttpClientConnectionManager();
        // A streaming connection is held until its caller closes it. So at most 50 streams can be
        // open to one host at once. The next request then waits up to the 5-second
        // connection-request timeout for a free connection and fails.
        connectionManager.setMaxTotal(200); // Maximum total connections
        connectionManager.setDefaultMaxPerRoute(50); // Maximum connections per route
        
        // Set connection timeout
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
            .setConnectTimeout(Timeout.ofSeconds(10))
            .build();
        connectionManager.setDefaultConnectionConfig(connectionConfig);
        
        // Configure request defaults
        RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setResponseTimeout(Timeout.ofMilliseconds(SOCKET_TIMEOUT))
            .setConnectionRequestTimeout(Timeout.ofSeconds(5))
            .build();
        
        this.httpClient = HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(defaultRequestConfig)
            .evictIdleConnections(Timeout.ofSeconds(30))
            .evictExpiredConnections()
            .build();
    }
    
    /**
     * This client owns connectionManager, which is not marked as shared, so closing it also closes
     * the pool used by every per-request client built in establishConnection. Callers must leave
     * it open until shutdown.
     */
    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }
    
    /**
     * Load configuration from proxystreams.conf file
     * Reloads if file has been modified
     */
    private synchronized ProxyStreamConfig loadConfig() {
        // The path is resolved relative to the platform web directory.
        File confFile = new File(PlatformSettings.GetWebDirectory(), "cfg/proxystreams.conf");
        
        // Check if we need to reload (file modified or config not loaded)
        if (config == null || configLoadTime < confFile.lastModified()) {
            try {
                if (confFile.exists()) {
                    config = objectMapper.readValue(confFile, ProxyStreamConfig.class);
                    configLoadTime = confFile.lastModified();
                    clearEndpointCache();
                    logger.info("Loaded proxy stream configuration from {}", confFile.getAbsolutePath());
                } else {
                    logger.warn("Proxy stream configuration file not found: {}", confFile.getAbsolutePath());
                    config = new ProxyStreamConfig();
                    config.setEndpoints(new ArrayList<>());
                    clearEndpointCache();
                }
            } catch (IOException e) {
                // configLoadTime is not advanced here, so a file that fails to parse is read and
                // logged again on every call until it parses.
                logger.error("Error loading proxy stream configuration", e);
                config = new ProxyStreamConfig();
                config.setEndpoints(new ArrayList<>());
                clearEndpointCache();
            }
        }
        
        return config;
    }
    
    /**
     * Get stream endpoint configuration by name
     */
    private StreamEndpoint getEndpoint(String endpointName) {
        // A cache hit returns without calling loadConfig, so an edited file is only noticed once
        // some name misses the cache. Names that are not found are never cached, so each lookup of
        // an unknown name re-checks the file.
        StreamEndpoint cached = endpointCache.get(endpointName);
        if (cached != null) {
            return cached;
        }
        
        ProxyStreamConfig cfg = loadConfig();
        if (cfg.getEndpoints() != null) {
            for (StreamEndpoint endpoint : cfg.getEndpoints()) {
                // Every configured endpoint must have a name, or this comparison throws.
                if (endpoint.getName().equals(endpointName)) {
                    endpointCache.put(endpointName, endpoint);
                    return endpoint;
                }
            }
        }
        
        return null;
    }
    
    private void clearEndpointCache() {
        endpointCache.clear();
    }
    
    /**
     * Get stream endpoint URL by name
     * @param endpointName Name of the endpoint
     * @return URL if configured, null otherwise
     */
    public String getEndpointUrl(String endpointName) {
        StreamEndpoint endpoint = getEndpoint(endpointName);
        return endpoint != null ? endpoint.getUrl() : null;
    }
    
    /**
     * Get HTTP method for endpoint (GET or POST)
     * @param endpointName Name of the endpoint
     * @return HTTP method string, or null if not found
     */
    public String getEndpointMethod(String endpointName) {
        StreamEndpoint endpoint = getEndpoint(endpointName);
        // For example, " post " becomes "POST". A null or blank method gives null, and
        // establishConnection then refuses to connect.
        if (endpoint != null && endpoint.getMethod() != null && !endpoint.getMethod().trim().isEmpty()) {
            return endpoint.getMethod().trim().toUpperCase();
        }
        return null; // Method must be explicitly specified in configuration
    }
    
    /**
     * Get configured headers for endpoint
     * @param endpointName Name of the endpoint
     * @return Map of header names to values, or null if no headers configured
     */
    public Map<String, String> getEndpointHeaders(String endpointName) {
        StreamEndpoint endpoint = getEndpoint(endpointName);
        return endpoint != null ? endpoint.getHeaders() : null;
    }
    
    /**
     * Check if endpoint is marked as streaming (continuous stream that shouldn't be treated as finite file)
     * @param endpointName Name of the endpoint
     * @return true if endpoint is marked as streaming
     */
    public boolean isEndpointStreaming(String endpointName) {
        StreamEndpoint endpoint = getEndpoint(endpointName);
        return endpoint != null && endpoint.isStreaming();
    }
    
    /**
     * Apply configured headers to HTTP request
     */
    private void applyConfiguredHeaders(org.apache.hc.core5.http.ClassicHttpRequest httpRequest, String endpointName) {
        Map<String, String> configuredHeaders = getEndpointHeaders(endpointName);
        if (configuredHeaders != null && !configuredHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : configuredHeaders.entrySet()) {
                // setHeader replaces any header of the same name already on the request. A
                // configured Content-Type therefore wins over the one set from requestContentType.
                httpRequest.setHeader(entry.getKey(), entry.getValue());
                // Header values may carry credentials, so only the name is logged
                logger.debug("Injecting configured header for endpoint {}: {}", 
                    endpointName, entry.getKey());
            }
        }
    }
    
    /**
     * Check if endpoint is configured
     */
    public boolean isEndpointConfigured(String endpointName) {
        return getEndpointUrl(endpointName) != null;
    }
    
    /**
     * Container for stream connection response data
     */
    public static class StreamConnection {
        public final Map<String, String> headers;
        public final InputStream inputStream;
        public final CloseableHttpResponse httpResponse; // Store the response for cleanup
        public final CloseableHttpClient httpClient; // Store the client for cleanup
        
        public StreamConnection(Map<String, String> headers, InputStream inputStream, CloseableHttpResponse httpResponse, CloseableHttpClient httpClient) {
            this.headers = headers;
            this.inputStream = inputStream;
            this.httpResponse = httpResponse;
            this.httpClient = httpClient;
        }
    }
    
    /**
     * Establish connection to target stream
     * @param endpointName Name of the endpoint
     * @param requestBody Request body for POST requests (ignored for GET requests)
     * @param requestContentType Content-Type for POST request (null for default)
     * @return StreamConnection with headers and input stream, or null on error
     */
    public StreamConnection establishConnection(String endpointName, byte[] requestBody, String requestContentType) {
        String targetUrl = getEndpointUrl(endpointName);
        if (targetUrl == null) {
            throw new IllegalArgumentException("Endpoint not configured: " + endpointName);
        }
        
        // Declare resources outside try block for cleanup
        CloseableHttpClient requestHttpClient = httpClient;
        CloseableHttpResponse httpResponse = null;
        InputStream inputStream = null;
        
        try {
            // Parse URL and extract credentials (Apache HttpClient uses BasicCredentialsProvider)
            URI uri = new URI(targetUrl);
            String userInfo = uri.getUserInfo();
            String username = null;
            String password = null;
            
            if (userInfo != null && !userInfo.isEmpty()) {
                // The split is at the first colon, so "user:p:w" gives user "user" and password
                // "p:w". A leading colon (index 0) takes the else branch, so ":secret" becomes the
                // username with an empty password. URLDecoder also turns '+' into a space.
                int colonIndex = userInfo.indexOf(':');
                if (colonIndex > 0) {
                    username = userInfo.substring(0, colonIndex);
                    password = userInfo.substring(colonIndex + 1);
                    username = URLDecoder.decode(username, StandardCharsets.UTF_8.name());
                    password = URLDecoder.decode(password, StandardCharsets.UTF_8.name());
                } else {
                    username = URLDecoder.decode(userInfo, StandardCharsets.UTF_8.name());
                    password = "";
                }
            }
            
            // Create URI without userinfo for HTTP client
            URI cleanUri;
            if (userInfo != null && !userInfo.isEmpty()) {
                cleanUri = new URI(targetUrl.replaceFirst(Pattern.quote(uri.getRawUserInfo() + "@"), ""));
            } else {
                cleanUri = uri;
            }
            
            // Create HttpHost for credentials and request execution
            org.apache.hc.core5.http.HttpHost targetHost = new HttpHost(cleanUri.getScheme(), cleanUri.getHost(),
                cleanUri.getPort() == -1 ? (cleanUri.getScheme().equals("https") ? 443 : 80) : cleanUri.getPort());
            
            // If credentials are present, set them in credentials provider and rebuild client
            if (username != null) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(
                    new AuthScope(targetHost),
                    new UsernamePasswordCredentials(username, password != null ? password.toCharArray() : new char[0])
                );
                
                RequestConfig requestConfig = RequestConfig.custom()
                    .setResponseTimeout(Timeout.ofMilliseconds(SOCKET_TIMEOUT))
                    .build();
                
                // Marking the manager as shared makes closing this per-request client leave the
                // pool open. This client carries only the response timeout, not the eviction or
                // connection-request settings of the default client.
                requestHttpClient = HttpClients.custom()
                    .setConnectionManager(connectionManager)
                    .setConnectionManagerShared(true)
                    .setDefaultCredentialsProvider(credentialsProvider)
                    .setDefaultRequestConfig(requestConfig)
                    .build();
            }
            
            // Get HTTP method from configuration
            String httpMethod = getEndpointMethod(endpointName);
            
            // Create HTTP request based on method from configuration
            org.apache.hc.core5.http.ClassicHttpRequest httpRequest;
            if ("POST".equalsIgnoreCase(httpMethod)) {
                // Use POST method with request body
                HttpPost postRequest = new HttpPost(cleanUri);
                // A POST with a null or empty body is sent with no entity at all.
                if (requestBody != null && requestBody.length > 0) {
                    org.apache.hc.core5.http.io.entity.ByteArrayEntity entity;
                    if (requestContentType != null && !requestContentType.trim().isEmpty()) {
                        try {
                            ContentType contentType = ContentType.parse(requestContentType);
                            entity = new org.apache.hc.core5.http.io.entity.ByteArrayEntity(requestBody, contentType);
                            logger.debug("Setting POST request Content-Type: {} for endpoint: {}", requestContentType, endpointName);
                        } catch (Exception e) {
                            // If parsing fails, use ByteArrayEntity and set Content-Type header
                            entity = new org.apache.hc.core5.http.io.entity.ByteArrayEntity(requestBody, ContentType.APPLICATION_OCTET_STREAM);
                            postRequest.setHeader(new BasicHeader("Content-Type", requestContentType));
                            logger.debug("Setting POST request Content-Type header: {} for endpoint: {}", requestContentType, endpointName);
                        }
                    } else {
                        entity = new org.apache.hc.core5.http.io.entity.ByteArrayEntity(requestBody, ContentType.APPLICATION_OCTET_STREAM);
                    }
                    postRequest.setEntity(entity);
                } else {
                    // POST request with empty body - log warning
                    logger.warn("POST request has no body for endpoint: {}", endpointName);
                }
                httpRequest = postRequest;
            } else if ("GET".equalsIgnoreCase(httpMethod)) {
                // Use GET method (ignore request body)
                httpRequest = new HttpGet(cleanUri);
            } else {
                // Missing or invalid method in configuration
                throw new IllegalArgumentException("HTTP method must be specified in configuration for endpoint: " + endpointName);
            }
            
            // Apply configured headers BEFORE executing request
            applyConfiguredHeaders(httpRequest, endpointName);
            
            // Create context
            HttpClientContext context = HttpClientContext.create();
            
            // Disable response timeout for streaming endpoints
            if (isEndpointStreaming(endpointName)) {
                // A live stream can go quiet for longer than SOCKET_TIMEOUT. This per-request
                // config lifts the response timeout so such a gap does not end the stream.
                context.setRequestConfig(RequestConfig.custom()
                    .setResponseTimeout(Timeout.DISABLED)
                    .build());
            }
            
            // Execute request and get response (a 401 may need one retry)
            httpResponse = (CloseableHttpResponse) requestHttpClient.executeOpen(targetHost, httpRequest, context);
            int statusCode = httpResponse.getCode();
            
            // Handle 401 with credentials by retrying once
            if (statusCode == 401 && username != null) {
                String logUrl = sanitizeUrlForLogging(targetUrl);
                logger.info("Received 401 Unauthorized for endpoint {}, retrying with authentication...", logUrl);
                
                // Consume and close first response entity before retry
                try {
                    if (httpResponse.getEntity() != null) {
                        EntityUtils.consume(httpResponse.getEntity());
                    }
                } catch (Exception e) {
                    logger.debug("Error consuming 401 response entity: {}", e.getMessage());
                }
                try {
                    httpResponse.close();
                } catch (IOException e) {
                    // ignore
                }
                httpResponse = null;
                
                // Rebuild request (same as above) and retry once
                org.apache.hc.core5.http.ClassicHttpRequest retryRequest;
                if ("POST".equalsIgnoreCase(httpMethod)) {
                    HttpPost postRequest = new HttpPost(cleanUri);
                    if (requestBody != null && requestBody.length > 0) {
                        org.apache.hc.core5.http.io.entity.ByteArrayEntity entity;
                        if (requestContentType != null && !requestContentType.trim().isEmpty()) {
                            try {
                                ContentType contentType = ContentType.parse(requestContentType);
                                entity = new org.apache.hc.core5.http.io.entity.ByteArrayEntity(requestBody, contentType);
                            } catch (Exception e) {
                                entity = new org.apache.hc.core5.http.io.entity.ByteArrayEntity(requestBody, ContentType.APPLICATION_OCTET_STREAM);
                                postRequest.setHeader(new BasicHeader("Content-Type", requestContentType));
                            }
                        } else {
                            entity = new org.apache.hc.core5.http.io.entity.ByteArrayEntity(requestBody, ContentType.APPLICATION_OCTET_STREAM);
                        }
                        postRequest.setEntity(entity);
                    }
                    retryRequest = postRequest;
                } else if ("GET".equalsIgnoreCase(httpMethod)) {
                    retryRequest = new HttpGet(cleanUri);
                } else {
                    throw new IllegalArgumentException("HTTP method must be specified in configuration for endpoint: " + endpointName);
                }
                applyConfiguredHeaders(retryRequest, endpointName);
                RequestConfig firstConfig = context.getRequestConfig();
                context = HttpClientContext.create();
                context.setRequestConfig(firstConfig);
                httpResponse = (CloseableHttpResponse) requestHttpClient.executeOpen(targetHost, retryRequest, context);
                statusCode = httpResponse.getCode();
            }
            
            // 204 No Content is treated as a failure
            if (statusCode >= 200 && statusCode < 300 && statusCode != 204) {
                // Extract headers (filter out connection headers)
                Map<String, String> headers = extractResponseHeaders(httpResponse);
                
                String logUrl = sanitizeUrlForLogging(targetUrl);
                logger.debug("Connected to target stream: {}", logUrl);
                
                // Get entity
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    if (isEndpointStreaming(endpointName)) {
                        // Streaming mode: use input stream directly (no buffering)
                        inputStream = entity.getContent();
                        logger.debug("Streaming pass-through enabled for endpoint: {}", endpointName);
                    } else {
                        // Non-streaming mode: buffer the entire response
                        byte[] entityBytes = org.apache.hc.core5.http.io.entity.EntityUtils.toByteArray(entity);
                        inputStream = new ByteArrayInputStream(entityBytes);
                        if (entityBytes.length == 0) {
                            logger.error("Empty response entity for endpoint: {} - this will cause SDP parsing error!", endpointName);
                            try { httpResponse.close(); } catch (IOException e) { /* ignore */ }
                            if (requestHttpClient != httpClient) {
                                try { requestHttpClient.close(); } catch (IOException e) { /* ignore */ }
                            }
                            return null;
                        }
                    }
                    
                    // Return connection object with headers and stream
                    return new StreamConnection(headers, inputStream, httpResponse, requestHttpClient);
                } else {
                    logger.error("No entity in response for endpoint: {}", endpointName);
                    return null;
                }
            } else {
                String logUrl = sanitizeUrlForLogging(targetUrl);
                logger.error("Failed to connect to target {}: HTTP {}", logUrl, statusCode);
                // Try to read error response
                if (httpResponse != null && httpResponse.getEntity() != null) {
                    try {
                        String errorBody = org.apache.hc.core5.http.io.entity.EntityUtils.toString(httpResponse.getEntity());
                        logger.error("Error response body from target {}: {}", logUrl, errorBody);
                    } catch (Exception e) {
                        logger.debug("Could not read error response body: {}", e.getMessage());
                    }
                }
                // Clean up on error
                if (httpResponse != null) {
                    try { httpResponse.close(); } catch (IOException e) { /* ignore */ }
                }
                // Only a client built for this request is closed. The shared client must stay open
                // for later requests.
                if (requestHttpClient != null && requestHttpClient != httpClient) {
                    try { requestHttpClient.close(); } catch (IOException e) { /* ignore */ }
                }
                return null;
            }
        } catch (Exception e) {
            String logUrl = sanitizeUrlForLogging(targetUrl);
            logger.error("Error establishing connection to target {}: {}", logUrl, e.getMessage(), e);
            // Clean up on exception
            if (httpResponse != null) {
                try { httpResponse.close(); } catch (IOException e1) { /* ignore */ }
            }
            if (requestHttpClient != null && requestHttpClient != httpClient) {
                try { requestHttpClient.close(); } catch (IOException e1) { /* ignore */ }
            }
            return null;
        }
    }
    
    /**
     * Cleanup resources when service is destroyed
     */
    @PreDestroy
    public void shutdown() {
        // The client is closed before the manager it owns. The manager is then closed again
        // explicitly in case closing the client failed.
        logger.info("Shutting down proxy stream service");
        try {
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException e) {
            logger.error("Error closing HttpClient", e);
        }
        try {
            if (connectionManager != null) {
                connectionManager.close();
            }
        } catch (Exception e) {
            logger.error("Error closing connection manager", e);
        }
    }
    
    /**
     * Extract response headers from CloseableHttpResponse, filtering out connection-specific headers
     */
    private Map<String, String> extractResponseHeaders(CloseableHttpResponse httpResponse) {
        Map<String, String> headers = new HashMap<>();
        if (httpResponse != null) {
            org.apache.hc.core5.http.Header[] allHeaders = httpResponse.getHeaders();
            for (org.apache.hc.core5.http.Header header : allHeaders) {
                String name = header.getName();
                // Filter out connection-specific headers and auth challenges that shouldn't be forwarded
                if (!shouldSkipHeader(name)) {
                    // A HashMap keeps only the last value for a repeated header name. Names keep
                    // their case as sent, so differently cased duplicates become separate keys.
                    headers.put(name, header.getValue());
                }
            }
        }
        return headers;
    }

    /**
     * Determine if a response header should be skipped when forwarding from target to client.
     * Skips hop-by-hop headers and authentication-related headers.
     */
    private boolean shouldSkipHeader(String headerName) {
        // A header without a name is never forwarded.
        if (headerName == null) return true;
        String lower = headerName.toLowerCase();
        return lower.equals("connection") ||
               lower.equals("transfer-encoding") ||
               (lower.equals("content-encoding") && lower.contains("chunked")) ||
               lower.equals("keep-alive") ||
               lower.equals("proxy-authenticate") ||
               lower.equals("www-authenticate");
    }
    
    /**
     * Sanitize URL for logging by redacting credentials
     */
    private String sanitizeUrlForLogging(String url) {
        try {
            URI uri = new URI(url);
            String userInfo = uri.getRawUserInfo();
            if (userInfo == null || userInfo.isEmpty()) {
                return url;
            }
            // Replace userinfo with redacted version
            return url.replace(userInfo + "@", "***@");
        } catch (Exception e) {
            return url; // If we can't parse it, return as-is
        }
    }
}
