package com.ixnodor.aops.monitor.configuration;

import com.ixnodor.aops.monitor.common.CustomRequestMappingHandlerMapping;
import com.ixnodor.aops.monitor.util.MyLocaleResolver;

import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Registers the versioned request mapping (/api/v1/..., matched by @ApiVersion) and the "lang" locale resolver.
 */
@Configuration
public class WebMvcConfiguration {

    @Bean
    public WebMvcRegistrations apiVersionMvcRegistrations() {
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new CustomRequestMappingHandlerMapping();
            }
        };
    }

    /**
     * The bean name must be "localeResolver" for the DispatcherServlet to pick it up.
     */
    @Bean(name = "localeResolver")
    public LocaleResolver localeResolver() {
        return new MyLocaleResolver();
    }
}
