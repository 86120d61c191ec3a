/*
 * Computes one incremental run of a derived metric and sends the results to a Kafka topic. run()
 * sets the time range from the stored last execute time, the look-back window, the trigger last
 * time and the source metric's earliest or latest time. It then calls insertDerived, which walks
 * that range in windows, queries rows for each window by metric type and sends every row as JSON.
 * Only after insertDerived returns is the range end stored as the new last execute time. run(),
 * getMetricMaxTime and insertDerived all write the same param's start, end and time aggregation
 * function, so each later step reads values left by an earlier one.
 */
package com.ixnodor.aops.metric.job.derviedMetricCompute;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.enums.MetricTypeEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.CallChainAggregationMetricDataMapper;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.model.DerivedMetricParam;
import com.ixnodor.aops.metric.model.ExpressionItem;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.kafka.core.KafkaTemplate;

public class DerivedMetricComputeTask implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(DerivedMetricComputeTask.class);


    /**
     * The param this task works on; its start time, end time and time aggregation function are
     * overwritten during a run, so after run() they reflect the last window processed.
     */
    private DerivedMetricParam derivedMetricParam;
    private MetadataMapper metadataMapper;
    private OriginalMetadataMapper originalMetadataMapper;

    /**
     * Look-back in days from now: it is the start on a first run, and the start when the trigger
     * last time falls before it.
     */
    private long metricTimeRangeDay;
    /**
     * When the rest of a range, counted from a window start, fits within this many milliseconds,
     * it is done as one last window; otherwise windows are cut at UTC midnights, so this does not
     * cap a window's length.
     */
    private long eachAggMaxTimeRangeMs;

    /**
     * Passed to getMetricMaxTime, which stores them on the param as its time aggregation function.
     */
    private final static String MAX = "max";
    private final static String MIN = "min";

    private CallChainAggregationMetricDataMapper callChainAggregationMetricDataMapper;
    private KafkaTemplate<String, Object> kafkaTemplate;
    private String derivedMetricTopic;
    private String callChainDerivedMetricTopic;


    public DerivedMetricComputeTask(DerivedMetricParam derivedMetricParam, MetadataMapper metadataMapper, OriginalMetadataMapper originalMetadataMapper,
                                    long metricTimeRangeDay, long eachAggMaxTimeRangeMs,
                                    CallChainAggregationMetricDataMapper callChainAggregationMetricDataMapper,
                                    KafkaTemplate<String, Object> kafkaTemplate, String derivedMetricTopic, String callChainDerivedMetricTopic) {
        this.derivedMetricParam = derivedMetricParam;
        this.metadataMapper = metadataMapper;
        this.originalMetadataMapper = originalMetadataMapper;
        this.metricTimeRangeDay = metricTimeRangeDay;
        this.eachAggMaxTimeRangeMs = eachAggMaxTimeRangeMs;
        this.callChainAggregationMetricDataMapper = callChainAggregationMetricDataMapper;
        this.kafkaTemplate = kafkaTemplate;
        this.derivedMetricTopic = derivedMetricTopic;
        this.callChainDerivedMetricTopic = callChainDerivedMetricTopic;
    }



    /**
     * Leaves every reference field null and both longs at zero; run() then fails when it reads the
     * param's metric type, and the catch wraps that failure in BaseException.
     */
    public DerivedMetricComputeTask() {
    }
    @Override
    public void run() {
        try {
            log.debug("DerivedMetricComputeTask start, derivedMetricParam :{}", derivedMetricParam);
            Long startTime = 0L;
            //复合指标计算出模型列表
            if (MetricTypeEnum.COMPOUND_METRIC.getValue() == derivedMetricParam.getMetricType()) {
                derivedMetricParam.initCompoundParam();
            }

            // Null means no stored row yet, so the end of run() inserts one; zero is also treated
            // as a first run but takes the update path.
            Long lastExecuteTime = metadataMapper.getLastExecuteTime(derivedMetricParam.getId());
            //可拉取数据范围的起始时间
            long timeRangeBeginTime = System.currentTimeMillis() - metricTimeRangeDay * TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            // First run: start from the later of the look-back begin and the source metric's
            // earliest time, move past any time already recorded under the derived metric's own
            // code, then align down to the interval.
            if (null == lastExecuteTime || (lastExecuteTime == 0)) {
                startTime = timeRangeBeginTime;

                //如果是第一次执行且原始指标数据最早时间大于startTime，则限制原接指标拉取范围
                //取原始指标最小时间并更新
                derivedMetricParam.setStartTime(startTime);
                // The param's start is set just above so the minimum query sees the look-back
                // begin; this call also leaves "min" on the param until the later "max" call
                // replaces it.
                Long minTime = getMetricMaxTime(derivedMetricParam, MIN);
                if (minTime != null) {
                    if (minTime > timeRangeBeginTime) {
                        startTime = minTime;
                    }
                }
                //按指标编码查询单指标最大时间，大于startTime则更新
                DerivedMetricParam derivedMetricParamDto = new DerivedMetricParam();
                // A copy is queried so the param keeps its own metric key and type; it asks for
                // the latest time under the derived metric's code, treated as a single metric,
                // from the start found so far.
                BeanUtils.copyProperties(derivedMetricParam, derivedMetricParamDto);
                derivedMetricParamDto.setMetricKey(derivedMetricParam.getMetricCode());
                derivedMetricParamDto.setStartTime(startTime);
                derivedMetricParamDto.setMetricType(MetricTypeEnum.SINGLE_METRIC.getValue());
                Long metricMaxTime = getMetricMaxTime(derivedMetricParamDto, MAX);
                if (null != metricMaxTime && metricMaxTime > startTime) {
                    startTime = metricMaxTime;
                }

                // Example: interval 300000 and start 1,000,123,456 give 3333 whole intervals, so
                // start becomes 999,900,000.
                startTime = startTime / derivedMetricParam.getIntervalMs() * derivedMetricParam.getIntervalMs();  //把startTime转换成周期的整点时间输出

            } else {
                // A trigger last time of zero means no upper limit; otherwise a last execute time
                // at or past it means the range is done, and the run ends without querying or
                // storing anything.
                if (derivedMetricParam.getTriggerLastTime() != 0 && lastExecuteTime >= derivedMetricParam.getTriggerLastTime()) {
                    return;
                } else {
                    // This branch is reached only when the last execute time is below the trigger
                    // last time, so if the trigger time predates the look-back, the look-back
                    // begin is used instead.
                    if (derivedMetricParam.getTriggerLastTime() != 0 && derivedMetricParam.getTriggerLastTime() < timeRangeBeginTime) {  //最大日志时间已经超过可拉范围，则时间调整到合理范围
                        startTime = timeRangeBeginTime;
                    } else {
                        startTime = lastExecuteTime;
                    }
                }
            }
            // On a first run the param's start is the look-back begin here; on later runs it is
            // whatever the param held on entry, because only the local start was changed.
            Long metricMaxTime = getMetricMaxTime(derivedMetricParam, MAX);  //获取原始指标最大时间
            if (null != metricMaxTime && metricMaxTime > derivedMetricParam.getTriggerLastTime() && (derivedMetricParam.getTriggerLastTime() != 0)) {
                metricMaxTime = derivedMetricParam.getTriggerLastTime();
            }
            // At least one full interval past the start is needed. Example: interval 60000, start
            // 120000, max 190000 passes (190000 >= 180000) and the end aligns down to 180000; a
            // max of 170000 only logs and leaves the last execute time unchanged.
            if (null != metricMaxTime && metricMaxTime >= startTime + derivedMetricParam.getIntervalMs()) {//原始指标数据时间大于startTime + 衍生指标时长
                metricMaxTime = metricMaxTime / derivedMetricParam.getIntervalMs() * derivedMetricParam.getIntervalMs(); //周期对齐求整

                derivedMetricParam.setEndTime(metricMaxTime);
                if (MetricTypeEnum.DELTA_METRIC.getValue() == derivedMetricParam.getMetricType()) {   //如果是增量指标类型，需要拉取前一波数据，
                    // Example: end 180000 and interval 60000 give start 60000, so both 60000 to
                    // 120000 and 120000 to 180000 are read.
                    startTime = derivedMetricParam.getEndTime() - 2 * derivedMetricParam.getIntervalMs();  //拉当前周期和上一周期的两边数值用来计算差值
                }
                derivedMetricParam.setStartTime(startTime);

                // insertDerived leaves the param's end equal to the end it was given, so the value
                // stored below is the aligned end; if it throws, nothing is stored and the next
                // run starts from the same point.
                insertDerived(derivedMetricParam);
                // Null means no row exists, so one is inserted; a stored zero is updated in place.
                if (lastExecuteTime == null) {
                    metadataMapper.insertLastExecuteTime(derivedMetricParam.getId(), derivedMetricParam.getEndTime());
                } else {
                    metadataMapper.updateLastExecuteTime(derivedMetricParam.getId(), derivedMetricParam.getEndTime());
                }
            } else {
                log.info("DerivedMetricComputeTask metricMaxTime : {}, derivedMetricParam :{}", metricMaxTime, derivedMetricParam);

            }
        } catch (Exception e) {
            log.error("DerivedMetricComputeTaskService asyncExcuteComputeDerivedMetric fail, error is {}", e);
            // Every failure is rethrown as BaseException, including one that insertDerived has
            // already wrapped.
            throw new BaseException(e);
        }
    }

    /**
     * Expects the param's start and end to be set by run(); for each window it picks the query by
     * metric type and sends every resulting row to derivedMetricTopic.
     */
    public void insertDerived(DerivedMetricParam derivedMetricParam) {
        log.debug("DerivedMetricComputeTask insertDerived start, derivedMetricParam : {}", derivedMetricParam);
        // These stay fixed for the whole call while the param's start and end change per window;
        // the delta branch compares against this overall start, not the window's.
        Long startTime = derivedMetricParam.getStartTime();
        Long endTime = derivedMetricParam.getEndTime();

        // Each pass covers one window starting at i, and the next pass starts where it ended. When
        // the rest of the range fits in one step the window runs to the overall end time; otherwise
        // it ends at the next midnight after its start, counted in UTC days from the epoch, or at
        // the overall end time if that comes first. The param's end time thus finishes equal to its
        // value on entry, which run() then stores as the last execute time.
        for (long i = startTime; i < endTime; i = derivedMetricParam.getEndTime()) {
            try {
                derivedMetricParam.setStartTime(i);
                if (i + eachAggMaxTimeRangeMs >= endTime) {
                    derivedMetricParam.setEndTime(endTime);
                } else {
                    long oneDayMilliseconds = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                    // Example: a start of 90,000,000 (day 1 plus one hour) divides to 1, so the
                    // window ends at 172,800,000 unless the end time comes sooner.
                    long startTimeNextDayMillis = (derivedMetricParam.getStartTime() / oneDayMilliseconds + 1) * oneDayMilliseconds;
                    derivedMetricParam.setEndTime(Math.min(startTimeNextDayMillis, endTime));
                }
                log.info("DerivedMetricComputeTask insert data, modelId is {}, metricKey is {},currentTime is {}, endTime is {}, delayTime is {}",
                        derivedMetricParam.getTargetModel(), derivedMetricParam.getMetricCode(), new Date(), new Date(derivedMetricParam.getEndTime()),
                        (System.currentTimeMillis() - derivedMetricParam.getEndTime()));

                // Stays empty for any metric type that no branch handles, so nothing is sent for
                // that window.
                List<Map<String, Object>> resultMapList = Lists.newArrayList();
                if (MetricTypeEnum.SINGLE_METRIC.getValue() == derivedMetricParam.getMetricType()) { //单指标
                    resultMapList = originalMetadataMapper.selectDerivedSingleMetric(derivedMetricParam);
                } else if (MetricTypeEnum.COMPOUND_METRIC.getValue() == derivedMetricParam.getMetricType()) { //复合指标
                    resultMapList = originalMetadataMapper.selectDerivedCompositeMetric(derivedMetricParam);
                    // Composite rows have their per-item columns moved into a raw_metric list
                    // before sending.
                    buildRawMetric(resultMapList, derivedMetricParam.getExpressionItemList());
                } else if (MetricTypeEnum.DELTA_METRIC.getValue() == derivedMetricParam.getMetricType()) { //增量指标
                    List<Map<String, Object>> resultMapListArgMax = Lists.newArrayList();
                    resultMapListArgMax = originalMetadataMapper.selectDerivedDeltaArgMaxMetric(derivedMetricParam);
                    if (CollectionUtils.isNotEmpty(resultMapListArgMax)) {

                        // Rows are sorted by metric_time, then grouped by target name joined with
                        // tags; the LinkedHashMap and list collector keep each group's rows in
                        // time order.
                        Map<String, List<Map<String, Object>>> resultMapListDelta = resultMapListArgMax.stream()
                                .sorted(Comparator.comparing((item) -> ((Long) item.get("metric_time")).longValue(), Comparator.nullsLast(Long::compareTo)))
                                .collect(Collectors.groupingBy(item -> item.get("target_name").toString()
                                        + item.get("metric_tags").toString(), LinkedHashMap::new, Collectors.toList()));
                        //按被观测指标、标签为维度分组求差值。
                        List<Map<String, Object>> v;
                        // 1 循环分组kv数据
                        for (Map.Entry<String, List<Map<String, Object>>> entry : resultMapListDelta.entrySet()) {
                            String k = entry.getKey();
                            v = entry.getValue();
                            double metric_value = 0;
                            // A single-row group has no earlier value to subtract. It is sent as
                            // value 0 at the window end only when its time is after the overall
                            // start plus one interval. Example: start 60000, interval 60000, end
                            // 180000: a lone row at 150000 is sent as 0 at 180000, and one at
                            // 120000 is dropped.
                            Map<String, Object> deltaMap = v.get(0);
                            //如果只有一个元素，取第一个元素封装成数字0对象
                            if (v.size() == 1) {
                                //取第一条数据的时间与startTime + 衍生指标时间间隔进行对比
                                if ((Long) deltaMap.get("metric_time") > (startTime + derivedMetricParam.getIntervalMs())) {
                                    deltaMap.put("metric_value", metric_value);
                                    deltaMap.put("metric_time", derivedMetricParam.getEndTime());
                                    resultMapList.add(deltaMap);
                                }
                            } else { //与前一个点上值计算差值
                                // Every row after the first is sent. Its value becomes itself
                                // minus the preceding row's current value, which an earlier pass
                                // may already have replaced with a difference; the first row
                                // serves only as a base.
                                for (int i1 = 0; i1 < v.size(); i1++) {
                                    if (i1 != 0) {
                                        deltaMap = v.get(i1);
                                        metric_value = (Double) (deltaMap.get("metric_value")) - (Double) (v.get(i1 - 1).get("metric_value"));
                                        // Example: 10.0 then 15.5 gives 5.5; 15.0 then 3.0 gives
                                        // -12.0, so that row keeps 3.0.
                                        if (metric_value >= 0) {
                                            deltaMap.put("metric_value", metric_value);
                                        }
                                        resultMapList.add(deltaMap);
                                    }
                                }
                            }
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(resultMapList)) {
                    log.info("DerivedMetricComputeTask insertDerived, id is {}, modelId is {}, startTime is {}, endTime is {}, result size is {}",
                            derivedMetricParam.getId(), derivedMetricParam.getTargetModel(), derivedMetricParam.getStartTime(),
                            derivedMetricParam.getEndTime(), resultMapList.size());
                //通过kafka发送结果数据
                resultMapList.stream().forEach(l -> {
                    // Each row is serialized to JSON on its own and sent with no key, leaving the
                    // partition to Kafka.
                    kafkaTemplate.send(derivedMetricTopic, JsonMapperUtils.toJSONString(l));
                });
                }
            } catch (Exception e) {
                // Rethrowing stops the remaining windows; the param keeps this window's start and
                // end, and run() then skips storing the last execute time.
                log.error("insertDerived fail, derivedMetricParam is {}", derivedMetricParam.toString(), e);
                throw new BaseException(e);
            }

        }

        log.debug("DerivedMetricComputeTask insertDerived end, derivedMetricParam : {}", derivedMetricParam);

    }

    /**
     * For each row, moves every expression item's column into a raw_metric list of raw_name (the
     * item's metric code) and raw_value pairs. Items whose key is absent are skipped, and every
     * row gets the list even when it is empty. Example: row {k1: 3, metric_value: 7} with item key
     * k1 and code m1 becomes {metric_value: 7, raw_metric: [{raw_name: m1, raw_value: 3}]}.
     */
    private void buildRawMetric(List<Map<String, Object>> resultMapList, List<ExpressionItem> expressionItemList) {
        for (int i = 0; i < resultMapList.size(); i++) {
            Map<String, Object> result = resultMapList.get(i);
            List<Map<String, Object>> rawMetricList = Lists.newArrayList();
            expressionItemList.forEach(expressionItem -> {
                if (result.containsKey(expressionItem.getKey())) {
                    Map<String, Object> rawMetricMap = Maps.newHashMap();
                    rawMetricMap.put("raw_name", expressionItem.getMetricCode());
                    rawMetricMap.put("raw_value", result.get(expressionItem.getKey()));
                    result.remove(expressionItem.getKey());
                    rawMetricList.add(rawMetricMap);
                }
            });
            result.put("raw_metric", rawMetricList);
        }
    }

    //按时间聚合函数取原始指标的时间 单指标 增量 复合
    public Long getMetricMaxTime(DerivedMetricParam derivedMetricParam, String timeAggFunction) {
        // Returns the source metric's earliest or latest time, depending on the function passed,
        // and null for a type not handled here.
        Long metricMaxTime = null;
        // The function is stored on the caller's param and stays there after the call.
        derivedMetricParam.setTimeAggFunction(timeAggFunction);
        // Delta metrics read the same single-metric time as single metrics.
        if (MetricTypeEnum.SINGLE_METRIC.getValue() == derivedMetricParam.getMetricType() || MetricTypeEnum.DELTA_METRIC.getValue() == derivedMetricParam.getMetricType()) { //单指标
            metricMaxTime = originalMetadataMapper.getSingleMetricTime(derivedMetricParam);
        } else if (MetricTypeEnum.COMPOUND_METRIC.getValue() == derivedMetricParam.getMetricType()) {
            metricMaxTime = originalMetadataMapper.getCompositeMetricTime(derivedMetricParam);
        }
        return metricMaxTime;
    }

}
