/*
 * Customises Spring MVC in two ways: it replaces the default request mapping with
 * CustomRequestMappingHandlerMapping, and it puts a write-only copy of the Jackson converter at
 * the head of the converter list. The copy reuses the existing converter's ObjectMapper, so
 * serialisation settings stay the same.
 */
package com.ixnodor.aops.metric.configuration;

import com.ixnodor.aops.metric.common.CustomRequestMappingHandlerMapping;

import java.lang.reflect.Type;
import java.util.List;

import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 用 CustomRequestMappingHandlerMapping 作为请求映射，@ApiVersion 按 /api/v{n} 中的版本选择处理方法
 */
@Configuration
public class WebMvcConfiguration {

    @Bean
    public WebMvcRegistrations apiVersionWebMvcRegistrations() {
        // Boot's MVC auto-configuration asks this registration for the handler mapping instead of
        // creating the stock one.
        return new WebMvcRegistrations() {
            @Override
            public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
                return new CustomRequestMappingHandlerMapping();
            }
        };
    }

    /**
     * 写出时 JSON 转换器排在 String 转换器之前：ResponseResultHandlerAdvice 把返回 String 的方法（如数据源 refresh）的结果包成
     * ResponseResult，只有 JSON 转换器能写出它；读 @RequestBody String 仍由 String 转换器负责
     */
    @Bean
    public WebMvcConfigurer jsonBeforeStringConverter() {
        return new WebMvcConfigurer() {
            @Override
            public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
                // When no Jackson converter is registered, nothing is added; inserting at index 0
                // puts this copy ahead of the String converter for every response it can write.
                converters.stream().filter(c -> c instanceof MappingJackson2HttpMessageConverter).findFirst().ifPresent(json ->
                        converters.add(0, new MappingJackson2HttpMessageConverter(((MappingJackson2HttpMessageConverter) json).getObjectMapper()) {
                            @Override
                            public boolean canRead(Class<?> clazz, MediaType mediaType) {
                                // Both read overloads refuse, so request bodies fall through to
                                // the later converters, the original Jackson converter included.
                                return false;
                            }

                            @Override
                            public boolean canRead(Type type, Class<?> contextClass, MediaType mediaType) {
                                return false;
                            }
                        }));
            }
        };
    }
}
