/*
 * Exposes the alert template language property, which defaults to zh_CH when unset; Lombok @Data
 * generates its accessors.
 */
package com.ixnodor.aops.metric.configuration;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 国际化配置
 *
 */
@Data
@Configuration
public class InternationalConfiguration {

    private @Value("${alert.template.language:zh_CH}") String alertTemplateLanguage;
}
