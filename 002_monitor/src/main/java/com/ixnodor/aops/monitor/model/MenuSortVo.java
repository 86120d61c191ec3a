/*
 * Pair of a menu id and its new sequence number, both boxed.
 */
package com.ixnodor.aops.monitor.model;

import lombok.Data;

/**
 * 同级菜单排序：菜单ID与新的序号
 */
@Data
public class MenuSortVo {

    private Long id;

    private Integer seq;
}
