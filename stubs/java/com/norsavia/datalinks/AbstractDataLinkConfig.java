// Stand-in for the platform's library: the settings of a data link, read from its link file under
// home/links. The link file is JSON:
//
//   {
//     "readTagsGroupName": "PLANT1",
//     "writeTagsGroupName": "PLANT1_SETPOINTS",
//     "readInterval": 1000,
//     "writeInterval": 1000,
//     "readTags": [ { "linkTagName": "FLOW1", "variableName": "ns=2;s=Flow1" } ],
//     "writeTags": [ { "linkTagName": "SP1", "variableName": "ns=2;s=Setpoint1" } ]
//   }
//
// The intervals are in milliseconds. readTags are the link's variables read into the group
// readTagsGroupName of the real-time database, writeTags the group's tags written back to the
// link's variables. A missing entry reads as null (or 0 for an interval); other entries are
// ignored, since each kind of link keeps its own settings in the same file.
package com.norsavia.datalinks;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public abstract class AbstractDataLinkConfig {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String readTagsGroupName;
    private String writeTagsGroupName;
    private int readInterval;
    private int writeInterval;
    private LinkTag[] readTags;
    private LinkTag[] writeTags;

    public static AbstractDataLinkConfig load(File linkFile) throws IOException {
        return MAPPER.readValue(linkFile, LinkFileConfig.class);
    }

    public String getReadTagsGroupName() {
        return readTagsGroupName;
    }

    public String getWriteTagsGroupName() {
        return writeTagsGroupName;
    }

    public int getReadInterval() {
        return readInterval;
    }

    public int getWriteInterval() {
        return writeInterval;
    }

    public LinkTag[] getReadTags() {
        return readTags;
    }

    public LinkTag[] getWriteTags() {
        return writeTags;
    }

    /**
     * A tag of the link: its name in the real-time database group and the link's variable it maps
     * to.
     */
    public static class LinkTag {

        private String linkTagName;
        private String variableName;

        public String getLinkTagName() {
            return linkTagName;
        }

        public String getVariableName() {
            return variableName;
        }
    }

    /**
     * The settings shared by every kind of link, which is all a link file holds here. Jackson fills
     * the private fields through their getters.
     */
    private static class LinkFileConfig extends AbstractDataLinkConfig {
    }
}
