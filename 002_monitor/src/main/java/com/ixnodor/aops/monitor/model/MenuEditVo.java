/*
 * Edit request with no type, modelId or seq field, so a copy by name carries no value for those
 * entity fields.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

/**
 * 编辑菜单；属性按名称复制到 MonitorMenuEntity，按 id 更新非空字段
 */
@Data
public class MenuEditVo {

    private Long id;

    private String name;

    private Long parentMenuId;

    private String iconId;

    /**
     * 1：显示，0：隐藏
     */
    private Integer status;
}
