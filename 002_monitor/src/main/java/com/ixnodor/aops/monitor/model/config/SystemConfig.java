/*
 * Stores one configuration entry whose value is kept in two linked forms, a JSON string and a
 * parsed object. Each setter fills in the other form.
 */
package com.ixnodor.aops.monitor.model.config;

import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

import lombok.Data;
import org.apache.dubbo.common.utils.StringUtils;

@Data
public class SystemConfig {
    /**
     * 配置key
     */
    private String configKey;

    /**
     * 配置key对应的value值（json格式）
     */
    @JsonIgnore
    private String configValueStr;

    /**
     * configValue与configValueStr相同，只不过类型不同，configValue为Map<String, Object>
     */
    private Object configValue;

    /**
     * 配置描述
     */
    private String configDescription;

    /**
     * Serializes the value into configValueStr only while that string is empty. A string set
     * earlier is kept, and a null value leaves it untouched.
     */
    public void setConfigValue(Object configValue) throws JsonProcessingException {
        this.configValue = configValue;
        if (null != configValue && StringUtils.isEmpty(configValueStr)) {
            configValueStr = JsonMapperUtils.toJSONString(configValue);
        }
    }

    /**
     * Parses a non-empty string into a Map and replaces configValue. An empty or null string
     * leaves configValue as it was.
     */
    public void setConfigValueStr(String configValueStr) throws JsonProcessingException {
        this.configValueStr = configValueStr;
        if (StringUtils.isNotEmpty(configValueStr)) {
            configValue = JsonMapperUtils.parse(configValueStr, Map.class);
        }
    }
}
