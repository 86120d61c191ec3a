package com.ixnodor.aops.monitor.model.multiDimension;

import lombok.Data;

/**
 * @description MultiDimensionAlgorithmGeneric的请求参数，设置为空
 */
@Data
public class MultiDimensionAlgorithmGenericReq {
}
