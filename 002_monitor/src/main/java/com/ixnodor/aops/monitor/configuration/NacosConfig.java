/*
 * Reads call-chain settings under refresh scope and exposes them through getters: a time offset
 * (default 120), the metric keys for failures and times, topology and horizontal-relationship
 * offsets (21600000 each) and a default model id.
 */
package com.ixnodor.aops.monitor.configuration;

import com.google.common.base.Splitter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
public class NacosConfig {

    /**
     * Splits comma-separated text, trims each piece and drops the empty ones, so "a, ,b" yields a
     * and b.
     */
    private Splitter splitter;
    @Value("${call.chain.time.offset:120}")
    private Long callChainTimeOffSet;
    @Value("${call.chain.fail.metric.key:callChainFail}")
    private String callChainFail;
    @Value("${call.chain.time.metric.key:callChainTime}")
    private String callChainTime;
    @Value("${call.chain.topology.offset:21600000}")
    private Long callChainTopologyOffSet;
    @Value("${call.chain.horizontal.relationship.offset:21600000}")
    private Long callChainHorizontalRelationshipOffset;
    @Value("${call.chain.default.model.id:callChainModel}")
    private String callChainDefaultModelId;

    public NacosConfig() {
        splitter = Splitter.on(",").omitEmptyStrings().trimResults();
    }

    public String getCallChainFail() {
        return callChainFail;
    }

    public String getCallChainTime() {
        return callChainTime;
    }

    public Long getCallChainTimeOffSet() {
        return callChainTimeOffSet;
    }

    public Long getCallChainTopologyOffSet() {
        return callChainTopologyOffSet;
    }

    public String getCallChainDefaultModelId() {
        return callChainDefaultModelId;
    }

    public Long getCallChainHorizontalRelationshipOffset() {
        return callChainHorizontalRelationshipOffset;
    }
}
