/*
 * Starts the Spring Boot application with asynchronous method execution turned on and with servlet
 * components, such as the @WebFilter logging filter, registered from the scanned packages.
 */
package com.ixnodor.aops.monitor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * <p>
 * 监控中心启动类
 * </p>
 *
 */
@SpringBootApplication
@EnableAsync
@ServletComponentScan
public class MonitorServerApplication {
	
    public static void main(String[] args) {
        SpringApplication.run(MonitorServerApplication.class, args);
    }

}
