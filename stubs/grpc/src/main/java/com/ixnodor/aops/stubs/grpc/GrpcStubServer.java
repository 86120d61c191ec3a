// Stand-in for the two algorithm services 002_monitor calls over gRPC, which cannot be had here: starts the
// csbank ComputeService (ComputeServiceStub) and the rongyao AlgorithmService (AlgorithmServiceStub), plaintext.
package com.ixnodor.aops.stubs.grpc;

import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Usage: java -cp 'target/classes:target/lib/*' com.ixnodor.aops.stubs.grpc.GrpcStubServer
 * [computePort=50051] [algorithmPort=50052] [clickhouseUrl=http://127.0.0.1:8123]
 * System properties: clickhouse.url (when no third argument), result.table (default
 * cw.multi_dimension_algorithm_result), paradigm.file (default stubs/grpc/paradigm.json beside target/).
 */
public class GrpcStubServer {

    public static void main(String[] args) throws Exception {
        int computePort = args.length > 0 ? Integer.parseInt(args[0]) : 50051;
        int algorithmPort = args.length > 1 ? Integer.parseInt(args[1]) : 50052;
        String clickhouseUrl = args.length > 2 ? args[2] : System.getProperty("clickhouse.url", "http://127.0.0.1:8123");
        String resultTable = System.getProperty("result.table", "cw.multi_dimension_algorithm_result");
        String paradigm = System.getProperty("paradigm.file");
        Path paradigmFile = paradigm != null ? Paths.get(paradigm)
                : Paths.get(GrpcStubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .resolve("../../paradigm.json").normalize();

        Server compute = ServerBuilder.forPort(computePort).addService(new ComputeServiceStub())
                .maxInboundMessageSize(Integer.MAX_VALUE).build().start();
        Server algorithm = ServerBuilder.forPort(algorithmPort)
                .addService(new AlgorithmServiceStub(new ClickHouseHttp(clickhouseUrl), resultTable, paradigmFile))
                .maxInboundMessageSize(Integer.MAX_VALUE).build().start();
        System.err.println("ComputeService on " + computePort + ", AlgorithmService on " + algorithmPort
                + " (ClickHouse " + clickhouseUrl + ", results " + resultTable + ", paradigm " + paradigmFile + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            compute.shutdown();
            algorithm.shutdown();
        }));
        compute.awaitTermination();
        algorithm.awaitTermination();
    }
}
