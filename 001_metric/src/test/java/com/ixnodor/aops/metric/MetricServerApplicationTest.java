/*
 * Starts the service against the test environment's servers and checks one round trip through the
 * tag API. A tag whose name is made unique by the nano time is added, then found in the tag list
 * under the id the add returned, and a second add with the same name is refused. Each response is
 * read as the wrapped body with result, error_code, error_msg and data.
 */
package com.ixnodor.aops.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 服务以自己的 application.yml 启动，连接 ./run.sh test 启动的服务器（MariaDB、Redis、Kafka、ClickHouse 与外部系统替身）。
 */
class MetricServerApplicationTest extends JobsTestSupport {

    /**
     * Routes every call in this class through the locale overload with simplified Chinese, so
     * error_msg is drawn from the Chinese bundle that the refusal below is compared against.
     */
    @Override
    protected Map<String, Object> call(HttpMethod method, String path, Object body, Object... vars) {
        return call(method, Locale.SIMPLIFIED_CHINESE, path, body, vars);
    }

    // a tag is added and listed with its id; a repeated name is refused with the bundle's message
    @Test
    @SuppressWarnings("unchecked")
    void startsAndAnswersWrappedBodiesWithBundleMessages() {
        String name = "test-tag-" + System.nanoTime();
        Map<String, Object> added = call(HttpMethod.POST, "/api/v1/tag", Collections.singletonMap("tagName", name));
        assertEquals("0", added.get("error_code"));
        Object id = ((Map<String, Object>) added.get("data")).get("id");
        assertNotNull(id);

        Map<String, Object> tags = call(HttpMethod.GET, "/api/v1/tags", null);
        assertEquals(true, tags.get("result"));
        assertEquals("0", tags.get("error_code"));
        assertTrue(((List<Map<String, Object>>) tags.get("data")).stream()
                .anyMatch(t -> name.equals(t.get("tagName")) && id.equals(t.get("id"))));

        // The name is the one just added, so the service refuses it with error code 1030002.
        Map<String, Object> refused = call(HttpMethod.POST, "/api/v1/tag", Collections.singletonMap("tagName", name));
        assertEquals("1030002", refused.get("error_code"));
        assertEquals("标签名已存在", refused.get("error_msg"));
    }
}
