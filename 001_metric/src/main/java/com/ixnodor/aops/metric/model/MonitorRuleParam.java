/*
 * Bundles an account id with granularity, modulo, divisor, a deletion flag, a status and a
 * call-chain model, and holds only values with no logic of its own.
 */
package com.ixnodor.aops.metric.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class MonitorRuleParam {

    /** 账号id */
    private Long accountId;
    /** 粒度 */
    private String granularity;
    /** 取模值 */
    private Integer modulo;
    /** 除数 */
    private Integer divisor;
    /** 是否删除 */
    private Integer isDeleted;
    /** 状态 */
    private int status;
    private String callChainModel;
    private int jointConfigStatus;

    /**
     * Leaves status and jointConfigStatus at 0 and granularity null; the primitive accountId is
     * boxed into the Long field.
     */
    public MonitorRuleParam(long accountId, Integer modulo, Integer divisor, Integer isDeleted, String callChainModel) {
        this.accountId = accountId;
        this.modulo = modulo;
        this.divisor = divisor;
        this.isDeleted = isDeleted;
        this.callChainModel = callChainModel;
    }

    /**
     * Same as the constructor above but also sets status; jointConfigStatus and granularity keep
     * their defaults.
     */
    public MonitorRuleParam(long accountId, Integer modulo, Integer divisor, Integer isDeleted, String callChainModel, int status) {
        this.accountId = accountId;
        this.modulo = modulo;
        this.divisor = divisor;
        this.isDeleted = isDeleted;
        this.callChainModel = callChainModel;
        this.status = status;
    }
}
