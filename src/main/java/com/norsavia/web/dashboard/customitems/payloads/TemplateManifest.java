package com.norsavia.web.dashboard.customitems.payloads;

import lombok.Getter;
import lombok.Setter;

/**
 * Contents of a template's manifest.json. configSchema is kept as whatever JSON the manifest
 * holds.
 */
@Getter
@Setter
public class TemplateManifest {
    private String id;
    private String name;
    private String description;
    private Integer version;
    private String icon;
    private String html;
    private String css;
    private String script;
    private Object configSchema;

    /**
     * The listing shows only the identifying fields, not the template's content.
     */
    public TemplateSummary toSummary() {
        return new TemplateSummary(id, name, description, version, icon);
    }
}
