// Stand-in for the platform's library: the history of one tag, its values in time order.
package com.norsavia.histdb.client;

public class HistoricalTagValues {

    public String tagName;
    public HistoricalValue[] values;
}
