/*
 * MyBatis mapper for CallChainEntity rows that adds nothing to the generic operations inherited
 * from BaseMapper.
 */
package com.ixnodor.aops.metric.mapper.mysql;

import com.ixnodor.aops.metric.entity.callchain.CallChainEntity;
import com.ixnodor.aops.metric.mapper.base.BaseMapper;

public interface CallChainMapper extends BaseMapper<CallChainEntity> {

}
