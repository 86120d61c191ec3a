/*
 * Pairs a boolean outcome with its display text and turns a boolean back into that text.
 */
package com.ixnodor.aops.metric.enums;

public enum ResultEnum {

    TRUE(true,"成功"),FALSE(false,"失败");

    private boolean resultBoo;
    private String resultStr;

    ResultEnum(boolean result, String resultStr) {
        this.resultBoo = result;
        this.resultStr = resultStr;
    }

    public boolean getResultBoo() {
        return resultBoo;
    }

    public String getResultStr() {
        return resultStr;
    }

    /**
     * A false input fails the comparison and falls through to FALSE's text, so both booleans are
     * covered.
     */
    public static String getStrByBoo(boolean resultBoo){
        if(resultBoo == TRUE.resultBoo){
            return TRUE.resultStr;
        }
        return FALSE.resultStr;
    };


}
