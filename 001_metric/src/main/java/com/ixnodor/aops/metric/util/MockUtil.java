/*
 * Static helpers that make random picks and numbers, with a small main that prints one sample.
 */
package com.ixnodor.aops.metric.util;

import java.util.List;
import java.util.Random;

public class MockUtil {

    public static String getRandomFromList(List<String> list) {
        Random random = new Random();
        return list.get(random.nextInt(list.size()));
    }

    public static Long getRandomNumber(Long min, Long max) {
        // Truncating a value below max-min+1 keeps both ends reachable, so (1, 200) yields 1
        // through 200.
        return min + (int) (Math.random() * (max - min + 1));
    }

    public static void main(String[] args) {
        Long result = getRandomNumber(1L, 200L);
        System.out.println(result);
    }

}
