package com.norsavia.web.dashboard.proxy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Relays /proxy/{name} to a configured target. Streaming targets are piped through live. Other
 * targets are read in full first, then sent on, with SDP bodies handled separately.
 */
@RestController
@RequestMapping("/proxy")
public class ProxyStreamController {

    private static final Logger logger = LoggerFactory.getLogger(ProxyStreamController.class);

    @Autowired
    private ProxyStreamService proxyStreamService;

    /**
     * Stream endpoint - streams content from the configured endpoint.
     * Supports both GET and POST requests. POST request body is forwarded to target.
     */
    @GetMapping("/{endpointName:.+}")
    public Object streamGet(@PathVariable String endpointName, HttpServletResponse response) {
        // A null request means no body or Content-Type is forwarded to the target.
        return stream(endpointName, null, response);
    }

    /**
     * POST streaming endpoint - forwards POST request body to target endpoint.
     */
    @PostMapping("/{endpointName:.+}")
    public Object streamPost(
        @PathVariable String endpointName,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        // The path pattern ".+" keeps dots in the endpoint name, so "a.b" is not split into a name
        // and an extension.
        return stream(endpointName, request, response);
    }

    /**
     * Common handler for both GET and POST stream requests.
     */
    private Object stream(String endpointName, HttpServletRequest request, HttpServletResponse response) {
        // Check if endpoint exists
        if (!proxyStreamService.isEndpointConfigured(endpointName)) {
            // An unknown endpoint gets a bare 404. Returning null writes no body.
            logger.warn("Requested endpoint not configured: {}", endpointName);
            response.setStatus(HttpStatus.NOT_FOUND.value());
            return null;
        }

        logger.debug("Client connecting to proxy endpoint: {}", endpointName);

        // Set headers to prevent buffering
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        // These headers are set before any target headers. A target header with the same name
        // replaces them, because setHeader overwrites.
        response.setHeader("Connection", "keep-alive");

        // Read POST body if present
        byte[] requestBody = null;
        String requestContentType = null;
        // The whole POST body is held in memory before the target is contacted. An empty body
        // gives a zero-length array, not null.
        if (request != null && "POST".equalsIgnoreCase(request.getMethod())) {
            try {
                var inputStream = request.getInputStream();
                var baos = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                requestBody = baos.toByteArray();
                logger.debug("Read {} bytes from POST request body for endpoint: {}", requestBody.length, endpointName);
                
                // Extract Content-Type from client request to forward it
                requestContentType = request.getContentType();
                if (requestContentType != null) {
                    logger.debug("Client request Content-Type: {} for endpoint: {}", requestContentType, endpointName);
                }
            } catch (IOException e) {
                logger.error("Error reading POST request body for endpoint {}: {}", endpointName, e.getMessage(), e);
                // A client body that cannot be read gets 400, and no target connection is opened.
                response.setStatus(HttpStatus.BAD_REQUEST.value());
                return null;
            }
        }

        // Establish connection to remote endpoint (this reconnects each time client reconnects)
        ProxyStreamService.StreamConnection connection = proxyStreamService.establishConnection(endpointName, requestBody, requestContentType);

        // No connection to the target yields 500 before any body is written.
        if (connection == null) {
            logger.error("Failed to establish connection for endpoint: {}", endpointName);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            return null;
        }

        // Check if this is a streaming endpoint (like SSE) - handle it differently
        // For streaming endpoints, we should NOT close the connection immediately
        if (proxyStreamService.isEndpointStreaming(endpointName)) {
            // For streaming endpoints like SSE, use pass-through streaming
            // Read continuously and forward to client without closing connection
            return streamPassThrough(endpointName, connection, response);
        }

        // For non-streaming endpoints (like REST endpoints such as WHEP), read the entire response
        // and return it properly with correct Content-Type
        // Non-streaming path. The client receives nothing until the target ends its stream. Any
        // exception below, including from the read loop, falls to the outer catch, which closes
        // the connection.
        try {
            
            // Read the entire response from the target
            var baos = new java.io.ByteArrayOutputStream();
            byte[] readBuffer = new byte[8192];
            int bytesRead;
            
            try {
                while ((bytesRead = connection.inputStream.read(readBuffer)) != -1) {
                    if (bytesRead > 0) {
                        baos.write(readBuffer, 0, bytesRead);
                    }
                }
                // The input is closed only after a complete read. On a failed read the outer catch
                // closes it.
                connection.inputStream.close();
            } catch (IOException e) {
                logger.warn("Error reading stream for endpoint {}: {}", endpointName, e.getMessage());
                throw e;
            }

            byte[] allData = baos.toByteArray();
            logger.debug("Read {} total bytes for endpoint: {}", allData.length, endpointName);

            // An empty target response is reported as 500 rather than as an empty success.
            if (allData.length == 0) {
                logger.error("No data read from stream for endpoint: {}", endpointName);
                response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
                return null;
            }

            // Detect if response is SDP by Content-Type header or content format
            var responseHeaders = connection.headers;
            // If the type header is absent or is not SDP, the body itself is checked below.
            String contentType = responseHeaders != null ? responseHeaders.get("Content-Type") : null;
            boolean isSDP = false;

            if (contentType != null && contentType.toLowerCase().contains("application/sdp")) {
                isSDP = true;
                logger.debug("Detected SDP response by Content-Type header");
            } else {
                // Check if content starts with "v=" (SDP format)
                String contentStr = new String(allData, java.nio.charset.StandardCharsets.UTF_8);
                String trimmed = contentStr.trim();
                // A body that starts with "v=" after trimming counts as SDP, even when the
                // declared type is something else.
                if (trimmed.startsWith("v=")) {
                    isSDP = true;
                    logger.debug("Detected SDP response by content format");
                }
            }

            // The SDP reply is rebuilt as a trimmed String typed application/sdp. None of the
            // target's other headers are copied.
            if (isSDP) {
                // For SDP responses, return as direct ResponseEntity to ensure correct Content-Type
                // Ensure SDP content starts with "v=0" - clean up any leading whitespace/CRLF
                String sdpContent = new String(allData, java.nio.charset.StandardCharsets.UTF_8);
                // Trim any leading/trailing whitespace and CRLF characters
                String trimmedContent = sdpContent.trim();
                
                // Verify SDP starts with "v=" for WebRTC
                if (!trimmedContent.startsWith("v=")) {
                    // This only logs. The reply is still sent, and the preview is capped at 50
                    // characters.
                    logger.error("SDP does not start with 'v=0': {}", trimmedContent.length() > 50 ? trimmedContent.substring(0, 50) : trimmedContent);
                }
                
                // Close connection (read is already complete, close to free resources)
                try {
                    if (connection.httpResponse != null) {
                        connection.httpResponse.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
                try {
                    // The service's shared client is compared by identity and never closed. Only a
                    // client made for this one connection is closed.
                    if (connection.httpClient != null && connection.httpClient != proxyStreamService.getHttpClient()) {
                        connection.httpClient.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
                return ResponseEntity.ok()
                    .contentType(MediaType.valueOf("application/sdp"))
                    .body(trimmedContent); // Return trimmed SDP as String
            } else {
                // For non-SDP responses, forward headers and return as StreamingResponseBody
                
                if (responseHeaders != null && !responseHeaders.isEmpty()) {
                    // Target headers are copied onto the response before it is returned, since
                    // they must go out ahead of the body.
                    for (var header : responseHeaders.entrySet()) {
                        String headerName = header.getKey();
                        String headerValue = header.getValue();
                        
                        if ("Content-Type".equalsIgnoreCase(headerName)) {
                            response.setContentType(headerValue);
                        } else {
                            response.setHeader(headerName, headerValue);
                        }
                        
                        logger.debug("Forwarded header from target: {} = {}", headerName, headerValue);
                    }
                }

                // Return the data as StreamingResponseBody - ensures data is sent immediately
                // The lambda runs after this method has returned. The connection therefore stays
                // open until the finally block below, not until this method exits.
                return (StreamingResponseBody) outputStream -> {
                    try {
                        outputStream.write(allData);
                        outputStream.flush();
                        logger.debug("Successfully sent {} bytes to client for endpoint: {}", allData.length, endpointName);
                    } catch (Exception e) {
                        // Log as debug instead of error since disconnects are expected
                        if (e instanceof IOException || (e.getCause() != null && e.getCause() instanceof IOException)) {
                            logger.debug("Client connection error for endpoint {} (expected on disconnect): {}", endpointName, e.getMessage());
                        } else {
                            logger.error("Unexpected error in stream endpoint {}: {}", endpointName, e.getMessage(), e);
                        }
                    } finally {
                        // Close connection after sending data (connection is already read)
                        try {
                            if (connection.httpResponse != null) {
                                connection.httpResponse.close();
                            }
                        } catch (IOException e) {
                            // Ignore
                        }
                        try {
                            if (connection.httpClient != null && connection.httpClient != proxyStreamService.getHttpClient()) {
                                connection.httpClient.close();
                            }
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                };
            }
        } catch (Exception e) {
            // Closes the input, response and any per-connection client. Each close is guarded on
            // its own, so one failure does not skip the rest.
            logger.error("Error processing response for endpoint {}: {}", endpointName, e.getMessage(), e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            // Clean up connection on error
            try {
                if (connection.inputStream != null) {
                    connection.inputStream.close();
                }
            } catch (IOException err) {
                // Ignore
            }
            try {
                if (connection.httpResponse != null) {
                    connection.httpResponse.close();
                }
            } catch (IOException err) {
                // Ignore
            }
            try {
                if (connection.httpClient != null && connection.httpClient != proxyStreamService.getHttpClient()) {
                    connection.httpClient.close();
                }
            } catch (IOException err) {
                // Ignore
            }
            return null;
        }
    }

    /**
     * Stream pass-through for streaming endpoints (like SSE).
     * Reads continuously from the connection and forwards to client.
     * Connection is closed when the stream ends or the client disconnects.
     */
    private StreamingResponseBody streamPassThrough(String endpointName, ProxyStreamService.StreamConnection connection, HttpServletResponse response) {
        // Set headers from the connection
        if (connection.headers != null && !connection.headers.isEmpty()) {

            // Headers must be set here, before the body lambda starts writing. Once output begins
            // they can no longer change.
            for (var header : connection.headers.entrySet()) {
                String headerName = header.getKey();
                String headerValue = header.getValue();
                
                if ("Content-Type".equalsIgnoreCase(headerName)) {
                    // Set Content-Type directly on response
                    response.setContentType(headerValue);
                } else {
                    response.setHeader(headerName, headerValue);
                }
            }
        }

        return outputStream -> {
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytes = 0;

            // The loop ends when the target returns -1, or when either side throws IOException.
            // Both endings are treated as a normal close.
            try {
                // Continuously read from connection and forward to client
                while ((bytesRead = connection.inputStream.read(buffer)) != -1) {
                    if (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        // Flushing after every chunk pushes events to the client at once instead
                        // of holding them in the container buffer.
                        outputStream.flush();
                        totalBytes += bytesRead;
                    }
                }
            } catch (IOException e) {
                // Client disconnected or connection closed - this is expected
                logger.debug("Stream pass-through closed for endpoint {} after {} bytes: {}", endpointName, totalBytes, e.getMessage());
            } finally {
                // Always close the connection
                try {
                    // The close runs on every exit path. Without it, a client that disconnects
                    // would leave the target connection open.
                    if (connection.inputStream != null) {
                        connection.inputStream.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
                try {
                    if (connection.httpResponse != null) {
                        connection.httpResponse.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
                try {
                    // The shared client from the service is kept open for other requests.
                    if (connection.httpClient != null && connection.httpClient != proxyStreamService.getHttpClient()) {
                        connection.httpClient.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
                logger.debug("Stream pass-through finished for endpoint {}: {} total bytes", endpointName, totalBytes);
            }
        };
    }

}
