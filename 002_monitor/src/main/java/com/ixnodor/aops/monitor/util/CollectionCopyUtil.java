package com.ixnodor.aops.monitor.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * 集合对象拷贝
 */
public class CollectionCopyUtil {

    private CollectionCopyUtil() {
    }

    /**
     * Copies each element's same-named properties into a new instance of the target class (which
     * needs a no-arg constructor). A null source gives an empty list.
     */
    public static <S, T> List<T> copyList(List<S> sources, Class<T> targetClass) {
        List<T> result = new ArrayList<>();
        if (sources == null) {
            return result;
        }
        for (S source : sources) {
            T target = BeanUtils.instantiateClass(targetClass);
            BeanUtils.copyProperties(source, target);
            result.add(target);
        }
        return result;
    }
}
