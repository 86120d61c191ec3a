package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * 服务以自己的 application.yml 启动，连接 ./run.sh test 启动的服务器（MariaDB、Redis、Kafka、ClickHouse 与外部系统替身）。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MetricServerApplicationTest {

    static {
        // README 的启动命令传给服务的 Dubbo 提供者地址文件（测试在模块目录下运行）
        System.setProperty("dubbo.resolve.file", "../stubs/providers/dubbo-resolve.properties");
    }

    @Autowired
    private TestRestTemplate restTemplate;

    /** BeetlTemplateConfig 与 TemplateConfigration 同名的 getGroupTemplate，留下的一个供所有调用者使用 */
    @Autowired
    private GroupTemplate groupTemplate;

    private HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("accountId", "110");
        headers.set("userId", "2");
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAcceptLanguageAsLocales(Collections.singletonList(Locale.SIMPLIFIED_CHINESE));
        return headers;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(HttpMethod method, String path, Object body) {
        return restTemplate.exchange(path, method, new HttpEntity<>(body, headers()), Map.class).getBody();
    }

    @Test
    void startsAndAnswersWrappedBodiesWithBundleMessages() {
        Map<String, Object> tags = call(HttpMethod.GET, "/api/v1/tags", null);
        assertNotNull(tags);
        assertEquals(true, tags.get("result"));
        assertEquals("0", tags.get("error_code"));
        assertTrue(tags.get("data") instanceof List);

        String name = "test-tag-" + System.nanoTime();
        Map<String, Object> added = call(HttpMethod.POST, "/api/v1/tag", Collections.singletonMap("tagName", name));
        assertEquals("0", added.get("error_code"));

        Map<String, Object> refused = call(HttpMethod.POST, "/api/v1/tag", Collections.singletonMap("tagName", name));
        assertEquals("1030002", refused.get("error_code"));
        assertEquals("标签名已存在", refused.get("error_msg"));
    }

    @Test
    void groupTemplateRendersStrings() {
        Template template = groupTemplate.getTemplate("host ${name}");
        template.binding("name", "a");
        assertEquals("host a", template.render());
    }
}
