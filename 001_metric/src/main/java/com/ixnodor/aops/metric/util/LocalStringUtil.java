package com.ixnodor.aops.metric.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值转字符串，避免 Double.toString 的科学计数法（如 1.6E12）
 */
public class LocalStringUtil {

    private LocalStringUtil() {
    }

    /**
     * 去掉末尾的 0，如 1.6E12 转为 "1600000000000"，12.50 转为 "12.5"；null 返回 null
     */
    public static String double2Str(Double value) {
        if (value == null) {
            return null;
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * 时间戳截去小数部分，如 1.6000000000123E12 转为 "1600000000012"；null 返回 null
     */
    public static String subTimestamp(Double timestamp) {
        if (timestamp == null) {
            return null;
        }
        return BigDecimal.valueOf(timestamp).setScale(0, RoundingMode.DOWN).toPlainString();
    }
}
