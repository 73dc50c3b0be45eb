package com.norsavia.web.dashboard.backups;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.h2.tools.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Automatic H2 database backup scheduler.
 * 
 * Backups are created in: <webDirectory>/db/backups/
 * - daily/DD.zip: Daily backups by day number (01-31), replaced when older than 2 days
 * - monthly/MM.zip: Monthly backups by month number (01-12), replaced when older than ~2 months
 * - yearly/YYYY.zip: Yearly backups by year number, never replaced
 * 
 * NOTE: Only runs when an H2 database URL is configured.
 */
@Component
public class BackupScheduler {

    Logger logger = LoggerFactory.getLogger(BackupScheduler.class);
    
    @Value("${spring.datasource.url}")
    String url;
    
    @Value("${spring.datasource.username}")
    String user;
    
    @Value("${spring.datasource.password}")
    String pass;

    private void backupToFile(String backupFile) {
        try {
            Script.process(url, user, pass, backupFile, "", "compression zip");
        } catch (SQLException ex) {
            logger.error("Error taking backup", ex);
        }
    }
    
    /**
     * Check if we're using an H2 database (backups are skipped otherwise)
     */
    private boolean isH2Database() {
        return url.toLowerCase().startsWith("jdbc:h2");
    }
    
    /**
     * Runs every hour to manage all backup tiers:
     * - Daily: Creates backup if none exists for today's day number or it is older than 2 days
     * - Monthly: Creates backup if none exists for this month number or it is older than ~2 months
     * - Yearly: Creates backup if none exists for this year
     */
    @Scheduled(fixedDelay=3600000) // Check every hour
    public void hourlyBackupCheck() {
        if (!isH2Database()) {
            return; // Skip backups for non-H2 databases
        }
        dailyBackup();
        monthlyBackup();
        yearlyBackup();
    }
    
    /**
     * Yearly backup - runs on every check but only creates file if needed
     */
    public void yearlyBackup() {
        if (!isH2Database()) {
            return; // Skip backups for non-H2 databases
        }
        File dbFolder = new File(PlatformSettings.GetWebDirectory(), "db");
        File backupsFolder = new File(dbFolder, "backups");
        File yearlyFolder = new File(backupsFolder, "yearly");
        yearlyFolder.mkdirs();
        
        // Filename is just the year
        File backupFile = new File(yearlyFolder, new SimpleDateFormat("yyyy").format(new Date()) + ".zip");
        
        // Only backup once per year
        if (!backupFile.exists()) {
            backupToFile(backupFile.getAbsolutePath());
        }
    }

    /**
     * Monthly backup - runs on the 1st of each month at midnight
     */
    @Scheduled(cron="@monthly")
    public void monthlyBackup() {
        if (!isH2Database()) {
            return; // Skip backups for non-H2 databases
        }
        File dbFolder = new File(PlatformSettings.GetWebDirectory(), "db");
        File backupsFolder = new File(dbFolder, "backups");
        File monthlyFolder = new File(backupsFolder, "monthly");
        monthlyFolder.mkdirs();
        
        // Filename is just the month number (01-12), so the same month of a later year overwrites it
        File backupFile = new File(monthlyFolder, new SimpleDateFormat("MM").format(new Date()) + ".zip");
        
        // Only backup if file doesn't exist or is older than ~2 months
        long twoMonthsOld = System.currentTimeMillis() - 2 * 30 * 24 * 60 * 60 * 1000L; // ~2 months in ms
        if (!backupFile.exists() || backupFile.lastModified() < twoMonthsOld) {
            backupToFile(backupFile.getAbsolutePath());
        }
    }

    /**
     * Daily backup - runs at midnight
     */
    @Scheduled(cron="@daily")
    public void dailyBackup() {
        if (!isH2Database()) {
            return; // Skip backups for non-H2 databases
        }
        File dbFolder = new File(PlatformSettings.GetWebDirectory(), "db");
        File backupsFolder = new File(dbFolder, "backups");
        File dailyFolder = new File(backupsFolder, "daily");
        dailyFolder.mkdirs();
        
        // Filename is just the day number (01-31), so the same day of a later month overwrites it
        File backupFile = new File(dailyFolder, new SimpleDateFormat("dd").format(new Date()) + ".zip");
        
        // Only backup if file doesn't exist or is older than 2 days
        long twoDaysAgo = System.currentTimeMillis() - (2 * 24 * 60 * 60 * 1000L);
        if (!backupFile.exists() || backupFile.lastModified() < twoDaysAgo) {
            backupToFile(backupFile.getAbsolutePath());
        }
    }    
}
