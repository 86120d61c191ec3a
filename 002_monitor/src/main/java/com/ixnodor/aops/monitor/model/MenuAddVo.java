/*
 * Request body for a new menu entry; @Data gives the getters and setters that copying by property
 * name reads.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

/**
 * 新增菜单或菜单下的模型；属性按名称复制到 MonitorMenuEntity
 */
@Data
public class MenuAddVo {

    private String name;

    /**
     * 父菜单ID，0 或空为一级菜单
     */
    private Long parentMenuId;

    /**
     * 0：菜单，1：模型
     */
    private Integer type;

    /**
     * 一级菜单图标
     */
    private String iconId;

    private String modelId;
}
