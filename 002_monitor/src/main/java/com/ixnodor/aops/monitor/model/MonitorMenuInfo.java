/*
 * Serializable menu summary of parent id, name and model id, which the all-arguments constructor
 * takes in that field order.
 */
package com.ixnodor.aops.monitor.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dubbo 接口返回的模型所在菜单
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MonitorMenuInfo implements Serializable {

    private Long parentMenuId;

    private String name;

    private String modelId;
}
