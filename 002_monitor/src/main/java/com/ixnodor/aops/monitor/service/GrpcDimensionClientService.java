/*
 * Hands out a blocking AlgorithmService gRPC stub; getting it declares a checked Exception.
 */
package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.rongyao.AlgorithmServiceGrpc;

public interface GrpcDimensionClientService {
    AlgorithmServiceGrpc.AlgorithmServiceBlockingStub getBlockingStub() throws Exception;
}
