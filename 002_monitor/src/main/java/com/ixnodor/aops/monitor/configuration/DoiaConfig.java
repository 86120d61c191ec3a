/*
 * Holds the dynamic baseline settings as refreshable configuration with Lombok accessors: whether
 * dynamic prediction is on (default false) and a prediction value that defaults to 15.
 */
package com.ixnodor.aops.monitor.configuration;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * 动态基线配置
 *
 **/
@RefreshScope
@Data
@Configuration
public class DoiaConfig {
    @Value("${doia.dynamic.prediction.status:false}")
    private boolean dynamicPredictionStatus;

    @Value("${doia.dynamic.prediction.value:15}")
    private int dynamicPredictionValue;
}
