package com.norsavia.web.dashboard.filetransfer.payloads;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a folder listing. lastModified is already formatted for display.
 */
@Getter
@Setter
public class FileInfo {
    private String fileName;
    private String lastModified;
    private long size;
    private boolean directory;
    private String fullPath;
}
