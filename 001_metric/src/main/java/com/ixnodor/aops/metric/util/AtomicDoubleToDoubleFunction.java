/*
 * Lets Micrometer gauges read the current value of an AtomicDouble holder, as CustomMetricUtils
 * registers them.
 */
package com.ixnodor.aops.metric.util;

import com.google.common.util.concurrent.AtomicDouble;

import java.util.function.ToDoubleFunction;

/**
 * 自定义ToDoubleFunction
 *
 */

public class AtomicDoubleToDoubleFunction implements ToDoubleFunction<AtomicDouble> {
    @Override
    public double applyAsDouble(AtomicDouble value) {
        return value.doubleValue();
    }
}
