/*
 * Boots the Spring application context for the metric service, turning on @Async method execution
 * and registering servlet components found by scanning this package.
 */
package com.ixnodor.aops.metric;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * <p>
 * 指标服务启动类
 * </p>
 *
 */
@SpringBootApplication
@EnableAsync
@ServletComponentScan
public class MetricServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(MetricServerApplication.class, args);
    }

}
