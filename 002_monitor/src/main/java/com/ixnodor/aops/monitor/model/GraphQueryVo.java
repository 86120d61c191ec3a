/*
 * Request bean for a metric graph query: it names the target, metric and dimensions and gives
 * start and end times and int type codes.
 */
package com.ixnodor.aops.monitor.model;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@Data
@ApiModel
public class GraphQueryVo {
	private String callChainId;
	/**
	 * 节点ID
	 */
	private String nodeId;

	private String ciId;
	/**
	 * 指标id
	 */
	private Long metricId;

	/**
	 * model id
	 */
	private String modelId;

	/**
	 * metric key
	 */
	private String metricKey;

	/**
	 * 监控目标名称
	 */
	private String targetName;

	/**
	 * 维度配置
	 */
	private DimensionConfig dimensionConfig;


	/**
	 * 开始时间
	 */
	private Long startTime;

	/**
	 * 结束时间
	 */
	private Long endTime;

	/**
	 * 指标类型
	 */
	private int metricType;

	/**
	 * 聚合类型
	 */
	private int aggType;
}
