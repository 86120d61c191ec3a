/*
 * Bundles the inputs for a Micrometer meter: name, tags, one numeric value and expected duration
 * bounds.
 */
package com.ixnodor.aops.metric.model.custommetric;

import io.micrometer.core.instrument.Tag;

import lombok.Data;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/**
 * 自定义 metric 对象：名称、标签与取值
 */
@Data
public class CustomMeticParam {

    private String name;

    private List<Tag> tags;

    /**
     * 计数器的增量、仪表的取值
     */
    private double median;

    /**
     * 直方图/摘要的最小、最大期望值
     */
    private Duration min;

    private Duration max;

    /**
     * Lets callers set fields in one lambda.
     */
    public static CustomMeticParam build(Consumer<CustomMeticParam> consumer) {
        // The consumer runs on a fresh object, so fields it does not set keep defaults: null
        // references and 0.0 for median.
        CustomMeticParam customMeticParam = new CustomMeticParam();
        consumer.accept(customMeticParam);
        return customMeticParam;
    }
}
