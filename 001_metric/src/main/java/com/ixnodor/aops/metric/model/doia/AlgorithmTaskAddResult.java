/*
 * Outcome of a task call: success flag and task id; success defaults to false.
 */
package com.ixnodor.aops.metric.model.doia;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 下发/更新/删除算法任务的结果
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AlgorithmTaskAddResult {

    private boolean success;

    private String taskId;
}
