package com.ixnodor.aops.monitor.util;

import java.math.BigDecimal;

/**
 * 字符串处理
 */
public class LocalStringUtil {

    private LocalStringUtil() {
    }

    /**
     * Writes a timestamp held as a double in plain digits without the fraction, e.g. 1.6E12 gives
     * "1600000000000" and 1.9 gives "1". null gives null.
     */
    public static String subTimestamp(Double timestamp) {
        if (timestamp == null) {
            return null;
        }
        String plain = BigDecimal.valueOf(timestamp).toPlainString();
        int dot = plain.indexOf('.');
        return dot < 0 ? plain : plain.substring(0, dot);
    }
}
