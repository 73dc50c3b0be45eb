/*
 * Describes one client's subscription to named variables of one application update thread, as read
 * from websocket JSON; the clients manager copies and then merges these to build one combined
 * request per app and thread.
 */
package com.norsavia.web.dashboard.websocket.griffinapp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AppVariablesSubscriptionRequest
{
    private String applicationName;
    private String updateThreadName;
    private String[] variables;
    
    public AppVariablesSubscriptionRequest()
    {
    }
    
    public AppVariablesSubscriptionRequest(AppVariablesSubscriptionRequest source)
    {
        if (source == null)
            return;
        
        applicationName = source.applicationName;
        updateThreadName = source.updateThreadName;
        // Copying the array lets merge replace variables on the copy without touching the
        // session's own request.
        variables = source.variables == null ? null : Arrays.copyOf(source.variables, source.variables.length);
    }
    
    /**
     * Appends variables not already present, comparing trimmed, upper-cased names but keeping the
     * first spelling seen; e.g. ["Temp"] merged with [" temp ", "Press"] gives ["Temp", "Press"].
     */
    void merge(AppVariablesSubscriptionRequest mergeFrom)
    {
        if (mergeFrom == null || mergeFrom.variables == null)
            return;
        
        HashSet<String> addedKeys = new HashSet<>();
        ArrayList<String> newList = new ArrayList<>();

        if (variables != null)
        {
            for (String var: variables)
            {
                if (var != null)
                {
                    newList.add(var);
                    addedKeys.add(var.trim().toUpperCase());
                }
            }
        }
        
        for (String var: mergeFrom.variables)
        {
            if (var != null && !addedKeys.contains(var.trim().toUpperCase()))
            {
                addedKeys.add(var.trim().toUpperCase());
                newList.add(var);
            }
        }
        
        variables = newList.toArray(new String[0]);
    }  
}
