package com.ixnodor.aops.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixnodor.aops.monitor.service.MonitorDubboRpcService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.sql.DataSource;

import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.spring.ServiceBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * What the tests share: the one Spring context (the service as its start joins it, against the servers `./run.sh test`
 * starts; HTTP and Dubbo on free ports), calls as a user of the test's own, MySQL, Redis and ClickHouse stand-in access.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"dubbo.protocol.port=-1", "dubbo.application.qos-enable=false"})
abstract class JobsTestSupport {

    static {
        // as the run command passes it: the outside systems' references go to the providers stand-in
        System.setProperty("dubbo.resolve.file", "../stubs/providers/dubbo-resolve.properties");
    }

    // This is the random HTTP port Spring Boot bound, and call builds every URL from it.
    @LocalServerPort
    protected int port;

    @Autowired
    protected ApplicationContext context;

    @Autowired
    protected StringRedisTemplate redis;

    // It is set by setMysqlDataSource instead of being injected, so that it wraps the bean
    // qualified mysqlDataSource.
    protected JdbcTemplate jdbc;

    protected final ObjectMapper json = new ObjectMapper();

    protected final HttpClient http = HttpClient.newHttpClient();

    private final long accountId;
    private final String userId;
    private final String userName;

    /** the accountId, userId and userName headers the calls send */
    protected JobsTestSupport(long accountId, String userId, String userName) {
        this.accountId = accountId;
        this.userId = userId;
        this.userName = userName;
    }

    // The qualifier picks the MySQL data source by name, so a second DataSource bean in the
    // context leaves the choice unambiguous.
    @Autowired
    void setMysqlDataSource(@Qualifier("mysqlDataSource") DataSource mysqlDataSource) {
        jdbc = new JdbcTemplate(mysqlDataSource);
    }

    protected HttpHeaders headers() {
        return headers(accountId);
    }

    // Only the account can vary per call; the user id and name always come from the constructor.
    // The JSON content type is set even for calls without a body.
    protected HttpHeaders headers(long account) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("accountId", String.valueOf(account));
        headers.set("userId", userId);
        headers.set("userName", userName);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    protected JsonNode call(String method, String path, String body) throws Exception {
        return call(accountId, method, path, body);
    }

    /** the service's answer (an empty one as a null node) to a call in the given account */
    protected JsonNode call(long account, String method, String path, String body) throws Exception {
        // A null body sends no body at all, which the GET and DELETE calls without payload rely
        // on.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Spring's HttpHeaders map each name to a list, so each value is added to the java.net
        // request one by one.
        headers(account).forEach((name, values) -> values.forEach(value -> request.header(name, value)));
        String answer = http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        // An empty answer becomes a NullNode, so chained path() calls on it yield missing nodes
        // instead of throwing.
        return answer.isEmpty() ? json.nullNode() : json.readTree(answer);
    }

    /** the data of a call that must succeed */
    protected JsonNode data(String method, String path, String body) throws Exception {
        JsonNode answer = call(method, path, body);
        // The whole answer is the assertion's description, so a failing call prints the error code
        // and message.
        assertThat(answer.path("error_code").asText()).as(answer.toString()).isEqualTo("0");
        return answer.path("data");
    }

    /** one statement on the ClickHouse stand-in */
    protected void ch(String sql) throws Exception {
        // ClickHouse's HTTP interface takes the statement as the POST body. Any status other than
        // 200 fails the test, with the server's body as the message.
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8123/"))
                .POST(HttpRequest.BodyPublishers.ofString(sql)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(answer.statusCode()).as(answer.body()).isEqualTo(200);
    }

    protected void health(String model, String target, String ciId, long time, double value) throws Exception {
        // health_composition is written as an empty string. The time is in epoch milliseconds, as
        // every caller passes it.
        ch("INSERT INTO cw.monitor_health_message (health_model, target_name, ci_id, health_time, health_value, health_composition)"
                + " VALUES ('" + model + "', '" + target + "', '" + ciId + "', " + time + ", " + value + ", '')");
    }

    protected void point(String model, String target, String key, long time, double value, String tags) throws Exception {
        // uuid and metric_name are empty and metric_type is '1'; tags is expected to be a JSON
        // object string.
        ch("INSERT INTO cw.monitor_original_metric_data (uuid, target_model, target_name, metric_key, metric_name, metric_type,"
                + " metric_time, metric_value, metric_tags) VALUES ('', '" + model + "', '" + target + "', '" + key + "', '', '1', "
                + time + ", " + value + ", '" + tags + "')");
    }

    /** a remote reference to this service's own Dubbo provider; the caller destroys it */
    protected ReferenceConfig<MonitorDubboRpcService> monitorService() {
        // Finds the exported ServiceBean of MonitorDubboRpcService and throws
        // IllegalStateException if the context exports none.
        ServiceBean<?> serviceBean = context.getBeansOfType(ServiceBean.class).values().stream()
                .filter(s -> MonitorDubboRpcService.class.getName().equals(s.getInterface()))
                .findFirst().orElseThrow(IllegalStateException::new);
        // The reference shares the provider's scope model. It points straight at the first
        // exported URL's port, and scope "remote" makes calls go over the network instead of
        // in-JVM.
        ReferenceConfig<MonitorDubboRpcService> reference = new ReferenceConfig<>(serviceBean.getScopeModel());
        reference.setInterface(MonitorDubboRpcService.class);
        reference.setUrl("dubbo://127.0.0.1:" + serviceBean.getExportedUrls().get(0).getPort());
        reference.setScope("remote");
        return reference;
    }
}
