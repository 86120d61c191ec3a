/*
 * Holds one monitor rule's settings: delay, an on/off switch, a daily window as start and end hour
 * and minute, the weekdays to watch, no-data alerting and joint rules with other rules. Lombok
 * generates the accessors, but two setters are hand-written so that setting one field also fills
 * in another.
 */
package com.ixnodor.aops.metric.model.monitorrule;

import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.google.common.collect.Lists;

import java.time.DayOfWeek;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 监控配置
 *
 */
@Data
public class MonitorConfig {
    /**
     * 延迟
     */
    private int delay;

    /**
     * 是否监控开关
     */
    private boolean monitorFlag;

    /**
     * 监控开始时间，HH
     */
    private int monitorStartHour;

    /**
     * 监控开始时间，mm
     */
    private int monitorStartMinute;

    /**
     * 监控结束时间，HH
     */
    private int monitorEndHour;

    /**
     * 监控结束时间，mm
     */
    private int monitorEndMinute;

    /**
     * 是否周末开启
     */
    private boolean weekendFlag;

    /**
     * 每周监控的日期
     */
    private List<DayOfWeek> dayOfWeeks;

    /**
     * 是否无数据监控
     */
    private Integer isNoData;

    /**
     * 无数据监控时长
     */
    private String noDataTimeWindow;

    /**
     * 无数据监控时长，单位：秒
     */
    private Long noDataTimeWindowSeconds;

    /**
     * 无数据级别
     */
    private String noDataAlertLevel;

    /**
     * 与其他规则的联合规则配置
     */
    private List<MonitorJointRuleConfig> ruleValue;

    /**
     * 触发方式
     */
    private Integer triggerType;


    /**
     * Null or empty input is ignored, so the text and its seconds keep their earlier values;
     * otherwise the seconds are recomputed so the two stay in step.
     */
    public void setNoDataTimeWindow(String noDataTimeWindow) {
        if (StringUtils.isNotEmpty(noDataTimeWindow)) {
            this.noDataTimeWindow = noDataTimeWindow;
            this.noDataTimeWindowSeconds = TimeIntervalUtils.toSeconds(noDataTimeWindow);
        }
    }

    /**
     * True replaces any earlier day list with Saturday and Sunday, so a later setDayOfWeeks call
     * wins; false leaves the list as it was.
     */
    public void setWeekendFlag(boolean weekendFlag) {
        this.weekendFlag = weekendFlag;
        if (weekendFlag) {
            this.dayOfWeeks = Lists.newArrayList(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);
        }
    }
}
