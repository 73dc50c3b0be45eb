/*
 * Snapshot of runtime and license details, exposed through getters. getInfo borrows a connection
 * from the memory-database pool and reads its license info. It copies the Java version, expiry,
 * licensed and used IO counts, license type and licensee into a new instance. The private
 * constructor makes getInfo the only way to obtain one. The Griffin and web versions are fixed
 * strings, and webVersion alone has a setter.
 */
package com.norsavia.web.dashboard.info.models;

import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.client.LicenseInfo;

import java.io.IOException;

public class GriffinPlatformInfo {
	
	public static GriffinPlatformInfo getInfo() throws Exception {
		GriffinPlatformInfo retval = new GriffinPlatformInfo();
		LicenseInfo license = getLicenseInfo();
		
		retval.javaVersion = System.getProperty("java.version");
		retval.expiryTime = license.getExpiryDate();
		retval.ioLicensed = license.getMaxIOLicensed();
		retval.ioUsed = license.getIoUsed();
		retval.licenseType = license.getLicenseTypeString();
		retval.licenseeName = license.getLicenseeName();
		
		return retval;
	}
	
	private GriffinPlatformInfo() {
	
	}
	
	private String javaVersion = "";
	
	public String getJavaVersion() {
		return javaVersion;
	}
	
	/**
	 * Final and set only here, so every instance reports the same value.
	 */
	private final String griffinVersion = "2.11.8";
	
	public String getGriffinVersion() {
		return griffinVersion;
	}
	
	private String webVersion = "1.5.4";
	
	public String getWebVersion() {
		return webVersion;
	}
	
	public void setWebVersion(String webVersion) {
		this.webVersion = webVersion;
	}
	
	private String licenseeName = "";
	
	public String getLicenseeName() {
		return licenseeName;
	}
	
	private String licenseType = "";
	
	
	public String getLicenseType() {
		return licenseType;
	}
	

	private long expiryTime = 0;	
	
	public long getExpiryTime() {
		return expiryTime;
	}
	

	private int ioLicensed = 0;	
	
	public int getIoLicensed() {
		return ioLicensed;
	}
	

	private int ioUsed = 0;	
	
	public int getIoUsed() {
		return ioUsed;
	}
	
	private static LicenseInfo getLicenseInfo() throws IOException {
		// The connection is closed when the block exits, including when getLicenseInfo throws; the
		// IOException then reaches the controller's handler.
		try(GriffinMemDBConnection client = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			return client.getLicenseInfo();
		}
	}
	

}
