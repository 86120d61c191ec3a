/*
 * Supplies the Spring GroupTemplate bean through which Beetl renders templates held in strings.
 * The template is built on Beetl's default configuration, with ReThrowConsoleErrorHandler set as
 * its error handler.
 */
package com.ixnodor.aops.monitor.configuration;

import java.io.IOException;

import org.beetl.core.GroupTemplate;
import org.beetl.core.resource.ClasspathResourceLoader;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TemplateConfigration {

	private static final Logger log = LoggerFactory.getLogger(TemplateConfigration.class);
	
    @Bean
    public GroupTemplate getGroupTemplate(){
        new ClasspathResourceLoader("templates");
        org.beetl.core.Configuration beetlConfiguration = null;
		try {
			// If loading the default configuration throws IOException, the error is logged and
			// beetlConfiguration is still null when it is handed to the GroupTemplate below.
			beetlConfiguration = org.beetl.core.Configuration.defaultConfiguration();
			beetlConfiguration.setErrorHandlerClass("org.beetl.core.ReThrowConsoleErrorHandler");
		} catch (IOException e) {
			log.error("Template init error {}." , e);
		}

        StringTemplateResourceLoader stringResourceLoader = new StringTemplateResourceLoader();

        GroupTemplate groupTemplate = new GroupTemplate(stringResourceLoader ,beetlConfiguration);

        return groupTemplate;
    }

}
