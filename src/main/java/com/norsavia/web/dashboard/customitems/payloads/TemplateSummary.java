/*
 * Immutable listing entry that TemplateManifest.toSummary builds from a manifest's identifying
 * fields. Lombok adds only getters, so the values are fixed when it is built. version is boxed and
 * stays null when the manifest has none.
 */
package com.norsavia.web.dashboard.customitems.payloads;

import lombok.Getter;

/**
 * One entry of the template listing.
 */
@Getter
public class TemplateSummary {
    private final String id;
    private final String name;
    private final String description;
    private final Integer version;
    private final String icon;

    public TemplateSummary(String id, String name, String description, Integer version, String icon) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.icon = icon;
    }
}
