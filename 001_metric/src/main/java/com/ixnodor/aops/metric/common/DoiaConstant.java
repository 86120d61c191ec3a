/*
 * Parameter keys for prediction and detection model settings: data grain, training grain and days,
 * forecast period, and the run mode with its detect value.
 */
package com.ixnodor.aops.metric.common;

public class DoiaConstant {
    // 预测结果数据粒度
    public static final String GRAIN = "grain";
    // 建模数据粒度
    public static final String TRAIN_GRAIN = "train_grain";
    // 建模天数
    public static final String TRAINING_DAYS = "training_days";

    public static final String FORECAST_PERIOD = "forecast_period";
    // 运行模式
    public static final String RUN_MODE = "run_mode";
    // 检测
    public static final String RUN_MODE_DETECT = "detect";

}
