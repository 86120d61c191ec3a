// Stand-in for the customised xxl-job executor API (com.xxl.job.core) the handlers are written against; no published
// xxl-job-core has execute(TriggerParam) or TriggerParam.triggerLastTime. Only the members the services use.
package com.xxl.job.core.executor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.util.ShardingUtil;
import lombok.Setter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行器: 保存已注册的任务处理器; start() 在 port 上开启 HTTP 接口 POST /run, 请求体为 TriggerParam 的 JSON,
 * 在工作线程上按 broadcastIndex/broadcastTotal 设置分片后执行该处理器, 等其结束并以 JSON 返回 ReturnT。
 * 不向调度中心注册 (调度中心不在此运行, 用 stubs/xxl-job/trigger.sh 触发); 除 port 与 accessToken 外的设置只保存不用。
 */
public class XxlJobExecutor {

    private static final Logger log = LoggerFactory.getLogger(XxlJobExecutor.class);
    private static final ConcurrentMap<String, IJobHandler> JOB_HANDLER_REPOSITORY = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final String ACCESS_TOKEN_HEADER = "XXL-JOB-ACCESS-TOKEN";

    @Setter
    private String adminAddresses;
    @Setter
    private String accessToken;
    @Setter
    private String appname;
    @Setter
    private String address;
    @Setter
    private String ip;
    @Setter
    private int port;
    @Setter
    private String logPath;
    @Setter
    private int logRetentionDays;

    private HttpServer server;
    private ExecutorService workers;

    public static IJobHandler registJobHandler(String name, IJobHandler jobHandler) {
        log.info("xxl-job register jobhandler success, name:{}, jobHandler:{}", name, jobHandler);
        return JOB_HANDLER_REPOSITORY.put(name, jobHandler);
    }

    public static IJobHandler loadJobHandler(String name) {
        return JOB_HANDLER_REPOSITORY.get(name);
    }

    public synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // A port of 0 or less binds 9999 exactly, and start fails if that port is taken; published
        // xxl-job instead looks for a free port starting from 9999.
        int bindPort = port > 0 ? port : 9999;
        AtomicInteger threadNo = new AtomicInteger();
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "xxl-job-executor-" + threadNo.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(bindPort), 0);
        server.setExecutor(workers);
        server.createContext("/run", this::handleRun);
        server.start();
        log.info("xxl-job executor started, POST /run on port {}", bindPort);
    }

    public synchronized void destroy() {
        if (server != null) {
            server.stop(0);
            server = null;
            workers.shutdownNow();
            workers = null;
            log.info("xxl-job executor stopped");
        }
    }

    private void handleRun(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply(exchange, 405, new ReturnT<String>(ReturnT.FAIL_CODE, "only POST is supported"));
                return;
            }
            if (accessToken != null && !accessToken.trim().isEmpty()
                    && !accessToken.equals(exchange.getRequestHeaders().getFirst(ACCESS_TOKEN_HEADER))) {
                reply(exchange, 200, new ReturnT<String>(ReturnT.FAIL_CODE, "The access token is wrong."));
                return;
            }
            TriggerParam triggerParam;
            try {
                triggerParam = MAPPER.readValue(in, TriggerParam.class);
            } catch (IOException e) {
                reply(exchange, 400, new ReturnT<String>(ReturnT.FAIL_CODE, "bad trigger param: " + e.getMessage()));
                return;
            }
            reply(exchange, 200, run(triggerParam));
        } catch (RuntimeException e) {
            log.error("xxl-job executor /run error", e);
            reply(exchange, 500, new ReturnT<String>(ReturnT.FAIL_CODE, e.toString()));
        }
    }

    /** Runs on the exchange's worker thread and returns once the handler has finished. */
    private ReturnT<String> run(TriggerParam triggerParam) {
        IJobHandler handler = triggerParam.getExecutorHandler() == null ? null : loadJobHandler(triggerParam.getExecutorHandler());
        if (handler == null) {
            return new ReturnT<>(ReturnT.FAIL_CODE, "job handler [" + triggerParam.getExecutorHandler() + "] not found.");
        }
        int total = triggerParam.getBroadcastTotal() > 0 ? triggerParam.getBroadcastTotal() : 1;
        ShardingUtil.setShardingVo(new ShardingUtil.ShardingVO(triggerParam.getBroadcastIndex(), total));
        log.info("xxl-job run {}", triggerParam);
        try {
            // The handler runs in the request and its ReturnT becomes the HTTP reply, whereas
            // published xxl-job queues the trigger on a per-job thread, answers /run at once and
            // reports the result later by callback.
            ReturnT<String> result = handler.execute(triggerParam);
            return result != null ? result : new ReturnT<>(ReturnT.FAIL_CODE, "job handler returned no result");
        } catch (Exception e) {
            log.error("xxl-job handler {} failed", triggerParam.getExecutorHandler(), e);
            return new ReturnT<>(ReturnT.FAIL_CODE, e.toString());
        } finally {
            ShardingUtil.clear();
        }
    }

    private static void reply(HttpExchange exchange, int status, ReturnT<String> body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
