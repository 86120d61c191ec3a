/*
 * Pages a list in memory. The constructor turns a null page number or size into 0, and listSplit
 * treats any value below 1 as no paging.
 */
package com.ixnodor.aops.metric.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存分页：按页码（从 1 开始）和每页条数截取列表
 */
public class PageUtils {

    private final int pageNum;

    private final int pageSize;

    private final int total;

    /**
     * 页码或每页条数为空、小于 1 时，不分页
     */
    public PageUtils(Integer pageNum, Integer pageSize, int total) {
        this.pageNum = pageNum == null ? 0 : pageNum;
        this.pageSize = pageSize == null ? 0 : pageSize;
        this.total = total;
    }

    /**
     * 返回当前页的元素；页码超出范围时返回空列表
     */
    public <T> List<T> listSplit(List<T> list) {
        if (list == null) {
            return new ArrayList<>();
        }
        if (pageNum < 1 || pageSize < 1) {
            return list;
        }
        int size = Math.min(total, list.size());
        // from is computed as a long so that page number times size cannot overflow. With pageNum
        // 3, pageSize 10 and 25 items, from is 20 and to is 25. A copy is returned, not the
        // subList view.
        long from = (long) (pageNum - 1) * pageSize;
        if (from >= size) {
            return new ArrayList<>();
        }
        int to = (int) Math.min(from + pageSize, size);
        return new ArrayList<>(list.subList((int) from, to));
    }
}
