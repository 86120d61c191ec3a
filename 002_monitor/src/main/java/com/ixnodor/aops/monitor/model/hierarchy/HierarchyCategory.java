package com.ixnodor.aops.monitor.model.hierarchy;

import com.ixnodor.aops.monitor.model.config.HierarchyConfig;
import com.ixnodor.aops.monitor.util.JsonMapperUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 层级拓扑分类. value and valueStr (the stored json of value) are kept in step by their setters,
 * so copying valueStr from the entity also fills value and the other way round.
 */
@Data
public class HierarchyCategory {

    private Long id;

    private Long accountId;

    private String name;

    /**
     * 排序
     */
    private Integer seq;

    private HierarchyConfig value;

    @JsonIgnore
    private String valueStr;

    /**
     * A non-null value is also written to valueStr.
     */
    public void setValue(HierarchyConfig value) {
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
            this.value = JsonMapperUtils.parse(valueStr, HierarchyConfig.class);
        }
    }
}
