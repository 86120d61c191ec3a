package com.ixnodor.aops.metric.enums;

/**
 * 排序方式. The order matters: a JSON number is read as the ordinal, so 0 is ASC and 1 is DESC.
 */
public enum SortTypeEnum {

    ASC,
    DESC

}
