/*
 * Builds Micrometer tag lists for custom-metric counters and gauges from a holder that the caller
 * fills in through build. Counter tags carry account, instance, rule and threshold, while gauge
 * tags carry instance and model. The build variants tag the instance with the local host value
 * from IpUtils, and the init variants tag it with the literal "init". None of the four tag
 * builders reads the instance field, so setting it does not change their output.
 */
package com.ixnodor.aops.metric.model.custommetric;

import com.ixnodor.aops.metric.util.IpUtils;

import io.micrometer.core.instrument.Tag;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@Data
public class CustomMetricTagHelp {
    /**
     * Written by the Lombok setter, but the tag builders below ignore it because both getInstance
     * overloads return something else.
     */
    public String instance;
    public String accountId;
    public String ruleId;
    public String threshold;
    public String modelId;

    /**
     * The instance tag comes from getInstance(), which asks IpUtils for the local host value, so
     * the same holder gives host-specific tags on each machine.
     */
    public static List<Tag> buildCounterTags(CustomMetricTagHelp customMetricTagHelp) {
        List<Tag> tags = new ArrayList<Tag>() {
            {
                add(Tag.of("account_id", customMetricTagHelp.getAccountId()));
                add(Tag.of("instance", customMetricTagHelp.getInstance()));
                add(Tag.of("ruleid", customMetricTagHelp.getRuleId()));
                add(Tag.of("threshold", customMetricTagHelp.getThreshold()));
            }
        };
        return tags;
    }

    public static List<Tag> buildGaugeTags(CustomMetricTagHelp customMetricTagHelp) {
        List<Tag> tags = new ArrayList<Tag>() {
            {
                add(Tag.of("instance", customMetricTagHelp.getInstance()));
                add(Tag.of("model_id", customMetricTagHelp.getModelId()));
            }
        };
        return tags;
    }

    public static List<Tag> initCounterTags(CustomMetricTagHelp customMetricTagHelp) {
        List<Tag> tags = new ArrayList<Tag>() {
            {
                add(Tag.of("account_id", customMetricTagHelp.getAccountId()));
                // Passing "init" to the one-argument overload makes the tag value exactly "init",
                // whatever the host or the instance field holds.
                add(Tag.of("instance", customMetricTagHelp.getInstance("init")));
                add(Tag.of("ruleid", customMetricTagHelp.getRuleId()));
                add(Tag.of("threshold", customMetricTagHelp.getThreshold()));
            }
        };
        return tags;
    }

    public static List<Tag> initGaugeTags(CustomMetricTagHelp customMetricTagHelp) {
        List<Tag> tags = new ArrayList<Tag>() {
            {
                add(Tag.of("instance", customMetricTagHelp.getInstance("init")));
                add(Tag.of("model_id", customMetricTagHelp.getModelId()));
            }
        };
        return tags;
    }

    /**
     * The consumer sets fields on a fresh instance, for example h -> { h.setAccountId("a");
     * h.setRuleId("r"); }, and the filled holder is returned.
     */
    public static CustomMetricTagHelp build(Consumer<CustomMetricTagHelp> consumer) {
        CustomMetricTagHelp customMetricTagHelp = new CustomMetricTagHelp();
        consumer.accept(customMetricTagHelp);
        return customMetricTagHelp;
    }

    // Returns the given value as is, ignoring the instance field
    public String getInstance(String instance) {
        return instance;
    }

    // Always resolves the instance from the local host, ignoring the instance field
    public String getInstance() {
        return IpUtils.getInstance();
    }
}
