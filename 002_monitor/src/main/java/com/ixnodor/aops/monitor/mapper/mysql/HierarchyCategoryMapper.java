/*
 * MyBatis mapper for hierarchy categories that adds a query for the largest sequence under a
 * parent id, returned boxed so it can be null.
 */
package com.ixnodor.aops.monitor.mapper.mysql;

import com.ixnodor.aops.monitor.entity.HierarchyCategoryEntity;
import com.ixnodor.aops.monitor.mapper.base.BaseMapper;

public interface HierarchyCategoryMapper extends BaseMapper<HierarchyCategoryEntity> {

  /**
   * queryMaxSeq by 父节点
   */
  Integer selectMaxCurrentSeq(Long parentId);
}
