/*
 * Stores and reads per-user display settings for a metric model, keyed by the account id, user id
 * and model id together. Reads fall back to the model's metadata rows when no saved row exists.
 * Edits look the row up by the same three keys, then insert a new row or update the found row by
 * its id, so at most one row per key triple is expected. getMetricDisplayConfigEntities is the
 * shared lookup for both paths, and deletion matches on whatever fields the caller fills in.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.entity.MetricDisplayConfigEntity;
import com.ixnodor.aops.monitor.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.monitor.mapper.mysql.MetricDisplayConfigMapper;
import com.ixnodor.aops.monitor.model.displayconfig.DisplayConfig;
import com.ixnodor.aops.monitor.model.displayconfig.MetricDisplayConfig;
import com.ixnodor.aops.monitor.service.MetricDisplayConfigService;
import com.ixnodor.aops.monitor.util.VerifyUtil;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import tk.mybatis.mapper.entity.Example;

@Service
public class MetricDisplayConfigServiceImpl implements MetricDisplayConfigService {

  private static final Logger log = LoggerFactory.getLogger(MetricDisplayConfigServiceImpl.class);

  /**
   * Entity property names used in tk.mybatis Example criteria; they must match
   * MetricDisplayConfigEntity's field names, not column names.
   */
  public static final String ACCOUNT_ID = "accountId";
  public static final String USER_ID = "userId";
  public static final String MODEL_ID = "modelId";
  public static final String ID = "id";

  @Autowired
  private MetricDisplayConfigMapper metricDisplayConfigMapper;
  @Autowired
  private MetadataMapper metadataMapper;

  @Override
  public MetricDisplayConfig getMetricDisplayConfig(MetricDisplayConfig metricDisplayConfig) {
    // result is the same object as the argument, so every value set below is written onto the
    // caller's instance and handed back to it.
    MetricDisplayConfig result = metricDisplayConfig;
    MetricDisplayConfigEntity displayConfig = getMetricDisplayConfigEntities(metricDisplayConfig);
    // ObjectUtils.isEmpty is true here only for null, because the entity is not a collection, map,
    // array or string.
    if (ObjectUtils.isEmpty(displayConfig)) {
      // 如果数据库配置不存在，展示metadata表中的配置
      List<DisplayConfig> displayConfigs = metadataMapper.listMetadataOfMetricModel(metricDisplayConfig);
      // If metadata returns nothing either, the request comes back unchanged with no value set.
      if (!CollectionUtils.isEmpty(displayConfigs)) {
        metricDisplayConfig.setValue(displayConfigs);
      }
      return result;
    }
    // Spring copies each readable property of the saved row onto a same-named, type-compatible
    // writable property of the request, so stored fields overwrite what the caller sent.
    BeanUtils.copyProperties(displayConfig,result);
    return result;
  }

  private MetricDisplayConfigEntity getMetricDisplayConfigEntities(
      MetricDisplayConfig metricDisplayConfig) {
    // Matches on all three keys; selectOneByExample expects at most one row and returns null when
    // none match.
    Example example = new Example(MetricDisplayConfigEntity.class);
    Example.Criteria criteria = example.createCriteria();
    criteria.andEqualTo(ACCOUNT_ID, metricDisplayConfig.getAccountId());
    criteria.andEqualTo(USER_ID, metricDisplayConfig.getUserId());
    criteria.andEqualTo(MODEL_ID, metricDisplayConfig.getModelId());
    MetricDisplayConfigEntity displayConfig = (MetricDisplayConfigEntity) metricDisplayConfigMapper.selectOneByExample(example);
    return displayConfig;
  }

  @Override
  @Transactional(
      propagation = Propagation.REQUIRED,
      rollbackFor = Exception.class
  )
  public int editMetricDisplayConfig(MetricDisplayConfig metricDisplayConfig) {
    MetricDisplayConfigEntity displayConfig = getMetricDisplayConfigEntities(metricDisplayConfig);
    // No stored row exists yet for this account, user and model, so this edit becomes an insert.
    if (ObjectUtils.isEmpty(displayConfig)) {
      return addMetricDisplayConfig(metricDisplayConfig);
    }
    // The found row's id is put on the request so the update can target exactly that row.
    metricDisplayConfig.setId(displayConfig.getId());
    return updateMetricDisplayConfig(metricDisplayConfig);
  }

  private int addMetricDisplayConfig(MetricDisplayConfig metricDisplayConfig) {
    MetricDisplayConfigEntity metricDisplayConfigEntity = new MetricDisplayConfigEntity();
    BeanUtils.copyProperties(metricDisplayConfig, metricDisplayConfigEntity);
    // On insert the acting user is recorded as both creator and last modifier, and one shared
    // timestamp is used for both times.
    metricDisplayConfigEntity.setModifiedUserId(metricDisplayConfig.getUserId());
    metricDisplayConfigEntity.setCreateUserId(metricDisplayConfig.getUserId());
    Date date = new Date();
    metricDisplayConfigEntity.setCreateTime(date);
    metricDisplayConfigEntity.setModifiedTime(date);
    return metricDisplayConfigMapper.insert(metricDisplayConfigEntity);
  }

  private int updateMetricDisplayConfig(MetricDisplayConfig metricDisplayConfig) {
    // Runs the VerifyUtil existence check on the id, with code 1000001L, before any write.
    VerifyUtil.checkObjectIsExist(metricDisplayConfig.getId(), 1000001L);
    MetricDisplayConfigEntity metricDisplayConfigEntity = new MetricDisplayConfigEntity();
    Example example = new Example(MetricDisplayConfigEntity.class);
    Example.Criteria criteria = example.createCriteria();
    metricDisplayConfigEntity.setModifiedUserId(metricDisplayConfig.getUserId());
    Date date = new Date();
    metricDisplayConfigEntity.setModifiedTime(date);
    // The update is limited to the row with this id that also matches the same user, account and
    // model.
    criteria.andEqualTo(ID, metricDisplayConfig.getId());
    criteria.andEqualTo(USER_ID, metricDisplayConfig.getUserId());
    criteria.andEqualTo(ACCOUNT_ID, metricDisplayConfig.getAccountId());
    criteria.andEqualTo(MODEL_ID, metricDisplayConfig.getModelId());
    BeanUtils.copyProperties(metricDisplayConfig, metricDisplayConfigEntity);
    // Selective update: only non-null properties of the entity become SET values on the matched
    // rows, and the returned count is the number of rows changed.
    return metricDisplayConfigMapper.updateByExampleSelective(metricDisplayConfigEntity, example);
  }

  @Override
  public int delMetricDisplayConfig(MetricDisplayConfig metricDisplayConfig) {
    // Same id existence check as the update path, done before the delete is built.
    VerifyUtil.checkObjectIsExist(metricDisplayConfig.getId(), 1000001L);
    MetricDisplayConfigEntity metricDisplayConfigEntity = new MetricDisplayConfigEntity();
    BeanUtils.copyProperties(metricDisplayConfig, metricDisplayConfigEntity);
    // tk.mybatis delete uses the entity's non-null properties as equality conditions, so every
    // field copied from the request narrows which rows are removed; returns the removed count.
    return metricDisplayConfigMapper.delete(metricDisplayConfigEntity);
  }
}
