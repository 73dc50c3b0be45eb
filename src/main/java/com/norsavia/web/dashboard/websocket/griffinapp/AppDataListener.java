/*
 * Callback through which an app connection passes one update thread's new live values on to its
 * consumer.
 */
package com.norsavia.web.dashboard.websocket.griffinapp;

import com.norsavia.design.runtime.data.ILiveData;

public interface AppDataListener
{
    public void appDataUpdated(String appName, String updateThreadName, ILiveData[] variables);
}
