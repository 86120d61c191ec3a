/*
 * Registers a single RestTemplate with default settings so other beans can inject one shared HTTP
 * client.
 */
package com.ixnodor.aops.metric.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class DataConfig {

    @Bean
    public RestTemplate initRestTemplate() {
        return new RestTemplate();
    }
}
