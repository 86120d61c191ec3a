/*
 * Declares a batch lookup of users from an id request, returning DubboUser records.
 */
package com.ixnodor.aops.metric.service;

import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboUser;

import java.util.List;

/**
 * 用户
 */
public interface UserService {
    List<DubboUser> getUserListByIds(DubboIdsReq dubboIdsReq);
}
