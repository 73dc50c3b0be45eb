package com.norsavia.web.dashboard.uploads.payloads;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of an upload. folder and path are relative to the uploads folder, with forward slashes.
 */
@Getter
@Setter
public class UploadResponse {
    private String fileName;
    private String folder;
    private String path;
    private long size;
}
