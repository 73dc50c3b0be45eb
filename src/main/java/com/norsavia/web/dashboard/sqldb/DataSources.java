/*
 * Builds and caches named HikariCP connection pools from the datasources section of
 * cfg/sqlsources.conf under the platform web directory. getConfig parses that file again whenever
 * its modification time is newer than at the last load, so option lookups and the name list see
 * edits without a restart. getDataSource builds a pool the first time a name is requested and
 * keeps it, so later edits to the file do not change a pool that already exists. The methods that
 * call getConfig run under the class lock, which guards the cached config and the pool map.
 */
package com.norsavia.web.dashboard.sqldb;

import com.norsavia.common.PlatformSettings;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.util.HashMap;

public class DataSources {
    /**
     * Last parsed config; it is null until the first call to getConfig.
     */
    private static Config config = null;
    /**
     * File modification time in milliseconds recorded at the last parse; each getConfig call
     * compares the file against it.
     */
    private static long configLoadTime = 0;
    /**
     * Pools keyed by the trimmed, upper-cased name; entries are never removed, so each pool stays
     * open for the life of the process.
     */
    private final static HashMap<String, HikariDataSource> sources = new HashMap<>();

    private static Config getConfig() {
        File confFile = new File(PlatformSettings.GetWebDirectory(), "cfg/sqlsources.conf");
        // For example, a load recorded at 1000 and a file now stamped 2000 cause a new parse,
        // while an unchanged stamp reuses the cached config.
        if (config == null || configLoadTime < confFile.lastModified()) {
            configLoadTime = confFile.lastModified();
            config = ConfigFactory.parseFile(confFile);
        }
        return config;
    }

    /**
     * maximumPoolSize, minimumIdle and jdbcUrl are required, and getInt or getString throws when
     * one is missing; credentials and the four statement-cache settings are applied only when
     * present. The cache settings go to the driver as data source properties, not as pool
     * settings. The result is not cached here.
     */
    public static HikariDataSource getDataSourceFromConfig(String name, Config conf) {
        HikariConfig jdbcConfig = new HikariConfig();
        jdbcConfig.setPoolName(name);
        jdbcConfig.setMaximumPoolSize(conf.getInt("maximumPoolSize"));
        jdbcConfig.setMinimumIdle(conf.getInt("minimumIdle"));
        jdbcConfig.setJdbcUrl(conf.getString("jdbcUrl"));
        if(conf.hasPath("username")) {
            jdbcConfig.setUsername(conf.getString("username"));

        }
        if(conf.hasPath("password")) {
            jdbcConfig.setPassword(conf.getString("password"));
        }
        if(conf.hasPath("cachePrepStmts")) {
            jdbcConfig.addDataSourceProperty( "cachePrepStmts" , conf.getBoolean("cachePrepStmts") );
        }
        if(conf.hasPath("prepStmtCacheSize")) {
            jdbcConfig.addDataSourceProperty( "prepStmtCacheSize" , conf.getInt("prepStmtCacheSize") );
        }
        if(conf.hasPath("prepStmtCacheSqlLimit")) {
            jdbcConfig.addDataSourceProperty( "prepStmtCacheSqlLimit" , conf.getInt("prepStmtCacheSqlLimit") );
        }
        if(conf.hasPath("useServerPrepStmts")) {
            jdbcConfig.addDataSourceProperty( "useServerPrepStmts" , conf.getBoolean("useServerPrepStmts") );
        }
        return new HikariDataSource(jdbcConfig);
    }

    public synchronized static HikariDataSource getDataSource(String name) {
        // The name is trimmed and upper-cased for the cache key only, so " db1 " and "DB1" share
        // an entry, while the config path below uses the name exactly as passed.
        HikariDataSource ds = sources.get(name.trim().toUpperCase());
        if (ds == null) {
            Config dsConf = getConfig().getConfig("datasources." + name);
            if (dsConf != null) {
                ds = getDataSourceFromConfig(name, dsConf);
                sources.put(name.trim().toUpperCase(), ds);
            }
        }
        return ds;
    }

    public synchronized static boolean replaceNewLinesInStringValue(String name) {
        return getBooleanOption(name, "replaceNewLinesInStringValue");
    }

    public synchronized static boolean removeBackQuoteInStringValue(String name) {
        return getBooleanOption(name, "removeBackQuoteInStringValue");
    }

    /**
     * Returns false when either the source block or the flag is absent; a present value that is
     * not boolean makes getBoolean throw.
     */
    private static boolean getBooleanOption(String name, String option) {
        Config root = getConfig();
        String dsPath = "datasources." + name;
        if (!root.hasPath(dsPath)) {
            return false;
        }
        Config dsConf = root.getConfig(dsPath);
        if (dsConf.hasPath(option)) {
            return dsConf.getBoolean(option);
        }
        return false;
    }

    public synchronized static String[] getDataSourceNames() {
        // Throws when the config has no datasources section.
        return getConfig().getObject("datasources").keySet().toArray(new String[0]);
    }

    /**
     * Prints each configured source name on its own line.
     */
    public static void main(String[] args) {
        String[] dsNames = DataSources.getDataSourceNames();
        for (String dsName : dsNames) {
            System.out.println(dsName);
        }
    }
}
