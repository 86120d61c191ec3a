/*
 * Exposes the two metric key names for call-chain failures and times, with defaults callChainFail
 * and callChainTime, re-read when @RefreshScope refreshes the bean.
 */
package com.ixnodor.aops.metric.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@RefreshScope
public class CallChainConfig {

    @Value("${call.chain.fail.metric.key:callChainFail}")
    private String callChainFail;

    @Value("${call.chain.time.metric.key:callChainTime}")
    private String callChainTime;

    public String getCallChainFail() {
        return callChainFail;
    }

    public String getCallChainTime() {
        return callChainTime;
    }
}
