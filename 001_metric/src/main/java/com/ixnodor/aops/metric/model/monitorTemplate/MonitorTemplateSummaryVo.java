/*
 * Serializable summary of a monitor template; Lombok generates accessors and only an all-args
 * constructor, so no no-arg constructor exists.
 */
package com.ixnodor.aops.metric.model.monitorTemplate;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MonitorTemplateSummaryVo implements Serializable {
    //监控ID
    private Long    monitorTemplateId;

    //图标
    private String  icon;

    //分组
    private String  groupName;

    //监控名称
    private String  monitorTemplateName;

    //描述
    private String  description;

    /**
     * Boxed Integer, so it can be null.
     */
    private Integer usedCount;
}
