/*
 * Provides the Beetl GroupTemplate bean. It uses a string resource loader, so template text is
 * passed in directly rather than read from files. It also names an error handler class that
 * rethrows template errors.
 */
package com.ixnodor.aops.metric.configuration;

import java.io.IOException;

import org.beetl.core.GroupTemplate;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeetlTemplateConfig {
    private static final Logger log = LoggerFactory.getLogger(BeetlTemplateConfig.class);

    @Bean
    public GroupTemplate getGroupTemplate() {
        StringTemplateResourceLoader resourceLoader = new StringTemplateResourceLoader();
        org.beetl.core.Configuration cfg = null;
        try {
            cfg = org.beetl.core.Configuration.defaultConfiguration();
            cfg.setErrorHandlerClass("org.beetl.core.ReThrowConsoleErrorHandler");
        } catch (IOException e) {
            // On failure this only logs, and cfg stays null when it is handed to the GroupTemplate
            // constructor below.
            log.error("build beetl GroupTemplate error: {}", e);
        }
        return new GroupTemplate(resourceLoader, cfg);
    }
}
