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
import org.springframework.http.HttpMethod;

/**
 * 服务以自己的 application.yml 启动，连接 ./run.sh test 启动的服务器（MariaDB、Redis、Kafka、ClickHouse 与外部系统替身）。
 */
class MetricServerApplicationTest extends JobsTestSupport {

    /** BeetlTemplateConfig 与 TemplateConfigration 同名的 getGroupTemplate，留下的一个供所有调用者使用 */
    @Autowired
    private GroupTemplate groupTemplate;

    @Override
    protected Map<String, Object> call(HttpMethod method, String path, Object body, Object... vars) {
        return call(method, Locale.SIMPLIFIED_CHINESE, path, body, vars);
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
