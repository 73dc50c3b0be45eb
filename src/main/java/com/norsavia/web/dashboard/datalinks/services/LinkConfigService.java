/*
 * Loads a data-link file through AbstractDataLinkConfig and copies its groups, intervals and tags
 * into the LinkConfig payload. Each tag is reduced to a pair of link tag name and variable name.
 */
package com.norsavia.web.dashboard.datalinks.services;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.web.dashboard.datalinks.payloads.LinkConfig;
import com.norsavia.web.dashboard.datalinks.payloads.TagInfo;

import java.io.File;

public class LinkConfigService {

    /**
     * A null or empty tag list becomes an empty array, so the payload never carries a null tag
     * array.
     */
    public static LinkConfig getLinkConfig(File linkFile) throws Exception
    {
        // Load failures propagate as the declared Exception, which the controller turns into a
        // 400.
        var linkConfig = AbstractDataLinkConfig.load(linkFile);
        var retval = new LinkConfig();
        var readTagInfos = linkConfig.getReadTags();
        var writeTagInfos = linkConfig.getWriteTags();
        if(readTagInfos==null || readTagInfos.length==0)
            retval.setReadTags(new TagInfo[0]);
        else
        {
            // Order is kept, so tags[i] describes the i-th read tag of the loaded config.
            var tags = new TagInfo[readTagInfos.length];
            for(int i=0;i<readTagInfos.length;i++)
                tags[i] = new TagInfo(readTagInfos[i].getLinkTagName(), readTagInfos[i].getVariableName());
            retval.setReadTags(tags);
        }
        if(writeTagInfos==null || writeTagInfos.length==0)
            retval.setWriteTags(new TagInfo[0]);
        else
        {
            var tags = new TagInfo[writeTagInfos.length];
            for(int i=0;i<writeTagInfos.length;i++)
                tags[i] = new TagInfo(writeTagInfos[i].getLinkTagName(), writeTagInfos[i].getVariableName());
            retval.setWriteTags(tags);
        }
        retval.setReadGroupName(linkConfig.getReadTagsGroupName());
        retval.setWriteGroupName(linkConfig.getWriteTagsGroupName());
        retval.setReadInterval(linkConfig.getReadInterval());
        retval.setWriteInterval(linkConfig.getWriteInterval());

        return retval;
    }
}
