/*
 * Menu response node holding the entity's fields plus a child list.
 */
package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.Data;

/**
 * 菜单树节点；属性按名称从 MonitorMenuEntity 复制
 */
@Data
public class MenuRespVo {

    private Long id;

    private Long parentMenuId;

    private String name;

    private Integer type;

    private String iconId;

    private String modelId;

    private Integer status;

    private Integer seq;

    /**
     * Children share this type, so nesting has no fixed depth, and an unset list stays null.
     */
    private List<MenuRespVo> childList;
}
