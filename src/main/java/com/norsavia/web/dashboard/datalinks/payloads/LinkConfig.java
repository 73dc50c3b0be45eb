/*
 * Plain bean carrying a data link's read and write tag groups, their tag arrays and their
 * intervals back to the config endpoint. LinkConfigService fills every field through the setters,
 * and nothing here validates or copies the values.
 */
package com.norsavia.web.dashboard.datalinks.payloads;

/**
 * This payload is returned by the config endpoint. It uses this package's TagInfo, not
 * com.norsavia.common.TagInfo.
 */
public class LinkConfig {
    /**
     * Read and write sides are independent: each has its own group name, tag array and interval.
     */
    private String readGroupName;
    private String writeGroupName;
    private TagInfo[] readTags;
    private TagInfo[] writeTags;
    private int readInterval;
    private int writeInterval;

    public String getReadGroupName() {return readGroupName;}
    public void setReadGroupName(String readGroupName){ this.readGroupName = readGroupName;}

    public String getWriteGroupName() {return writeGroupName;}
    public void setWriteGroupName(String writeGroupName){ this.writeGroupName = writeGroupName;}

    public TagInfo[] getReadTags() {return readTags;}
    public void setReadTags(TagInfo[] tags) {this.readTags = tags;}

    public TagInfo[] getWriteTags() {return writeTags;}
    public void setWriteTags(TagInfo[] tags) {this.writeTags = tags;}

    public int getReadInterval() { return readInterval;}
    public void setReadInterval(int readInterval) {this.readInterval = readInterval;}

    public int getWriteInterval() { return writeInterval;}
    public void setWriteInterval(int writeInterval) {this.writeInterval = writeInterval;}
}
