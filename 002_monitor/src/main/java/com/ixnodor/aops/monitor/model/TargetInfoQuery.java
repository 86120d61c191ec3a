package com.ixnodor.aops.monitor.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 指标请求参数
 *
 */
@Data
@EqualsAndHashCode
@ToString
public class TargetInfoQuery {

    /**
     * 模型ID
     */
    private String modelId;

    /**
     * CI的ID
     */
    private String ciId;

    /**
     * 指标英文名称
     */
    private String targetName;

    /**
     * 调用链ID
     */
    private String callChainId;

    /**
     * 拓扑节点IDs
     */
    private String nodeId;

    /**
     * 列表类型，1：显示所有指标，0：只显示潜在可用的属性
     */
    private int listType = 1;
    /**
     * 指标类型，1:关注指标 0：获取非关注指标
     */
    private int followType;
    /**
     * 当前时间
     */
    private long currentTime = System.currentTimeMillis();

    /**
     * 分页使用:当前页
     */
    private Integer pageNum;

    /**
     * 分页使用:每页显示
     */
    private Integer pageSize;


    /**
     * 开始时间
     */
    private Long startTime;

    /**
     * 结束时间
     */
    private Long endTime;


    /**
     * 查询模板ElasticSearchID
     */
    private String searchTemplateId;




    /**
     * 指标的完整的调用链路径
     */
    private List<List<String>> pathCiIds;

}
