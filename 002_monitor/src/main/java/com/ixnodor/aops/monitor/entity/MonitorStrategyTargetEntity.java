/*
 * One row of tbl_monitor_target_strategy, linking a strategy id to a target name and ci id. Lombok
 * @Data supplies accessors, equals/hashCode and toString.
 */
package com.ixnodor.aops.monitor.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;
import tk.mybatis.mapper.annotation.KeySql;

@Table(name = " tbl_monitor_target_strategy")
@Data
public class MonitorStrategyTargetEntity  implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @KeySql(useGeneratedKeys = true)
    @NotNull(message = "模型id不能为空")
    private Long id;

    @Column(name = "target_name")
    private String targetName;

    @Column(name = "strategy_id")
    private Long strategyId;

    @Column(name = "ci_id")
    private String ciId;


}
