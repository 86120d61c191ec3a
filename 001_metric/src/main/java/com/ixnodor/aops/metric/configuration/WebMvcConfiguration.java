package com.ixnodor.aops.metric.configuration;

import com.ixnodor.aops.metric.common.CustomRequestMappingHandlerMapping;

import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 用 CustomRequestMappingHandlerMapping 作为请求映射，@ApiVersion 按 /api/v{n} 中的版本选择处理方法
 */
@Configuration
public class WebMvcConfiguration {

    @Bean
    public WebMvcRegistrations apiVersionWebMvcRegistrations() {
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new CustomRequestMappingHandlerMapping();
            }
        };
    }
}
