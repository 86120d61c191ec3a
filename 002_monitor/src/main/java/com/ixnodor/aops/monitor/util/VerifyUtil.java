package com.ixnodor.aops.monitor.util;

import com.ixnodor.aops.monitor.common.BaseException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数校验，不通过时抛出带错误码的 BaseException
 */
public class VerifyUtil {

    private VerifyUtil() {
    }

    /**
     * The id must be given (non-null and positive).
     */
    public static void checkObjectIsExist(Long id, long errorCode) {
        if (id == null || id <= 0) {
            throw new BaseException(errorCode);
        }
    }

    /**
     * The id must not be given, as for a new object.
     */
    public static void checkObjectIsNotExist(Long id, long errorCode) {
        if (id != null && id > 0) {
            throw new BaseException(errorCode);
        }
    }

    /**
     * The text must not be blank.
     */
    public static void checkString(String value, long errorCode) {
        if (StringUtils.isBlank(value)) {
            throw new BaseException(errorCode);
        }
    }

    /**
     * The list must be empty, e.g. no other row with the same name.
     */
    public static void checkListIsExist(List<?> list, long errorCode) {
        if (list != null && !list.isEmpty()) {
            throw new BaseException(errorCode);
        }
    }
}
