// Stand-in for the platform's library: the licence the real-time tag database runs under, and
// how many IO (tags) it holds. An expiry date of 0 means none.
package com.norsavia.memdb.client;

public class LicenseInfo {

    private final long expiryDate;
    private final int maxIOLicensed;
    private final int ioUsed;
    private final String licenseTypeString;
    private final String licenseeName;

    public LicenseInfo(long expiryDate, int maxIOLicensed, int ioUsed, String licenseTypeString, String licenseeName) {
        this.expiryDate = expiryDate;
        this.maxIOLicensed = maxIOLicensed;
        this.ioUsed = ioUsed;
        this.licenseTypeString = licenseTypeString;
        this.licenseeName = licenseeName;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public int getMaxIOLicensed() {
        return maxIOLicensed;
    }

    public int getIoUsed() {
        return ioUsed;
    }

    public String getLicenseTypeString() {
        return licenseTypeString;
    }

    public String getLicenseeName() {
        return licenseeName;
    }
}
