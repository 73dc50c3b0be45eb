/*
 * Serves the dashboard's data-link REST endpoints: reading a link configuration file, browsing tag
 * groups and tags in the in-memory database, and writing tag values into it. Every handler first
 * casts the authenticated principal and rejects callers whose role id is below a threshold.
 * Reading and browsing need power user, and writing needs plain user. Handlers that touch the
 * database borrow a pooled connection in try-with-resources, so it goes back to the pool even when
 * a call throws. The private converters turn loosely typed request values into the forms write
 * packs into Data objects, and handleAllExceptions turns any thrown exception into a 400 response.
 */
package com.norsavia.web.dashboard.datalinks.controllers;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.utils.DoubleMath;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.security.services.UserDetailsImpl;
import com.norsavia.web.dashboard.common.KeywordUtils;
import com.norsavia.web.dashboard.common.MessageResponse;
import com.norsavia.web.dashboard.datalinks.payloads.LinkConfig;
import com.norsavia.web.dashboard.datalinks.services.LinkConfigService;
import com.norsavia.web.dashboard.utils.PathUtils;
import com.norsavia.web.dashboard.websocket.TagValue;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:8081")
@RestController
@RequestMapping("/api/links")
public class DataLinkController {
    Logger logger = LoggerFactory.getLogger(DataLinkController.class);
    /**
     * Separate named logger, used only to record which user wrote to which group.
     */
    Logger auditLogger = LoggerFactory.getLogger("audit");

    /**
     * Returns the parsed link file named by the linkFileName query parameter, looked up in the
     * platform data-link directory.
     */
    @GetMapping("/config")
    public LinkConfig getConfig(Authentication auth, @RequestParam String linkFileName) throws Exception
    {
        var user = (UserDetailsImpl)auth.getPrincipal();
        // Role ids are compared numerically, so any role whose value is at least POWER_USER's
        // passes; the thrown exception reaches the caller as a 400 through handleAllExceptions.
        if(user.getRoleId()< Role.POWER_USER.getValue())
            throw new Exception("Insufficient priviledge");

        var baseDir = PlatformSettings.GetDataLinkDirectory();
        // The raw request name is resolved against the base directory by PathUtils, and only the
        // File it returns is handed to the service.
        var validatedFile = PathUtils.getValidatedFile(baseDir, linkFileName);
        return LinkConfigService.getLinkConfig(validatedFile);
    }

    /**
     * Lists every tag group name; browse returns the same list when its path is blank.
     */
    @GetMapping("/browse")
    public String[] getTagGroups(Authentication auth) throws Exception
    {
        var user = (UserDetailsImpl)auth.getPrincipal();
        if(user.getRoleId()< Role.POWER_USER.getValue())
            throw new Exception("Insufficient priviledge");

        try(var connection = GriffinMemDBConnectionPool.getInstance().getConnection())
        {
            return connection.getTagGroups();
        }
    }
    
    /**
     * Lists the tag names in one group, filtered by a pipe-separated type list whose default
     * enables all four types.
     */
    @GetMapping("/browse/{path}")
    public String[] browse(Authentication auth, @PathVariable String path, @RequestParam(defaultValue = "number|number_array|string|string_array") String type) throws Exception 
    {
        var user = (UserDetailsImpl)auth.getPrincipal();
        if(user.getRoleId()< Role.POWER_USER.getValue())
            throw new Exception("Insufficient priviledge");

        try(var connection = GriffinMemDBConnectionPool.getInstance().getConnection())
        {
            // A whitespace-only path falls back to the group list, and the type filter is not
            // applied there.
            if(path.trim().equals(""))
            {
                return connection.getTagGroups();
            }
            else
            {
                boolean enableNumber = false;
                boolean enableNumberArray = false;
                boolean enableString = false;
                boolean enableStringArray = false;
                // Tokens are trimmed and matched ignoring case, and unknown tokens are ignored:
                // "string | bogus" enables only strings, and a list with no known token yields an
                // empty array.
                String[] toks = type.split("\\|");
                for(var tok:toks)
                {
                    if(tok.trim().equalsIgnoreCase("number"))
                        enableNumber = true;
                    else if(tok.trim().equalsIgnoreCase("number_array"))
                        enableNumberArray = true;
                    else if(tok.trim().equalsIgnoreCase("string"))
                        enableString = true;
                    else if(tok.trim().equalsIgnoreCase("string_array"))
                        enableStringArray = true;
                }

                var tags = connection.getTagList(path.trim());

                //filter out the tags based on the filters specified
                var filteredTags = new ArrayList<String>();
                for(var tag:tags)
                {
                    // Type codes are 0 number, 1 number array, 2 string and 3 string array, the
                    // same codes write switches on; tags with any other code are never returned.
                    if((tag.getType()==0 && enableNumber) ||
                       (tag.getType()==1 && enableNumberArray) ||
                       (tag.getType()==2 && enableString) ||
                       (tag.getType()==3 && enableStringArray))
                    {
                        filteredTags.add(tag.getTagName());
                    }
                }
                return filteredTags.toArray((new String[filteredTags.size()]));
            }
        }
    }

    /**
     * Boxed Double, Integer and Long values are unboxed directly, and anything else goes through
     * its string form: "3.5" gives 3.5, while "abc" gives -99999.0.
     */
    private double toDouble(Object val)
    {
        if(val instanceof Double)
            return (double)val;
        else if(val instanceof Integer)
            return (int)val;
        else if(val instanceof Long)
            return (long)val;
        else
        {
            //try converting it as a string
            try
            {
                return Double.parseDouble(val.toString());
            }
            catch(Exception ex)
            {
                //return it as bad number
                return -99999.0;
            }
        }
    }
    private double[] toDoubleArray(Object val)
    {
        if(val instanceof Double[])
        {
            //convert to double[]
            var arr = (Double[])val;
            var retval = new double[arr.length];
            for(int i=0;i<arr.length;i++)
                retval[i] = arr[i];

            return retval;
        }
        else if(val instanceof Integer[])
        {
            //convert to double[]
            var arr = (Integer[])val;
            var retval = new double[arr.length];
            for(int i=0;i<arr.length;i++)
                retval[i] = arr[i];

            return retval;
        }
        else if(val instanceof Long[])
        {
            //convert to double[]
            var arr = (Long[])val;
            var retval = new double[arr.length];
            for(int i=0;i<arr.length;i++)
                retval[i] = arr[i];

            return retval;
        }
        else if(val instanceof ArrayList)
        {
            //convert to double[]
            var list = (ArrayList)val;
            var retval = new double[list.size()];
            for(int i=0;i<list.size();i++)
                retval[i] = toDouble(list.get(i));

            return retval;
        }
        else
            return null;
    }

    /**
     * A String[] is returned as the same array rather than a copy, an ArrayList is converted by
     * calling toString on each element, and any other type returns null.
     */
    String[] toStringArray(Object val)
    {
        if(val instanceof String[])
        {
            return (String[])val;
        }
        else if(val instanceof ArrayList)
        {
            //convert to String[]
            var list = (ArrayList)val;
            var retval = new String[list.size()];
            for(int i=0;i<list.size();i++)
                retval[i] = list.get(i).toString();

            return retval;
        }
        else
            return null;
    }

    /**
     * Takes a batch of values named "group.tag" and works in two passes. The first pass converts
     * every value and sorts it by group. The second pass creates and writes each group. No
     * connection is opened until every entry is converted, so an invalid type code on any entry
     * aborts the request before anything is written.
     */
    @PostMapping("/write")
    public ResponseEntity<?> write(Authentication auth, @RequestBody TagValue[] tagValues) throws Exception
    {
        var user = (UserDetailsImpl)auth.getPrincipal();
        if(user.getRoleId()<Role.USER.getValue())
            throw new Exception("Insufficient priviledge");

        // Per-group TagInfo lists in request order, plus the converted Data keyed by the full
        // "GROUP.TAG" name.
        var groupTagsMap = new HashMap<String, ArrayList<com.norsavia.common.TagInfo>>();
        var tagValueMap = new HashMap<String, Data>();
        // One timestamp is shared by every value in the batch.
        var currentTime = System.currentTimeMillis();
        for(var tag:tagValues)
        {
            //group.tag
            var toks = tag.getName().split("\\.", 2);
            // Names without a dot are skipped without error. Split limit 2 keeps any further dots
            // in the tag name: " plant . Pump.Speed" gives group "PLANT" and tag "PUMP.SPEED".
            if(toks.length==2)
            {
                var groupName = toks[0].toUpperCase().trim();
                var tagName = toks[1].toUpperCase().trim();
                var groupTagName = groupName + "." + tagName;
                // A group's list is created the first time one of its tags is seen.
                var grpTags = groupTagsMap.get(groupName);
                if(grpTags==null)
                {
                    grpTags = new ArrayList<com.norsavia.common.TagInfo>();
                    groupTagsMap.put(groupName, grpTags);
                }

                //now add the tag value
                var dataType = tag.getType();
                Data tagValue = null;
                switch(dataType)
                {
                    case 0:
                    {
                        double val = toDouble(tag.getValue());
                        // When DoubleMath.IsBad rejects the converted value, -99999.0 is stored
                        // with a last argument of 2 instead of 0.
                        if(DoubleMath.IsBad(val))
                            tagValue = new Data(currentTime, -99999.0, 2);
                        else
                        {
                            tagValue = new Data(currentTime, val, 0);
                        }
                    }
                    break;
                    case 1:
                    {
                        double[] valArr = toDoubleArray(tag.getValue());
                        // If the value is not a supported array type, tagValue stays null, and
                        // that null is what gets written for the tag.
                        if(valArr!=null)
                            tagValue = new Data(currentTime, (byte)dataType, valArr, 0);
                    }
                    break;
                    case 2:
                    {
                        // Text is passed through KeywordUtils.mapSpecialKeywords with the
                        // requesting user before storing, and a null value becomes an empty string
                        // with a last argument of 0.
                        tagValue = new Data(currentTime, (byte)dataType, tag.getValue()!=null?KeywordUtils.mapSpecialKeywords(tag.getValue().toString(),user):"", 0);
                    }
                    break;
                    case 3:
                    {
                        // A null value becomes an empty array with a last argument of 2; a
                        // non-null value of an unsupported type passes toStringArray's null.
                        if(tag.getValue()!=null)
                            tagValue = new Data(currentTime, (byte)dataType, toStringArray(tag.getValue()), 0);
                        else
                            tagValue = new Data(currentTime, (byte)dataType, new String[0], 2);
                    }
                    break;
                    default:
                        // An unknown type code ends the whole request with an error naming the
                        // tag, and nothing has been written yet.
                        throw new Exception("Invalid data value type for the tag " + tagName);
                }
                // A name sent twice gets two TagInfo entries, but tagValueMap keeps only the later
                // value, so both entries are written with it.
                grpTags.add(new com.norsavia.common.TagInfo(groupName, tagName, (byte)dataType, Integer.MAX_VALUE));
                tagValueMap.put(groupTagName, tagValue);
            }
        }

        for(var group:groupTagsMap.keySet())
        {
            var grpTags = groupTagsMap.get(group).toArray(new com.norsavia.common.TagInfo[0]);
            var tags = new String[grpTags.length];
            var vals = new Data[grpTags.length];
            for(int i=0;i<grpTags.length;i++)
            {
                var grpTagName = group + "." + grpTags[i].getTagName();
                tags[i] = grpTags[i].getTagName();
                vals[i] = tagValueMap.get(grpTagName);
            }
            // Each group gets its own pooled connection, and createTags runs before write on that
            // same connection.
            try(var connection = GriffinMemDBConnectionPool.getInstance().getConnection())
            {
                connection.createTags(group, grpTags);
                connection.write(group, tags, vals);
            }
            // Logged only after the group's write returns. Groups written before a later group
            // fails stay written.
            auditLogger.info("User " + user.getUsername() + " updated tag values in group " + group);
            
        }
        return ResponseEntity.ok(new MessageResponse("Values successfully written"));
    }

    /**
     * Catches any exception from this controller's handlers, including the privilege checks. It
     * logs the stack trace and returns 400 with "Error: " plus the message.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> handleAllExceptions(Exception ex)
    {
        logger.error("Error in DataLinkController", ex);
        return ResponseEntity.badRequest().body(new MessageResponse("Error: " + ex.getMessage()));
    }
}
