package com.norsavia.web.dashboard.filetransfer.payloads;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of /api/filetransfer/save: the text content to write to fileName inside folder.
 */
@Getter
@Setter
public class FileData {
    private String folder;
    private String fileName;
    private String content;
}
