/*
 * Starts the Spring Boot dashboard with auto-configuration, component scanning and scheduled-task
 * processing enabled, by passing this class and the arguments to SpringApplication.
 */
package com.norsavia.web.dashboard;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class DashboardApplication {

    public static void main(String[] args) {
        SpringApplication.run(DashboardApplication.class, args);
    }
}
