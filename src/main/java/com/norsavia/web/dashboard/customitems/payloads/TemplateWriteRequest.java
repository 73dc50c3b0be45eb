package com.norsavia.web.dashboard.customitems.payloads;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the create and update calls. The version is not taken from the request; the controller
 * sets it. assets maps a file name in the template folder to its text content.
 */
@Getter
@Setter
public class TemplateWriteRequest {
    private String id;
    private String name;
    private String description;
    private String icon;
    private String html;
    private String css;
    private String script;
    private Object configSchema;
    private Map<String, String> assets;
}
