/*
 * Manages each account's hierarchy categories through HierarchyCategoryMapper: it lists them by
 * seq, adds, updates, deletes and reads one, and replaces a category's value with levels fetched
 * from TopologyService. Queries are built as tk.mybatis Example criteria from the property-name
 * constants below, and most of them are scoped by accountId. Add and update both go through
 * checkNameIsExist before writing. The CMDB sync path calls updateNotCheckName directly, so it can
 * rewrite the value without touching or rechecking the name. A separate Dubbo call lists framework
 * templates, whose ids can then be passed to the sync method as templateId.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.common.BaseException;
import com.ixnodor.aops.monitor.entity.HierarchyCategoryEntity;
import com.ixnodor.aops.monitor.mapper.mysql.HierarchyCategoryMapper;
import com.ixnodor.aops.monitor.model.cmdb.CmdbLevel;
import com.ixnodor.aops.monitor.model.config.HierarchyConfig;
import com.ixnodor.aops.monitor.model.config.HierarchyMap;
import com.ixnodor.aops.monitor.model.hierarchy.HierarchyCategory;
import com.ixnodor.aops.monitor.service.HierarchyCategoryService;
import com.ixnodor.aops.monitor.service.TopologyService;
import com.ixnodor.aops.monitor.util.CollectionCopyUtil;
import com.ixnodor.aops.monitor.util.LogUtils;
import com.ixnodor.aops.monitor.util.VerifyUtil;
import com.ixnodor.cmdb.rpc.api.FrameworkTemplateRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.FrameworkTemplateVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import tk.mybatis.mapper.entity.Example;

/**
 * @Description: 层级分类管理
 */
@Service
public class HierarchyCategoryServiceImpl implements HierarchyCategoryService {

    private static final Logger log = LoggerFactory.getLogger(HierarchyCategoryServiceImpl.class);

    /**
     * Entity property names for Example criteria; tk.mybatis resolves them against
     * HierarchyCategoryEntity fields, so they must match those fields.
     */
    public static final String ACCOUNT_ID = "accountId" ;
    /**
     * Step added to the account's current maximum seq when a category is appended; ZERO_VALUE is
     * the seq given to an account's first category.
     */
    public static final int STANDARD_VALUE = 1 ;     // 标准数量值
    public static final int ZERO_VALUE = 0 ;
    public static final String ID = "id" ;

    public static final String NAME = "name" ;

    @Autowired
    private TopologyService topologyService ;

    @Autowired
    private HierarchyCategoryMapper hierarchyCategoryMapper;

    /**
     * Dubbo reference whose version and group come from configuration; the version defaults to
     * 1.0.0 when the property is absent.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.cmdb.version:1.0.0}", group = "${dubbo.rpc.subscribe.cmdb.groupName}")
    private FrameworkTemplateRpcService frameworkTemplateRpcService;

    /**
     * 根据accountId获取层级分类
     * @param accountId 账号id
     * @return {@link List< HierarchyCategory >}
     **/
    @Override
    public List<HierarchyCategory> getHierarchyCategoryByAccountId(long accountId) {
        // Returned unchanged when the account has no rows, so callers get an empty list rather
        // than null.
        List<HierarchyCategory> resultList = Lists.newArrayList() ;
        // 根据accountId获取层级分类
        Example example = new Example(HierarchyCategoryEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo(ACCOUNT_ID, accountId);

        // Rows are copied into HierarchyCategory and sorted by seq ascending; Comparator.comparing
        // throws on a null key, so every row needs a seq.
        List<HierarchyCategoryEntity> herarchyCategoryList = hierarchyCategoryMapper.selectByExample(example);
        if (CollectionUtils.isEmpty(herarchyCategoryList)){
            return resultList ;
        }
        // copy对象
        resultList = CollectionCopyUtil.copyList(herarchyCategoryList, HierarchyCategory.class) ;

        // 根据seq排序
        return resultList.stream()
                .sorted(Comparator.comparing(HierarchyCategory::getSeq))
                .collect(Collectors.toList());
    }

    /**
     * 添加监控层级分类
     * @param hierarchyCategory 监控层级分类对象
     * @param userId 用户id
     * @return int 影响行数
     **/
    @Override
    public int addHierarchyCategory(HierarchyCategory hierarchyCategory, long userId) {
        // 校验ID不存在
        VerifyUtil.checkObjectIsNotExist(hierarchyCategory.getId(), 2090002L);
        // 校验名称
        VerifyUtil.checkString(hierarchyCategory.getName(), 2090004L);
        // 校验名称是否重复
        checkNameIsExist(hierarchyCategory) ;
        // Fields are copied first and the audit fields set afterwards, so any user or time values
        // in the request are replaced by userId and the current time.
        HierarchyCategoryEntity hierarchyCategoryEntity = new HierarchyCategoryEntity();
        BeanUtils.copyProperties(hierarchyCategory, hierarchyCategoryEntity);
        hierarchyCategoryEntity.setModifiedUserId(userId);
        hierarchyCategoryEntity.setCreateUserId(userId);
        // One Date instance is used for both create and modified time, so a new row's two
        // timestamps are equal.
        Date date = new Date();
        hierarchyCategoryEntity.setCreateTime(date);
        hierarchyCategoryEntity.setModifiedTime(date);
        // 查询当前层级分类下最大的的seq值
        Integer maxSeq = hierarchyCategoryMapper.selectMaxCurrentSeq(hierarchyCategory.getAccountId());
        // 新增的seq递增
        hierarchyCategoryEntity.setSeq(ObjectUtils.isEmpty(maxSeq) ? ZERO_VALUE : maxSeq + STANDARD_VALUE);
        // The seq set just above comes from the account's current maximum: with no rows the mapper
        // returns null and the category gets 0; with a maximum of 4 it gets 5. insert writes every
        // column, null ones included.
        return hierarchyCategoryMapper.insert(hierarchyCategoryEntity);
    }

    /**
     * 修改监控层级分类
     * @param hierarchyCategory 监控层级分类对象
     * @param userId 用户id
     * @return int 影响行数
     **/
    @Override
    public int updateHierarchyCategory(HierarchyCategory hierarchyCategory, long userId) {
        // 校验名称
        VerifyUtil.checkString(hierarchyCategory.getName(), 2090004L);
        // 校验名称是否重复
        checkNameIsExist(hierarchyCategory) ;
        // 不检查名称正常修改
        return updateNotCheckName(hierarchyCategory, userId);
    }

    /**
     * 不检查名称正常修改，供修改层级分类接口和同步cmdb层级接口使用
     * @param hierarchyCategory
     * @param userId
     * @return
     */
    private int updateNotCheckName(HierarchyCategory hierarchyCategory, long userId) {
        // 校验存在
        VerifyUtil.checkObjectIsExist(hierarchyCategory.getId(), 2090003L);
        HierarchyCategoryEntity hierarchyCategoryEntity = new HierarchyCategoryEntity();
        Example example = new Example(HierarchyCategoryEntity.class);
        Example.Criteria criteria = example.createCriteria();
        hierarchyCategoryEntity.setModifiedUserId(userId);
        Date date = new Date();
        hierarchyCategoryEntity.setModifiedTime(date);
        // Matching on both id and accountId keeps the update inside the caller's account; an id
        // that belongs to another account matches no row, and 0 is returned.
        criteria.andEqualTo(ID, hierarchyCategory.getId());
        criteria.andEqualTo(ACCOUNT_ID, hierarchyCategory.getAccountId());
        BeanUtils.copyProperties(hierarchyCategory, hierarchyCategoryEntity);
        // Selective update writes only non-null fields, so the sync path, which sets just id,
        // accountId and value, leaves the name and seq as they were.
        return hierarchyCategoryMapper.updateByExampleSelective(hierarchyCategoryEntity, example);
    }

    /**
     * 删除监控层级分类
     * @param hierarchyCategory 监控层级分类对象
     * @return int 影响行数
     **/
    @Override
    public int delHierarchyCategory(HierarchyCategory hierarchyCategory) {
        // 校验存在
        VerifyUtil.checkObjectIsExist(hierarchyCategory.getId(), 2090003L);
        HierarchyCategoryEntity hierarchyCategoryEntity = new HierarchyCategoryEntity();
        BeanUtils.copyProperties(hierarchyCategory, hierarchyCategoryEntity);
        // tk.mybatis delete turns each non-null property of the entity into an equality condition,
        // so only a row matching all supplied fields is removed; the result is 0 when none does.
        return hierarchyCategoryMapper.delete(hierarchyCategoryEntity);
    }

    /**
     * 获取层级配置detail
     * @param accountId 账号id
     * @param hierarchyId 层级id
     * @return {@link HierarchyCategory}
     **/
    @Override
    public HierarchyCategory getHierarchyCategoryDetail(long accountId, long hierarchyId) {
        // Returned empty rather than null when no row matches both hierarchyId and accountId.
        HierarchyCategory result = new HierarchyCategory() ;
        // 校验层级是否存在
        VerifyUtil.checkObjectIsExist(hierarchyId, 2090003L);
        Example example = new Example(HierarchyCategoryEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo(ID, hierarchyId);
        criteria.andEqualTo(ACCOUNT_ID, accountId);
        HierarchyCategoryEntity hierarchyCategoryEntity = hierarchyCategoryMapper.selectOneByExample(example);
        if (!ObjectUtils.isEmpty(hierarchyCategoryEntity)){
            BeanUtils.copyProperties(hierarchyCategoryEntity,result);
        }
        return result;
    }

    /**
     * 同步cmdb配置
     * @param userId 用户id
     * @param hierarchyCategory 层级配置相关数据
     * @param templateId 模板id
     * @return {@link HierarchyCategory} 同步后的实体
     **/
    @Override
    public HierarchyCategory syncCmdbHierarchy(long userId, HierarchyCategory hierarchyCategory, Integer templateId) {
        // 调用topo模块的getCmdbLevel获取层级配置
        try {
            // Each CmdbLevel becomes one HierarchyMap named by its level name and holding a
            // one-element list with a copy of that level. Two levels "A" and "B" give two maps; an
            // empty or null result gives an empty list, which then replaces the stored mapping.
            List<CmdbLevel> cmdbHierarchy = topologyService.getCmdbLevel(hierarchyCategory.getAccountId(), userId, templateId);
            // 组装层级实体信息，准备写入DB
            HierarchyCategory hierarchyCategoryQuery = new HierarchyCategory() ;
            HierarchyConfig hierarchyConfig = new HierarchyConfig();

            // 组装层级信息
            hierarchyCategoryQuery.setId(hierarchyCategory.getId());
            hierarchyCategoryQuery.setAccountId(hierarchyCategory.getAccountId());

            List<HierarchyMap> hierarchyMaps = Lists.newArrayList() ;

            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(cmdbHierarchy)){
                cmdbHierarchy.stream().forEach(
                        c -> hierarchyMaps.add(new HierarchyMap(c.getLevelName(), Lists.newArrayList(new CmdbLevel(c.getId(),c.getLevelName(), c.getIndex()))))
                );
            }
            hierarchyConfig.setTemplateId(templateId);
            hierarchyConfig.setHierarchyMap(hierarchyMaps);
            hierarchyCategoryQuery.setValue(hierarchyConfig);

            // The name is not rechecked, but the id is still verified. Any failure here or in the
            // topology call is logged and rethrown as BaseException 2010004.
            updateNotCheckName(hierarchyCategoryQuery, userId) ;
            // The returned object is the one built above, not reread from the database, so fields
            // not set here, such as name and seq, stay null.
            HierarchyCategory hierarchyCategoryResult = hierarchyCategoryQuery ;
            return hierarchyCategoryResult;
        } catch (Exception e) {
            log.error("HierarchyCategoryService syncCmdbHierarchy fail, error is {}", e);
            throw new BaseException(2010004L) ;
        }
    }

    @Override
    public List<FrameworkTemplateVo> getFrameworkTemplateVo(long accountId, long userId) {
        List<FrameworkTemplateVo> frameworkTemplateVoList = Lists.newArrayList();
        try {
            // Account and user ids travel as strings on this RPC.
            ResponseMessage<List<FrameworkTemplateVo>> templateList = frameworkTemplateRpcService.getTemplateList(String.valueOf(accountId), String.valueOf(userId));
            // A null response or any status other than "success" yields an empty list, not an
            // exception.
            if (null == templateList || !"success".equals(templateList.getStatus())) {
                return frameworkTemplateVoList;
            }
            // The response data is returned as is.
            frameworkTemplateVoList = templateList.getData();
        } catch (Exception e) {
            // Unlike syncCmdbHierarchy, a failure here is only logged, and the empty list is
            // returned.
            log.error("TopologyService getFrameworkTemplateVo fail, accountId is {}, userId is {}, error is {}",accountId, userId, LogUtils.getLogException(e));
        }
        return frameworkTemplateVoList;
    }

    /**
     * Fails with 2090001 when another row in the same account already has this name. Excluding the
     * current id lets an update keep its own name without counting as a duplicate.
     */
    private void checkNameIsExist(HierarchyCategory hierarchyCategory) {
        // 名称存在不能重复的校验
        Example example = new Example(HierarchyCategoryEntity.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo(NAME, hierarchyCategory.getName());
        criteria.andEqualTo(ACCOUNT_ID, hierarchyCategory.getAccountId());
        // 去除当前修改的当前数据库id这行数据
        criteria.andNotEqualTo(ID, hierarchyCategory.getId()) ;
        List<HierarchyCategoryEntity> herarchyCategoryCheck = hierarchyCategoryMapper.selectByExample(example);

        VerifyUtil.checkListIsExist(herarchyCategoryCheck, 2090001L);

    }
}
