package com.norsavia.web.dashboard.proxy;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Contents of web/cfg/proxystreams.conf, a JSON object with an "endpoints" array.
 */
@Getter
@Setter
public class ProxyStreamConfig {

    private List<StreamEndpoint> endpoints;

    /**
     * One target served at /proxy/{name}. method is GET or POST, headers are added to every
     * request to the target, and streaming marks a continuous stream that is piped through live.
     */
    @Getter
    @Setter
    public static class StreamEndpoint {
        private String name;
        private String url;
        private String method;
        private Map<String, String> headers;
        private boolean streaming;
    }
}
