/*
 * Hands out a blocking gRPC stub for the compute service, built from the configured grpc.host and
 * grpc.port. The first call for an address builds a plaintext channel and stub and caches them in
 * a static map keyed by SDKNode. Later calls return the cached stub, so every caller shares one
 * channel per address.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.csbank.ComputeServiceGrpc;
import com.ixnodor.aops.monitor.model.process.SDKNode;
import com.ixnodor.aops.monitor.service.GrpcClientService;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GrpcClientServiceImpl implements GrpcClientService {

    private static final Logger log = LoggerFactory.getLogger(GrpcClientServiceImpl.class);

    @Value("${grpc.host:localhost}")
    private String host;

    @Value("${grpc.port:50051}")
    private int port;

    /**
     * Static, so every instance of this class shares it; reuse depends on SDKNode treating the
     * same host and port as the same key.
     */
    public static Map<SDKNode, ComputeServiceGrpc.ComputeServiceBlockingStub> blockingStubMap = new ConcurrentHashMap<>();

    @Override
    public ComputeServiceGrpc.ComputeServiceBlockingStub getBlockingStub() throws Exception {
        SDKNode node = new SDKNode(host, port);
        // Double-checked lookup: the unlocked check skips the lock once the stub exists, and the
        // second check inside the lock stops two racing threads from each building a channel.
        if (!GrpcClientServiceImpl.blockingStubMap.containsKey(node)) {
            synchronized (GrpcClientServiceImpl.blockingStubMap) {
                if (!GrpcClientServiceImpl.blockingStubMap.containsKey(node)) {
                    ManagedChannel channel = ManagedChannelBuilder.forAddress(node.getHost(), node.getPort()).usePlaintext().build();
                    // Both message size limits are raised to Integer.MAX_VALUE so that large
                    // requests and responses are not rejected by the default gRPC limits.
                    ComputeServiceGrpc.ComputeServiceBlockingStub blockingStub = ComputeServiceGrpc.newBlockingStub(channel)
                            .withMaxInboundMessageSize(Integer.MAX_VALUE).withMaxOutboundMessageSize(Integer.MAX_VALUE);
                    if (channel == null) {
                        log.warn("ComputeServiceGrpc(SDK) blockingStub builder fail. => node: {}", node);
                        throw new Exception("Grpc blockingStub : " + node + "build fail.");
                    }
                    blockingStubMap.put(node, blockingStub);
                    log.info("ComputeServiceGrpc(SDK) blockingStub build success. => node: {}", node);
                }
            }
        }
        log.debug("ComputeServiceGrpc(SDK) finish getting blockingStub. => node: {}", node);
        // Read back from the map rather than from a local, so callers that skipped the build
        // branch get the stub another thread stored.
        return blockingStubMap.get(node);
    }
}
