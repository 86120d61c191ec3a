package com.ixnodor.aops.monitor.service;

import com.ixnodor.aops.monitor.model.MenuAddVo;
import com.ixnodor.aops.monitor.model.MenuEditVo;
import com.ixnodor.aops.monitor.model.MenuRespVo;
import com.ixnodor.aops.monitor.model.MenuSortVo;

import java.util.List;

/**
 * Add and edit return a Long. Delete takes bare ids with no tenant or user.
 */
public interface MenuService {
    /**
     * 获取菜单和模型的分组列表
     *
     * @param accountId
     * @param userId
     */
    List<MenuRespVo> getMenuAndModels(long accountId, long userId);

    /**
     * 菜单和模型关联关系新增
     *
     * @param accountId
     * @param userId
     */
    Long addMenuAndModel(long accountId, long userId, List<MenuAddVo> vos);

    /**
     * 编辑菜单和模型关联
     *
     * @param accountId
     * @param userId
     * @param vo
     */
    Long editMenuAndModel(long accountId, long userId, MenuEditVo vo);

    /**
     * 删除菜单和模型关联
     *
     * @param ids
     */
    void deleteMenuAndModel(List<Long> ids);

    /**
     * Takes only the sort list, with no account or user id.
     */
    void menuSort(List<MenuSortVo> sort);
}
