/*
 * Pairs a query function with its argument list. The list is loosely typed, and what each position
 * means depends on the function.
 */
package com.ixnodor.aops.monitor.model.multiDimension;

import com.ixnodor.aops.monitor.enums.multiDimension.QueryFunctionEnum;

import java.util.List;

import lombok.Data;

/**
 * 查询函数及其参数：values[0] 为基础查询名称，TIME_SHIFT 的 values[1] 为偏移毫秒数
 */
@Data
public class QueryFuncDetail {

    private QueryFunctionEnum queryFunctionEnum;

    private List<Object> values;
}
