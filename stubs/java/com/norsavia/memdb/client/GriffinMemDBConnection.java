// Stand-in for the platform's library: a connection to the real-time tag database. The stand-in's
// database is an in-process store shared by the whole JVM: tag groups holding tags, each tag with
// its definition and its latest value. Group and tag names are not case-sensitive.
package com.norsavia.memdb.client;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GriffinMemDBConnection implements AutoCloseable {

    private static final Map<String, Map<String, Tag>> GROUPS = new ConcurrentHashMap<>();

    private final GriffinMemDBConnectionPool pool;

    GriffinMemDBConnection(GriffinMemDBConnectionPool pool) {
        this.pool = pool;
    }

    public String[] getTagGroups() throws IOException {
        return GROUPS.keySet().stream().sorted().toArray(String[]::new);
    }

    /**
     * The tags of a group sorted by name; none for an unknown group.
     */
    public TagInfo[] getTagList(String group) throws IOException {
        Map<String, Tag> tags = GROUPS.get(key(group));
        if (tags == null) {
            return new TagInfo[0];
        }
        return tags.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getValue().info)
                .toArray(TagInfo[]::new);
    }

    /**
     * Creates the group if needed and the tags it does not hold yet. A tag that exists takes the
     * new definition and keeps its value.
     */
    public void createTags(String group, TagInfo[] tagInfos) throws IOException {
        Map<String, Tag> tags = GROUPS.computeIfAbsent(key(group), k -> new ConcurrentHashMap<>());
        for (TagInfo info : tagInfos) {
            tags.compute(key(info.getTagName()), (k, tag) -> tag == null ? new Tag(info, null) : new Tag(info, tag.value));
        }
    }

    /**
     * Sets the latest value of each tag; values[i] belongs to tags[i]. A null value leaves the tag
     * as it is. Every tag must exist.
     */
    public void write(String group, String[] tags, Data[] values) throws IOException {
        Map<String, Tag> groupTags = GROUPS.get(key(group));
        for (int i = 0; i < tags.length; i++) {
            if (groupTags == null || !groupTags.containsKey(key(tags[i]))) {
                throw new IOException("Tag " + group + "." + tags[i] + " does not exist");
            }
        }
        for (int i = 0; i < tags.length; i++) {
            Data value = values[i];
            if (value != null) {
                groupTags.computeIfPresent(key(tags[i]), (k, tag) -> new Tag(tag.info, value));
            }
        }
    }

    /**
     * The latest value of each tag, in the order asked; null for a tag that does not exist or has no
     * value yet.
     */
    public Data[] read(String group, String[] tagNames) throws IOException {
        Map<String, Tag> tags = GROUPS.get(key(group));
        Data[] values = new Data[tagNames.length];
        for (int i = 0; i < tagNames.length; i++) {
            Tag tag = tags != null ? tags.get(key(tagNames[i])) : null;
            values[i] = tag != null ? tag.value : null;
        }
        return values;
    }

    /**
     * The stand-in grants no licence; the IO used is the number of tags the store holds.
     */
    public LicenseInfo getLicenseInfo() throws IOException {
        int ioUsed = GROUPS.values().stream().mapToInt(Map::size).sum();
        return new LicenseInfo(0, 0, ioUsed, "Unlicensed", "");
    }

    /**
     * Hands the connection back to the pool.
     */
    @Override
    public void close() {
        pool.release(this);
    }

    private static String key(String name) {
        return name.trim().toUpperCase();
    }

    private static class Tag {

        final TagInfo info;
        final Data value;

        Tag(TagInfo info, Data value) {
            this.info = info;
            this.value = value;
        }
    }
}
