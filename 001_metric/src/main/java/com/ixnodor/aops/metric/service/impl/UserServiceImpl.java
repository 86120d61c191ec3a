/*
 * Fetches users by id from a remote Dubbo user facade whose response data is a JSON string, then
 * parses that string into DubboUser objects.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.service.UserService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboUser;
import com.ixnodor.douc.facade.UserV2DubboFacade;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**用户服务dubbo接口
 */
@Service
public class UserServiceImpl implements UserService {

	private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

	/**
	 * The version comes from a property that defaults to 1.0.0; the group placeholder has no
	 * default, so that property has to be set.
	 */
	@DubboReference(version = "${dubbo.rpc.subscribe.douc.version:1.0.0}",
            group = "${dubbo.rpc.subscribe.douc.groupName}")
	private UserV2DubboFacade userV2DubboFacade;

	@Override
	public List<DubboUser> getUserListByIds(DubboIdsReq dubboIdsReq) {
		List<DubboUser> userList = Lists.newArrayList();
		DubboCommonResp<String> dubboCommonResp = null;
		try {
			dubboCommonResp = userV2DubboFacade.getUserListByIds(dubboIdsReq);
			// A null response yields an empty list rather than an error.
			if(null == dubboCommonResp) {
				return Lists.newArrayList();
			}
			userList = JsonMapperUtils.parseList(dubboCommonResp.getData(), new TypeReference<List<DubboUser>>() {});
		} catch (Exception e) {
			// Any failure, including a parse error, is logged with the request and the raw
			// response; the thrown exception carries only the code, so the cause is visible only
			// in this log line.
			log.error("UserServiceImpl DubboIdsReq:{},dubboCommonResp:{}, getUserListByIds error:{}", dubboIdsReq.toString(), JsonMapperUtils.toJSONString(dubboCommonResp), e);
			throw new BaseException(1070001L);
		}
		return userList;
	}
}
