package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.hierarchy.HierarchyCategory;
import com.ixnodor.cmdb.rpc.pojo.vo.FrameworkTemplateVo;

import java.util.List;

/**
 * @description: 分层分类服务接口
 */
public interface HierarchyCategoryService {


    /**
     * @param accountId
     * @return
     */
    List<HierarchyCategory> getHierarchyCategoryByAccountId(long accountId);

    /**
     * @param hierarchyCategory
     * @return
     */
    int addHierarchyCategory(HierarchyCategory hierarchyCategory, long userId);

    /**
     * @param hierarchyCategory
     * @return
     */
    int updateHierarchyCategory(HierarchyCategory hierarchyCategory, long userId);

    /**
     * @param hierarchyCategory
     * @return
     */
    int delHierarchyCategory(HierarchyCategory hierarchyCategory);

    /**
     * @param accountId
     * @param id
     * @return
     */
    HierarchyCategory getHierarchyCategoryDetail(long accountId, long id);

    /**
     * @param userId
     * @param hierarchyCategory
     * @return
     */
    HierarchyCategory syncCmdbHierarchy(long userId, HierarchyCategory hierarchyCategory, Integer systemReserved);

    /**
     * This returns CMDB RPC value objects directly, not a local model. Changes to that RPC type
     * therefore reach every caller of this service. Both ids are primitive longs.
     */
    List<FrameworkTemplateVo> getFrameworkTemplateVo(long accountId, long userId);
}
