/*
 * MyBatis mapper for monitor menus that adds a maximum-level query per parent id and a batch
 * update that takes a list of menus.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.MonitorMenuEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

import java.util.List;

public interface MonitorMenuMapper extends BaseMapper<MonitorMenuEntity> {

  Integer selectMaxCurrentLevel(Long parentId);

  void updateByList(List<MonitorMenuEntity> monitorMenus);
}
