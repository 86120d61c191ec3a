package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import com.alibaba.fastjson.JSON;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * What the service tests share: one Spring context (one annotation, so Spring reuses it), the HTTP API with the tenant
 * headers, MySQL, Redis, the ClickHouse stand-in over HTTP and Kafka read from the end. The servers are those
 * ./run.sh test starts. HTTP, Dubbo and the xxl-job executor listen on free ports and the Kafka consumer is in a group
 * of this run's own, so a service started by ./run.sh metric (8081, 20881, 9999, group aops-metric) is left alone.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "dubbo.protocol.port=-1")
abstract class JobsTestSupport {

    static {
        // README 的启动命令传给服务的 Dubbo 提供者地址文件（测试在模块目录下运行）
        System.setProperty("dubbo.resolve.file", "../stubs/providers/dubbo-resolve.properties");
    }

    /** the executor's POST /run port (the executor takes 0 as 9999, so a free port is picked here) */
    protected static final int EXECUTOR_PORT = freePort();
    private static final String CONSUMER_GROUP = "aops-metric-test-" + UUID.randomUUID();

    @DynamicPropertySource
    static void ownPortsAndGroup(DynamicPropertyRegistry registry) {
        registry.add("xxl-job.port", () -> EXECUTOR_PORT);
        registry.add("spring.kafka.consumer.group-id", () -> CONSUMER_GROUP);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    protected TestRestTemplate restTemplate;
    @Autowired
    @Qualifier("mysqlDataSource")
    protected DataSource mysql;
    @Autowired
    protected StringRedisTemplate redis;
    /** its metadata request creates a topic a new broker doesn't have yet */
    @Autowired
    protected KafkaTemplate<String, Object> kafkaTemplate;
    @Value("${spring.kafka.bootstrap-servers}")
    protected String bootstrap;

    /** tenant 110, user 2, JSON; Accept-Language only when a locale is given */
    protected static HttpHeaders headers(Locale locale) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("accountId", "110");
        headers.set("userId", "2");
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (locale != null) {
            headers.setAcceptLanguageAsLocales(Collections.singletonList(locale));
        }
        return headers;
    }

    /** the wrapped body the service answers; the body is sent as given */
    protected Map<String, Object> call(HttpMethod method, String path, Object body, Object... vars) {
        return call(method, (Locale) null, path, body, vars);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> call(HttpMethod method, Locale locale, String path, Object body, Object... vars) {
        return restTemplate.exchange(path, method, new HttpEntity<>(body, headers(locale)), Map.class, vars).getBody();
    }

    /** a GET with only the headers given */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> get(HttpHeaders headers, String path) {
        return restTemplate.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
    }

    /** a body as fastjson writes it (a string stays as it is) */
    protected static String json(Object body) {
        return body == null || body instanceof String ? (String) body : JSON.toJSONString(body);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T data(Map<String, Object> body) {
        assertEquals("0", body.get("error_code"), String.valueOf(body));
        return (T) body.get("data");
    }

    protected JdbcTemplate db() {
        return new JdbcTemplate(mysql);
    }

    /** the generated key of the row the insert adds */
    protected static long insert(JdbcTemplate db, String sql, Object... args) {
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        db.update(c -> {
            PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        }, keys);
        return keys.getKey().longValue();
    }

    /** a statement to the ClickHouse stand-in */
    protected static void ch(String sql) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8123/"))
                .POST(HttpRequest.BodyPublishers.ofString(sql)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
    }

    /** a consumer of the topic (created first) that reads from its present end; in the group given, or in none */
    protected KafkaConsumer<String, String> consumerAtEnd(String topic, String groupId) {
        kafkaTemplate.partitionsFor(topic);
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrap);
        if (groupId != null) {
            props.put("group.id", groupId);
        }
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props);
        List<TopicPartition> parts = consumer.partitionsFor(topic).stream()
                .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
        consumer.assign(parts);
        consumer.seekToEnd(parts);
        parts.forEach(consumer::position);
        return consumer;
    }
}
