/*
 * Supplies the blocking gRPC stub for ComputeService; getting it may throw.
 */
package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.csbank.ComputeServiceGrpc;

public interface GrpcClientService {
     ComputeServiceGrpc.ComputeServiceBlockingStub getBlockingStub() throws Exception;
}
