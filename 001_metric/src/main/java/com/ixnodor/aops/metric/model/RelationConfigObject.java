package com.ixnodor.aops.metric.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * <p>
 *  自动关联配置
 *
 */
@Data
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RelationConfigObject implements Serializable {

    /** 关联配置 自动同步 */
    private Integer autoSync;

    /** 关联配置 关联对象 */
    private List<RelationTarget> relationTarget;

}
