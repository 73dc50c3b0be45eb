package com.norsavia.stubs.ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

/**
 * Stands in for an Active Directory domain controller: an UnboundID in-memory directory on a
 * loopback port, filled from an LDIF (entries with objectClass user, userPrincipalName, givenName,
 * sn, memberOf and a clear userPassword). Like AD it takes a bind as user@domain: the name is
 * turned into the DN of the entry with that userPrincipalName. No schema is enforced.
 * Run: main [port (10389)] [ldif (stubs/ad/sample.ldif)] [domain (dashboard.test)].
 */
public class ActiveDirectoryStandIn {

    public static InMemoryDirectoryServer start(int port, String ldifFile, String domain) throws LDAPException {
        String rootDn = "dc=" + domain.replace(".", ",dc=");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(rootDn);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                if (bind.getBindDN().contains("@")) {
                    SearchResultEntry entry = server[0].searchForEntry(rootDn, SearchScope.SUB,
                            Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
                    if (entry == null) {
                        throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
                    }
                    request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
                }
            }
        });
        server[0] = new InMemoryDirectoryServer(config);
        server[0].importFromLDIF(true, ldifFile);
        server[0].startListening();
        return server[0];
    }

    public static void main(String[] args) throws LDAPException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        String ldif = args.length > 1 ? args[1] : "stubs/ad/sample.ldif";
        String domain = args.length > 2 ? args[2] : "dashboard.test";
        InMemoryDirectoryServer server = start(port, ldif, domain);
        System.out.println("Active Directory stand-in for " + domain + " on ldap://127.0.0.1:" + server.getListenPort());
    }
}
