// Stand-in for the platform's library: a data column of a CSV file, named by its header.
package com.norsavia.common;

public class ColumnInfo {

    private final String name;

    public ColumnInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
