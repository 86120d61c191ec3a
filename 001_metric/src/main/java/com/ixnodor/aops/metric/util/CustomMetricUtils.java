/*
 * Registers and updates Micrometer meters on the injected MeterRegistry. At startup it creates two
 * counters and two gauges with init tag values, so those series exist before real data arrives.
 * After that, callers pass a CustomMeticParam to increment a counter, to set a gauge backed by a
 * per-name-and-tags AtomicDouble, or to fetch or create a histogram or summary Timer under one
 * shared lock.
 */
package com.ixnodor.aops.metric.util;

import com.ixnodor.aops.metric.model.custommetric.CustomMeticParam;
import com.ixnodor.aops.metric.model.custommetric.CustomMetricTagHelp;
import com.google.common.util.concurrent.AtomicDouble;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 自定义指标工具类
 *
 */
@Component
public class CustomMetricUtils {
    /**
     * The lock is static, so every instance serialises timer lookup and creation through the same
     * monitor.
     */
    static final Object lock = new Object();

    @Autowired
    private MeterRegistry meterRegistry;

    /**
     * Lets code outside Spring supply the registry directly; with the no-argument constructor, the
     * field is filled by injection.
     */
    public CustomMetricUtils(MeterRegistry registry) {
        this.meterRegistry = registry;
    }
    public CustomMetricUtils() { }
    //初始值
    private AtomicDouble myInteger = new AtomicDouble(0d);
    /**
     * The value holder of each gauge that guageMeter registered, by name and tags.
     */
    private final Map<String, AtomicDouble> gaugeValues = new ConcurrentHashMap<>();

    /**
     * 在这初始化已经定义好的一些自定义指标
     * 当没有使用自定义指标的标签值时,请也给标签赋值init进行初始化
     */
    @PostConstruct
    public void init(){
        // Registering with placeholder init tags makes the counter series exist at 0 before any
        // real increment.
        meterRegistry.counter("domm_alert_process_record_count", CustomMetricTagHelp.initCounterTags(CustomMetricTagHelp.build((tag) -> {
            tag.setAccountId("init");
            tag.setRuleId("init");
            tag.setThreshold("init");
        })));

        meterRegistry.counter("domm_alert_message_record_count", CustomMetricTagHelp.initCounterTags(CustomMetricTagHelp.build((tag) -> {
            tag.setAccountId("init");
            tag.setRuleId("init");
            tag.setThreshold("init");
        })));

        /**
         * 计算任务队列大小指标
         */
        meterRegistry.gauge("domm_health_compute_queue_size_gauge", CustomMetricTagHelp.initGaugeTags(CustomMetricTagHelp.build((tag) -> {
            tag.setInstance("init");
            tag.setModelId("init");
        })), myInteger,  new AtomicDoubleToDoubleFunction());

        /**
         * 计算任务耗时指标
         */
        meterRegistry.gauge("domm_health_compute_time_gauge", CustomMetricTagHelp.initGaugeTags(CustomMetricTagHelp.build((tag) -> {
            tag.setInstance("init");
            tag.setModelId("init");
        })), myInteger,  new AtomicDoubleToDoubleFunction());
    }

    /**
     * 计数类型
     * @param customMeticParam 自定义metric对象
     */
    public void countMeter(CustomMeticParam customMeticParam) {

        // counter returns the existing counter for the same name and tags, so repeated calls
        // accumulate; the amount added is the param's median.
        Counter counter = meterRegistry.counter(customMeticParam.getName(), customMeticParam.getTags());
        counter.increment(customMeticParam.getMedian());
    }

    /**
     * 仪表类型
     * @param customMeticParam 自定义metric对象
     */
    public void guageMeter(CustomMeticParam customMeticParam) {
        // One AtomicDouble per name and tags holds the value, and strongReference stops it from being
        // garbage collected. For a name and tags already registered, Micrometer keeps the existing
        // gauge, which reads the same holder, so the new value is reported.
        AtomicDouble gaugeValue = gaugeValues.computeIfAbsent(customMeticParam.getName() + Tags.of(customMeticParam.getTags()),
                key -> new AtomicDouble());
        // The holder is set before registering, so the first read after a new registration already
        // sees this value.
        gaugeValue.set(customMeticParam.getMedian());
        Gauge.builder(customMeticParam.getName(), gaugeValue,
                new AtomicDoubleToDoubleFunction())
                .tags(customMeticParam.getTags()).strongReference(true)
                .register(meterRegistry);

    }

    /**
     * 直方图
     * @param customMeticParam 自定义metric对象
     * @param slos 临界点
     */
    public Timer createHistogram(CustomMeticParam customMeticParam, Duration... slos) {
        Timer timer = null;
        synchronized (lock) {
            // Without tags, the search matches any timer of this name, whatever its tags, and
            // returns the first one found.
            if (customMeticParam.getTags() == null){
                timer = meterRegistry.find(customMeticParam.getName()).timer();
            }else{
                timer = meterRegistry.find(customMeticParam.getName()).tags(customMeticParam.getTags()).timer();
            }
            // Holding the lock makes find-then-register a single step between callers of these two
            // methods, so concurrent first calls end up with one timer.
            if (timer == null) {
                // slos add extra histogram buckets; when a timer with this name and tags already
                // exists, the slos, min and max passed now are ignored.
                timer = Timer.builder(customMeticParam.getName())
                        .tags(customMeticParam.getTags())
                        .minimumExpectedValue(customMeticParam.getMin())
                        .maximumExpectedValue(customMeticParam.getMax())
                        .serviceLevelObjectives(slos)
                        .register(meterRegistry);
            }
        }

        return timer;
    }
    /**
     * 摘要
     * @param customMeticParam 自定义metric对象
     * @param percentiles 百分位
     */
    public Timer createSummary(CustomMeticParam customMeticParam, double... percentiles) {

        Timer timer = null;
        synchronized (lock) {
            if (customMeticParam.getTags() == null){
                timer = meterRegistry.find(customMeticParam.getName()).timer();
            }else{
                timer = meterRegistry.find(customMeticParam.getName()).tags(customMeticParam.getTags()).timer();
            }
            if (timer == null) {
                // Percentiles such as 0.5 and 0.95 are published for the median and 95th; as with
                // the histogram, an existing timer is returned unchanged.
                timer = Timer.builder(customMeticParam.getName())
                        .tags(customMeticParam.getTags())
                        .minimumExpectedValue(customMeticParam.getMin())
                        .maximumExpectedValue(customMeticParam.getMax())
                        .publishPercentiles(percentiles)
                        .register(meterRegistry);
            }
        }


        return timer;
    }
}
