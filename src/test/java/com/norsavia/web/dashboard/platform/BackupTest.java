/*
 * Checks the scheduled backup job, which writes zipped database scripts to web/db/backups/daily,
 * monthly and yearly, named by the two-digit day, the two-digit month and the four-digit year. The
 * test finds the hourly task among all scheduled tasks and waits for its start-up run. It then
 * runs the task directly to see which files it writes and which aged ones it replaces.
 */
package com.norsavia.web.dashboard.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.Role;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.config.Task;
import org.springframework.scheduling.config.TaskExecutionOutcome;

class BackupTest extends DashboardTestBase {

    @Autowired
    List<ScheduledTaskHolder> taskHolders;

    @Test
    void hourlyCheckWritesDailyMonthlyAndYearlyScripts() throws Exception {
        // Creates a user whose name is then looked for in each dumped script.
        user("pf_backup", Role.USER);
        // The task is matched by the end of its description string; orElseThrow fails the test if
        // no holder has it.
        Task check = taskHolders.stream().flatMap(h -> h.getScheduledTasks().stream()).map(ScheduledTask::getTask)
                .filter(t -> t.toString().endsWith("BackupScheduler.hourlyBackupCheck")).findFirst().orElseThrow();
        // the scheduler runs the check once at start; let that run end first
        long deadline = System.currentTimeMillis() + 20000;
        // Without this wait, the start-up run could still be writing while today's files are
        // deleted below.
        while (check.getLastExecutionOutcome().status() != TaskExecutionOutcome.Status.SUCCESS
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertThat(check.getLastExecutionOutcome().status()).isEqualTo(TaskExecutionOutcome.Status.SUCCESS);

        Date now = new Date();
        // Names follow the current date in the JVM's default time zone.
        Path backups = HOME.resolve("web/db/backups");
        Path daily = backups.resolve("daily/" + new SimpleDateFormat("dd").format(now) + ".zip");
        Path monthly = backups.resolve("monthly/" + new SimpleDateFormat("MM").format(now) + ".zip");
        Path yearly = backups.resolve("yearly/" + new SimpleDateFormat("yyyy").format(now) + ".zip");
        // Deleting today's files first means the direct run below must write all three afresh.
        Files.deleteIfExists(daily);
        Files.deleteIfExists(monthly);
        Files.deleteIfExists(yearly);

        check.getRunnable().run();
        for (Path backup : List.of(daily, monthly, yearly)) {
            assertThat(script(backup)).contains("CREATE").contains("pf_backup");
        }

        // a daily backup is kept for 2 days, a monthly one for about 2 months, a yearly one for good
        aged(daily, Duration.ofDays(1));
        aged(monthly, Duration.ofDays(61));
        aged(yearly, Duration.ofDays(400));
        // After back-dating, only the 61-day-old monthly file is rewritten; the daily file at 1
        // day and the yearly file at 400 days keep "old".
        check.getRunnable().run();
        assertThat(daily).hasContent("old");
        assertThat(script(monthly)).contains("CREATE").contains("pf_backup");
        assertThat(yearly).hasContent("old");
    }

    /**
     * Replaces the content with "old" and moves the modification time back by age, so a rewritten
     * file is told apart by its content.
     */
    private static void aged(Path file, Duration age) throws IOException {
        Files.writeString(file, "old");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(age)));
    }

    /**
     * Returns the text of the first zip entry, and fails if the archive has no entries.
     */
    private static String script(Path zip) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            assertThat(entries.getNextEntry()).isNotNull();
            return new String(entries.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
