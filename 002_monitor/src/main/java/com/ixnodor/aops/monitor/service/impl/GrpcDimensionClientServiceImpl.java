/*
 * Hands out a blocking gRPC stub for the algorithm service, addressed by grpc.dimension.host and
 * grpc.dimension.port. The first call for an address builds a plaintext channel and stub and
 * caches them in this class's own static map. Later calls reuse them, so every caller shares one
 * channel per address, separate from the compute service cache.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.model.process.SDKNode;
import com.ixnodor.aops.monitor.rongyao.AlgorithmServiceGrpc;
import com.ixnodor.aops.monitor.service.GrpcDimensionClientService;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class GrpcDimensionClientServiceImpl implements GrpcDimensionClientService {

    private static final Logger log = LoggerFactory.getLogger(GrpcDimensionClientServiceImpl.class);

    @Value("${grpc.dimension.host:localhost}")
    private String host;

    @Value("${grpc.dimension.port:50051}")
    private int port;

    /**
     * Static and keyed by SDKNode, so all instances share one stub per host and port; it is a
     * separate map from the compute service's even when both point at the same address.
     */
    public static Map<SDKNode, AlgorithmServiceGrpc.AlgorithmServiceBlockingStub> blockingStubMap = new ConcurrentHashMap<>();

    @Override
    public AlgorithmServiceGrpc.AlgorithmServiceBlockingStub getBlockingStub() throws Exception {
        SDKNode node = new SDKNode(host, port);
        // The unlocked check avoids locking once the stub exists; the check repeated under the
        // lock keeps two racing threads from both building a channel.
        if (!GrpcDimensionClientServiceImpl.blockingStubMap.containsKey(node)) {
            synchronized (GrpcDimensionClientServiceImpl.blockingStubMap) {
                if (!GrpcDimensionClientServiceImpl.blockingStubMap.containsKey(node)) {
                    ManagedChannel channel = ManagedChannelBuilder.forAddress(node.getHost(), node.getPort()).usePlaintext().build();
                    // Message size limits are raised to Integer.MAX_VALUE in both directions so
                    // large payloads pass the default gRPC limits.
                    AlgorithmServiceGrpc.AlgorithmServiceBlockingStub blockingStub = AlgorithmServiceGrpc.newBlockingStub(channel)
                            .withMaxInboundMessageSize(Integer.MAX_VALUE).withMaxOutboundMessageSize(Integer.MAX_VALUE);
                    if (channel == null) {
                        log.warn("AlgorithmService(SDK) blockingStub builder fail. => node: {}", node);
                        throw new Exception("Grpc blockingStub : " + node + "build fail.");
                    }
                    blockingStubMap.put(node, blockingStub);
                    log.info("AlgorithmService(SDK) blockingStub build success. => node: {}", node);
                }
            }
        }
        log.debug("ComputeServiceGrpc(SDK) finish getting blockingStub. => node: {}", node);
        return blockingStubMap.get(node);
    }
}
