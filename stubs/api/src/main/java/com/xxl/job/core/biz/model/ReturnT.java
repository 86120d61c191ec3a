// Stand-in for the customised xxl-job executor API (com.xxl.job.core) the handlers are written against; no published
// xxl-job-core has execute(TriggerParam) or TriggerParam.triggerLastTime. Only the members the services use.
package com.xxl.job.core.biz.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 任务执行结果: code 200 成功, 500 失败。
 */
@Data
@NoArgsConstructor
public class ReturnT<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int SUCCESS_CODE = 200;
    public static final int FAIL_CODE = 500;

    public static final ReturnT<String> SUCCESS = new ReturnT<>(SUCCESS_CODE, null);
    public static final ReturnT<String> FAIL = new ReturnT<>(FAIL_CODE, null);

    private int code;
    private String msg;
    private T content;

    public ReturnT(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public ReturnT(T content) {
        this.code = SUCCESS_CODE;
        this.content = content;
    }
}
