// Stand-in for the platform's library: the platform's folder layout. The home folder is taken from
// the system property "griffin.home", else the environment variable GRIFFIN_HOME, else the
// current directory; the other folders lie under it.
package com.norsavia.common;

import java.io.File;

public class PlatformSettings {

    public static final String HOME_PROPERTY = "griffin.home";
    public static final String HOME_ENV = "GRIFFIN_HOME";
    public static final String APPLICATION_EXTENSION = ".gapp";

    public static File GetHomeDirectory() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.isBlank()) {
            home = System.getenv(HOME_ENV);
        }
        if (home == null || home.isBlank()) {
            home = System.getProperty("user.dir");
        }
        return new File(home).getAbsoluteFile();
    }

    public static File GetWebDirectory() {
        return new File(GetHomeDirectory(), "web");
    }

    public static File GetDataLinkDirectory() {
        return new File(GetHomeDirectory(), "links");
    }

    /**
     * The application's file under home/apps. The name may be given with or without the ".gapp"
     * extension.
     */
    public static File GetApplicationFileFromName(String appName) {
        String fileName = appName.toLowerCase().endsWith(APPLICATION_EXTENSION) ? appName : appName + APPLICATION_EXTENSION;
        return new File(new File(GetHomeDirectory(), "apps"), fileName);
    }
}
