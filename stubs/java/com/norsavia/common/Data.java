// Stand-in for the platform's library: one timestamped value of a real-time tag with its status.
// Type codes: 0 number (Double), 1 number array (double[]), 2 string (String), 3 string array
// (String[]). Status 0 is good; the callers write 2 for a bad value.
package com.norsavia.common;

public class Data {

    public static final byte TYPE_NUMBER = 0;
    public static final byte TYPE_NUMBER_ARRAY = 1;
    public static final byte TYPE_STRING = 2;
    public static final byte TYPE_STRING_ARRAY = 3;

    private final long time;
    private final byte type;
    private final Object value;
    private final int status;

    public Data(long time, double value, int status) {
        this(time, TYPE_NUMBER, (Object)value, status);
    }

    public Data(long time, byte type, double[] value, int status) {
        this(time, type, (Object)value, status);
    }

    public Data(long time, byte type, String value, int status) {
        this(time, type, (Object)value, status);
    }

    public Data(long time, byte type, String[] value, int status) {
        this(time, type, (Object)value, status);
    }

    private Data(long time, byte type, Object value, int status) {
        this.time = time;
        this.type = type;
        this.value = value;
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public byte getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    /**
     * A Double, double[], String or String[] as the type says.
     */
    public Object getValue() {
        return value;
    }
}
