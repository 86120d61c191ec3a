/*
 * Bundles the data one monitor check needs: raw metric points for the original series, and
 * comparison points keyed by a Long for expression comparison. Both collections are stored as
 * passed in, not copied, so the caller and this object share them.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.ixnodor.aops.metric.model.monitorrule.alert.AlertDataPoint;

import java.util.List;
import java.util.Map;

/**
 * 监控所需要的数据
 *
 */
public class MonitorData {
    /**
     * 用于原始指标的数据
     */
    private List<AlertDataPoint> originDatas;

    /**
     * 用于表达式对比的数据
     */
    private Map<Long, CompareDataPoint> compareDatas;

    public MonitorData(List<AlertDataPoint> originDatas, Map<Long, CompareDataPoint> compareDatas) {
        this.originDatas = originDatas;
        this.compareDatas = compareDatas;
    }

    public List<AlertDataPoint> getOriginDatas() {
        return originDatas;
    }

    public void setOriginDatas(List<AlertDataPoint> originDatas) {
        this.originDatas = originDatas;
    }

    public Map<Long, CompareDataPoint> getCompareDatas() {
        return compareDatas;
    }

    public void setCompareDatas(Map<Long, CompareDataPoint> compareDatas) {
        this.compareDatas = compareDatas;
    }
}
