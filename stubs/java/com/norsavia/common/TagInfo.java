// Stand-in for the platform's library: a real-time tag's definition, its group, name, data type
// (the type codes of Data) and the longest array or string it holds (Integer.MAX_VALUE for no
// limit).
package com.norsavia.common;

public class TagInfo {

    private final String groupName;
    private final String tagName;
    private final byte type;
    private final int maxLength;

    public TagInfo(String groupName, String tagName, byte type, int maxLength) {
        this.groupName = groupName;
        this.tagName = tagName;
        this.type = type;
        this.maxLength = maxLength;
    }

    public String getTagName() {
        return tagName;
    }

    public byte getType() {
        return type;
    }
}
