// Stand-in for the maker's CMDB, DOIA, BDP (DODB), DOUC and DOEM systems, which cannot be had here: one process that
// exports their Dubbo interfaces (stubs/api) with no registry, over in-memory data seeded from a JSON file.
// Usage: java -cp 'target/classes:target/lib/*' com.ixnodor.aops.stubs.providers.ProvidersMain [SEED_JSON]
// System properties (defaults): providers.dubbo.port (20880), providers.http.port (8090, CMDB's HTTP CI list at
// /cmdb/ci/list), providers.redis (redis://127.0.0.1:6379), providers.channel (cmdbMessageChannel).
package com.ixnodor.aops.stubs.providers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixnodor.bdp.service.rpc.dubbo.IClickhouseClusterService;
import com.ixnodor.bdp.service.rpc.dubbo.IDataSourceService;
import com.ixnodor.bdp.service.rpc.dubbo.IDataStoreService;
import com.ixnodor.bdp.service.rpc.dubbo.IPipelineService;
import com.ixnodor.bdp.service.rpc.dubbo.ITagService;
import com.ixnodor.cmdb.rpc.api.BusinessLevelRpcService;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.api.FrameworkTemplateRpcService;
import com.ixnodor.cmdb.rpc.api.ModelDataRpcService;
import com.ixnodor.cmdb.rpc.api.SearchTemplateRpcService;
import com.ixnodor.cmdb.rpc.api.TopologyRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.doem.artemis.server.dubbo.service.IncidentDubboService;
import com.ixnodor.doia.platform.service.rpc.AlgorithmCallService;
import com.ixnodor.doia.platform.service.rpc.AlgorithmGenericService;
import com.ixnodor.doia.platform.service.rpc.DataSourceService;
import com.ixnodor.doia.platform.service.rpc.MetricStreamTaskService;
import com.ixnodor.doia.platform.service.rpc.TaskHandleService;
import com.ixnodor.doia.platform.service.rpc.TuningBenchTaskService;
import com.ixnodor.douc.facade.UserV2DubboFacade;
import com.sun.net.httpserver.HttpServer;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class ProvidersMain {

    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    static final String VERSION = "1.0.0";

    private static StatefulRedisConnection<String, String> redis;

    private ProvidersMain() {
    }

    public static void main(String[] args) throws Exception {
        File seedFile = new File(args.length > 0 ? args[0] : "seed.json");
        int dubboPort = Integer.getInteger("providers.dubbo.port", 20880);
        int httpPort = Integer.getInteger("providers.http.port", 8090);
        String redisUri = System.getProperty("providers.redis", "redis://127.0.0.1:6379");
        String channel = System.getProperty("providers.channel", "cmdbMessageChannel");

        JsonNode seed = JSON.readTree(seedFile);
        RedisClient redisClient = RedisClient.create(redisUri);
        Consumer<String> publisher = message -> {
            try {
                synchronized (ProvidersMain.class) {
                    if (redis == null) {
                        redis = redisClient.connect();
                    }
                }
                long receivers = redis.sync().publish(channel, message);
                System.out.println("CMDB stand-in: published to " + channel + " (" + receivers + " subscribers): " + message);
            } catch (RuntimeException e) {
                System.out.println("CMDB stand-in: could not publish to " + channel + ": " + e);
            }
        };
        CmdbStandIn cmdb = new CmdbStandIn(seed.path("cmdb"), publisher);
        DodbStandIn dodb = new DodbStandIn(seed.path("dodb"));
        DoiaStandIn doia = new DoiaStandIn(seed.path("doia"), dodb);
        DoucStandIn douc = new DoucStandIn(seed.path("douc"));
        DoemStandIn doem = new DoemStandIn(seed.path("doem"));

        ApplicationConfig application = new ApplicationConfig("aops-stub-providers");
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", dubboPort);
        protocol.setHost("127.0.0.1");
        DubboBootstrap bootstrap = DubboBootstrap.getInstance()
                .application(application)
                .registry(new RegistryConfig(RegistryConfig.NO_AVAILABLE))
                .protocol(protocol);
        List<ServiceConfig<?>> services = new ArrayList<>();
        export(services, "cmdb", cmdb, ModelDataRpcService.class, CiRpcService.class, BusinessLevelRpcService.class,
                SearchTemplateRpcService.class, TopologyRpcService.class, FrameworkTemplateRpcService.class);
        export(services, "doia", doia, TaskHandleService.class, MetricStreamTaskService.class, AlgorithmCallService.class,
                DataSourceService.class, AlgorithmGenericService.class, TuningBenchTaskService.class);
        export(services, "dodb", dodb, IPipelineService.class, IDataSourceService.class, IDataStoreService.class,
                ITagService.class, IClickhouseClusterService.class);
        export(services, "douc", douc, UserV2DubboFacade.class);
        export(services, "doem", doem, IncidentDubboService.class);
        services.forEach(bootstrap::service);
        bootstrap.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 16);
        http.createContext("/cmdb/ci/list", cmdb::ciListHttp);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Stand-in providers (CMDB, DOIA, DODB, DOUC, DOEM) from " + seedFile + ": Dubbo on 127.0.0.1:"
                + dubboPort + " (" + services.size() + " interfaces), CMDB CI list on http://127.0.0.1:" + httpPort
                + "/cmdb/ci/list, events on Redis channel " + channel);
        bootstrap.await();
    }

    private static void export(List<ServiceConfig<?>> services, String group, Object ref, Class<?>... interfaces) {
        for (Class<?> type : interfaces) {
            ServiceConfig<Object> service = new ServiceConfig<>();
            service.setInterface(type);
            service.setRef(ref);
            service.setGroup(group);
            service.setVersion(VERSION);
            services.add(service);
        }
    }

    /** The page pageNum (from 1) of pageSize items; without both, everything as one page. */
    static <T> PageResponseVo<T> page(List<T> all, Integer pageNum, Integer pageSize) {
        PageResponseVo<T> page = new PageResponseVo<>();
        page.setDataCount(all.size());
        if (pageNum == null || pageSize == null || pageNum < 1 || pageSize < 1) {
            page.setPageNum(1);
            page.setPageSize(all.size());
            page.setPageCount(all.isEmpty() ? 0 : 1);
            page.setList(new ArrayList<>(all));
            return page;
        }
        page.setPageNum(pageNum);
        page.setPageSize(pageSize);
        page.setPageCount((all.size() + pageSize - 1) / pageSize);
        page.setList(slice(all, pageNum, pageSize));
        return page;
    }

    static <T> List<T> slice(List<T> all, Integer pageNum, Integer pageSize) {
        if (pageNum == null || pageSize == null || pageNum < 1 || pageSize < 1) {
            return new ArrayList<>(all);
        }
        int from = (int) Math.min((long) (pageNum - 1) * pageSize, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + pageSize, all.size())));
    }

    static <T> ResponseMessage<T> ok(T data) {
        ResponseMessage<T> message = new ResponseMessage<>();
        message.setStatus("success");
        message.setCode(100000);
        message.setMsg("success");
        message.setData(data);
        return message;
    }

    static <T> ResponseMessage<T> fail(int code, String msg) {
        ResponseMessage<T> message = new ResponseMessage<>();
        message.setStatus("fail");
        message.setCode(code);
        message.setMsg(msg);
        return message;
    }
}
