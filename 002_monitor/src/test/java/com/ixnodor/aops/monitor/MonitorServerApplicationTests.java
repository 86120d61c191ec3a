package com.ixnodor.aops.monitor;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixnodor.aops.monitor.model.MonitorMenuInfo;
import com.ixnodor.aops.monitor.service.MonitorDubboRpcService;

import org.apache.dubbo.config.ReferenceConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The service as its start joins it (its own application.yml), against the servers `./run.sh test` starts:
 * MySQL cw with the schemas loaded, Redis, the ClickHouse stand-in. HTTP and Dubbo take free ports here, so a
 * service started by `./run.sh monitor` may run beside the test.
 */
class MonitorServerApplicationTests extends JobsTestSupport {

    private static final String MODEL_ID = "test-model-" + System.nanoTime();

    MonitorServerApplicationTests() {
        super(1, "1", "tester");
    }

    @BeforeEach
    void insertMenus() {
        jdbc.update("INSERT INTO tbl_monitor_menu (name, parent_menu_id, type, model_id, status, seq, account_id, creation_time)"
                + " VALUES (?, 0, 0, NULL, 1, 99, 1, NOW())", MODEL_ID);
        Long parentId = jdbc.queryForObject("SELECT id FROM tbl_monitor_menu WHERE name = ?", Long.class, MODEL_ID);
        jdbc.update("INSERT INTO tbl_monitor_menu (name, parent_menu_id, type, model_id, status, seq, account_id, creation_time)"
                + " VALUES (?, ?, 1, ?, 1, 1, 1, NOW())", MODEL_ID + "-child", parentId, MODEL_ID);
    }

    @AfterEach
    void deleteMenus() {
        jdbc.update("DELETE FROM tbl_monitor_menu WHERE name LIKE ?", MODEL_ID + "%");
    }

    @Test
    void dubboProviderAnswersMenuInfo() {
        ReferenceConfig<MonitorDubboRpcService> reference = monitorService();
        try {
            MonitorMenuInfo info = reference.get().getMonitorMenuInfo(MODEL_ID);
            assertThat(info).isNotNull();
            assertThat(info.getName()).isEqualTo(MODEL_ID + "-child");
        } finally {
            reference.destroy();
        }
    }
}
