package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.enums.multiDimension.AggFuncEnum;
import com.ixnodor.aops.monitor.model.DimensionConfig;
import lombok.Data;

import java.util.List;

/**
 * 多维度任务提交
 */
@Data
public class MultiDimensionAlgorithmTaskSubmitVo {


    /**
     * 算法名称
     */
    private String algorithmGenericName;


    /**
     * 关联监控告警ID
     */
    private String alertId;


    /**
     * 指标 key
     */
    private String metricKey;


    /**
     * 指标聚合函数
     */
    private AggFuncEnum aggFuncEnum;


    /**
     * 周期 粒度
     */
    private String metricInterval;


    /**
     * 指标维度配置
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
     * 异常点时间
     */
    private Long abnormalTime;


    /**
     * 维度表名
     */
    private String dimensionTable;


    /**
     * 算法参数
     */
    private String algorithmParameterStr;


    /**
     * 分析维度
     */
    private List<String> analysisimension;


}
