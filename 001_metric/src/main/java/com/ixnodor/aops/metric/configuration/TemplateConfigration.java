/*
 * Creates the shared Beetl GroupTemplate, configured with Beetl's ReThrowConsoleErrorHandler and a
 * string resource loader, so callers render template text they supply directly.
 */
package com.ixnodor.aops.metric.configuration;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;
import org.beetl.core.GroupTemplate;
import org.beetl.core.resource.ClasspathResourceLoader;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 模板配置类
 *
 */
@Configuration
@Slf4j
public class TemplateConfigration {
    @Bean
    public GroupTemplate getGroupTemplate() {
        ClasspathResourceLoader classpathResourceLoader = new ClasspathResourceLoader("templates");
        org.beetl.core.Configuration configuration = null;
        try {
            // If loading the default configuration throws IOException, the error is only logged
            // and configuration stays null when it is passed to GroupTemplate below.
            configuration = org.beetl.core.Configuration.defaultConfiguration();
            configuration.setErrorHandlerClass("org.beetl.core.ReThrowConsoleErrorHandler");
        } catch (IOException e) {
            log.error("Template init error {}.", e);
        }
        StringTemplateResourceLoader stringResourceLoader = new StringTemplateResourceLoader();
        // The string loader means a template key is the template text itself, not a path under the
        // templates directory.
        GroupTemplate gt = new GroupTemplate(stringResourceLoader, configuration);
        return gt;
    }
}
