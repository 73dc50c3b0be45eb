// Stand-in for the platform's library: what an ApplicationListenerClient is told. updates holds
// the applications that are new or changed, deletes the paths of the ones that are gone. Returning
// false stops the client listening.
package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;

public interface ApplicationListener {

    boolean applicationsUpdated(ApplicationInfo[] updates, String[] deletes);
}
