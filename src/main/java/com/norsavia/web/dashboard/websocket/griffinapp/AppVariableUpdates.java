/*
 * Holds one app update thread's batch of tag values; the clients manager both queues these and
 * serializes a filtered copy of one as each outgoing websocket message.
 */
package com.norsavia.web.dashboard.websocket.griffinapp;

import com.norsavia.web.dashboard.websocket.TagValue;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AppVariableUpdates
{
    private String appName;
    private String updateThreadName;
    private TagValue[] variableValues;

    public AppVariableUpdates(String appName, String updateThreadName,
            TagValue[] variableValues)
    {
        this.appName = appName;
        this.updateThreadName = updateThreadName;
        this.variableValues = variableValues;
    }

}
