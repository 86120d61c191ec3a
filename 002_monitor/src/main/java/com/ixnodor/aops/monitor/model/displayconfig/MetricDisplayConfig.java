package com.ixnodor.aops.monitor.model.displayconfig;

import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.function.Consumer;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 指标显示配置. value and valueStr (the stored json of value) are kept in step by their setters,
 * so copying valueStr from the entity also fills value and the other way round.
 */
@Data
public class MetricDisplayConfig {

    private Long id;

    private Long accountId;

    private Long userId;

    private String modelId;

    private List<DisplayConfig> value;

    @JsonIgnore
    private String valueStr;

    /**
     * Runs the consumer on a new instance and returns it.
     */
    public static MetricDisplayConfig build(Consumer<MetricDisplayConfig> consumer) {
        MetricDisplayConfig config = new MetricDisplayConfig();
        consumer.accept(config);
        return config;
    }

    /**
     * A non-null list is also written to valueStr.
     */
    public void setValue(List<DisplayConfig> value) {
        this.value = value;
        if (null != value) {
            this.valueStr = JsonMapperUtils.toJSONString(value);
        }
    }

    /**
     * A non-empty string is also parsed into value.
     */
    public void setValueStr(String valueStr) {
        this.valueStr = valueStr;
        if (StringUtils.isNotEmpty(valueStr)) {
            this.value = JsonMapperUtils.parseList(valueStr, DisplayConfig.class);
        }
    }
}
