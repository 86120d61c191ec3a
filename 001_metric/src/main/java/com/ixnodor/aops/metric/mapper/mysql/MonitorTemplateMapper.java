/*
 * MyBatis mapper for monitor templates that adds an account-scoped summary list.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.MonitorTemplate;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;
import com.ixnodor.aops.metric.model.monitorTemplate.MonitorTemplateSummaryVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * accountId is boxed and bound by name, so null can be passed.
 */
public interface MonitorTemplateMapper extends BaseMapper<MonitorTemplate> {

    /**
     * 返回模板概要列表
     * @param accountId 租户Id
     * @return 模板概要列表
     */
    List<MonitorTemplateSummaryVo> selectSummaryList(@Param("accountId") Long accountId);

}
