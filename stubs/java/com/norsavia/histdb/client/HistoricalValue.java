// Stand-in for the platform's library: one value of a tag's history at a time in epoch
// milliseconds. The value is a Double, a String, a Boolean or null where there is none.
package com.norsavia.histdb.client;

public class HistoricalValue {

    public long time;
    public Object value;

    public HistoricalValue(long time, Object value) {
        this.time = time;
        this.value = value;
    }
}
