package com.ixnodor.aops.monitor.model;

import java.util.List;

import lombok.Data;

/**
 * 分页参数与一页数据
 */
@Data
public class Pageination<T> {

    private Integer pageNum;

    private Integer pageSize;

    private List<T> list;
}
