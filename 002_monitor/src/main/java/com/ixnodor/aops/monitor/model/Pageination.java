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

    private Long total;

    private Long pageCount;

    private List<T> list;

    /**
     * Row offset of the page: (pageNum - 1) * pageSize, e.g. page 3 of size 10 starts at 20.
     * 0 when either is unset.
     */
    public Integer getStartOfPage() {
        if (pageNum == null || pageSize == null || pageNum < 1) {
            return 0;
        }
        return (pageNum - 1) * pageSize;
    }

    /**
     * Number of pages for total rows, rounded up, e.g. 21 rows of size 10 give 3; 0 when total or
     * pageSize is unset.
     */
    public Long getPageCount() {
        if (total == null || pageSize == null || pageSize <= 0) {
            return 0L;
        }
        return (total + pageSize - 1) / pageSize;
    }
}
