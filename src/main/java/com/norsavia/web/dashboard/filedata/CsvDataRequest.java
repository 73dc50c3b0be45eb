package com.norsavia.web.dashboard.filedata;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of /api/filedata/csvcontent: the CSV columns to read, in the order they are returned.
 */
@Getter
@Setter
public class CsvDataRequest
{
    private String[] columns;
}
