package com.ixnodor.aops.metric.model.metadata;

import com.ixnodor.aops.metric.model.MetricMetadata;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 模板指标：指标定义加上所属的模板指标分组
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TemplateMetricMetadata extends MetricMetadata {

    /**
     * 模板指标分组id
     */
    private Long groupId;
}
