/*
 * Message sent to listeners: one of the four event codes plus a name relative to the watched root,
 * null for an overflow.
 */
package com.norsavia.web.dashboard.filedata;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileEvent
{
    public static final int CREATED = 1;
    public static final int MODIFIED = 2;
    public static final int DELETED = 3;
    public static final int OVERFLOW = 4;
    
    private int event;
    private String fileName;
    
    /**
     * No-argument constructor so the object can be built empty and filled through its setters.
     */
    public FileEvent()
    {        
    }
    
    public FileEvent(int event,String fileName)
    {
        this.event = event;
        this.fileName = fileName;
    }
}
