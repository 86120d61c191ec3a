/*
 * Holds a monitoring time window, weekday settings and no-data alert settings. Two setters fill in
 * dependent fields, so dayOfWeeks and noDataTimeWindowSeconds depend on the order in which
 * properties are set.
 */
package com.ixnodor.aops.monitor.model.monitorrule;

import com.ixnodor.aops.monitor.util.TimeIntervalUtils;
import com.google.common.collect.Lists;

import java.time.DayOfWeek;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 监控配置
 */
@Data
public class MonitorConfig {
    /**
     * 监控启动延迟
     */
    private int delay;

    /**
     * 是否启用监控，true表示启用
     */
    private boolean monitorFlag;

    /**
     * 监控时间段统一开始时间，24小时制。如12表示12:00
     */
    private int monitorStartHour;

    /**
     * 监控时间段统一开始时间，24小时制。如30表示12:30
     */
    private int monitorStartMinute;

    /**
     * 监控时间段结束时间，24小时制。如12表示12:00
     */
    private int monitorEndHour;

    /**
     * 监控时间段结束时间，24小时制。如30表示12:30
     */
    private int monitorEndMinute;

    /**
     * 是否启用周末时间段或计算规则，true表示周末时间段规则有效
     */
    private boolean weekendFlag;

    public void setWeekendFlag(boolean weekendFlag) {
        this.weekendFlag = weekendFlag;
        // Only true replaces dayOfWeeks with Saturday and Sunday. False keeps the current list,
        // and a dayOfWeeks set afterwards overrides the weekend list.
        if (weekendFlag) {
            /*周六、日*/
            this.dayOfWeeks = Lists.newArrayList( DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);
        }
    }
    /**
     * 星期有效设置
     */
    private List<DayOfWeek> dayOfWeeks;
    /**
     * 是否无数据告警
     */
    private Integer isNoData;
    /**
     * 无数据时间窗口
     */
    private String  noDataTimeWindow;

    /**
     * 无数据时间窗口（秒）
     */
    private Long noDataTimeWindowSeconds;

    public void setNoDataTimeWindow(String noDataTimeWindow) {
        // Null or empty input is ignored, which keeps both the previous string and its seconds.
        // Otherwise noDataTimeWindowSeconds is recomputed through TimeIntervalUtils.toSeconds so
        // that the two fields stay in step.
        if (StringUtils.isNotEmpty(noDataTimeWindow)) {
            this.noDataTimeWindow = noDataTimeWindow;
            this.noDataTimeWindowSeconds = TimeIntervalUtils.toSeconds(noDataTimeWindow);
        }
    }

    /**
     * 无数据告警等级
     */
    private String noDataAlertLevel;
}
