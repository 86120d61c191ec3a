/*
 * Collects filters for listing metric metadata in an account, plus sort field and direction;
 * accountId is primitive, so it defaults to zero rather than null.
 */
package com.ixnodor.aops.metric.model;

import com.ixnodor.aops.metric.enums.SortTypeEnum;

import lombok.Data;
import lombok.ToString;

import java.util.List;

@Data
@ToString
public class MetaDataListParam {
    private long accountId;
    private List<Long> metricIds;
    private String metricName;
    private Integer metricScope;
    private String metricModel;
    private String targetName;
    private Integer isDeleted;
    private String[] tagIds;
    private String sortField;
    private SortTypeEnum sortType;
}
