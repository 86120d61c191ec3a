/*
 * Assembles a scene view from three sources: the scene's CMDB CI details, the first call chain
 * linked to the scene with its topology over a recent window, and the scene's health score.
 * getScene runs these lookups in that order. The call chain and topology steps are skipped when no
 * link row or chain row exists, while the health score is always fetched by the scene's CI name.
 */
package com.ixnodor.aops.monitor.service.impl;

import com.ixnodor.aops.monitor.configuration.NacosConfig;
import com.ixnodor.aops.monitor.entity.CallChainEntity;
import com.ixnodor.aops.monitor.entity.CallChainTopologyBasic;
import com.ixnodor.aops.monitor.entity.SceneCallChain;
import com.ixnodor.aops.monitor.mapper.mysql.CallChainMapper;
import com.ixnodor.aops.monitor.mapper.mysql.CallChainTypologyMapper;
import com.ixnodor.aops.monitor.mapper.mysql.SceneCallChainMapper;
import com.ixnodor.aops.monitor.model.HealthVo;
import com.ixnodor.aops.monitor.model.scene.CallChainVo;
import com.ixnodor.aops.monitor.model.scene.Scene;
import com.ixnodor.aops.monitor.service.CallChainTypologyService;
import com.ixnodor.aops.monitor.service.HealthService;
import com.ixnodor.aops.monitor.service.ResourceService;
import com.ixnodor.aops.monitor.service.SceneService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tk.mybatis.mapper.entity.Example;

/**
 * 场景实例
 */
@Service
public class SceneServiceImpl implements SceneService {

  private static final Logger log = LoggerFactory.getLogger(SceneServiceImpl.class);

  @Autowired
  private HealthService healthService;

  @Autowired
  private ResourceService resourceService;

  @Autowired
  private SceneCallChainMapper sceneCallChainMapper;

  @Autowired
  private CallChainTypologyMapper callChainTypologyMapper;
  @Autowired
  private CallChainTypologyService callChainTypologyService;
  @Autowired
  private CallChainMapper callChainMapper;

  /**
   * CI type used for both the CMDB detail lookup and the health score; it defaults to METRIC_SCENE
   * when the property is unset.
   */
  @Value("${cmdb.metricScene:METRIC_SCENE}")
  private String metricScene;
  @Autowired
  private NacosConfig nacosConfig;

  @Override
  public Scene getScene(long accountId,long userId,String sceneId, Long endTime) {

    CiDetailVo ciDetail = resourceService.getCiDetail(accountId,userId,metricScene,sceneId);

    Scene scene = new Scene();
    // Copies same-named, type-compatible properties of the CI detail onto the new scene.
    BeanUtils.copyProperties(ciDetail,scene);


    //查询场景对应的调用链
    Example sceneCallChainExample = new Example(SceneCallChain.class);
    Example.Criteria sceneCallChainCriteria = sceneCallChainExample.createCriteria();
    sceneCallChainCriteria.andEqualTo("sceneId",sceneId);
    List<SceneCallChain> sceneCallChains = sceneCallChainMapper.selectByExample(sceneCallChainExample);

    if(CollectionUtils.isNotEmpty(sceneCallChains)) {
      //查询调用链详情
      Example callChainExample = new Example(CallChainEntity.class);
      Example.Criteria callChainCriteria = callChainExample.createCriteria();
      // Only the first link row is used; its callChainId is matched against the chain table's id
      // property, which is a different field from the chain's own callChainId read below.
      callChainCriteria.andEqualTo("id",sceneCallChains.get(0).getCallChainId());
      List<CallChainEntity> callChainEntities = callChainMapper.selectByExample(callChainExample);

      if (CollectionUtils.isNotEmpty(callChainEntities)){
        CallChainVo callChainVo = new CallChainVo();
        // Only the first matching chain is used, and its callChainId, not its id, drives the
        // topology query.
        callChainVo.setCallChainId(callChainEntities.get(0).getCallChainId());
        callChainVo.setCallChainName(callChainEntities.get(0).getCallChainName());
        callChainVo.setId(callChainEntities.get(0).getId());
        callChainVo.setCallChainShowRule(callChainEntities.get(0).getCallChainShowRule());
        scene.setCallChainVo(callChainVo);

        //查询调用链拓扑
        if (endTime==null){
          // A missing end time defaults to the current time in milliseconds, but only inside this
          // branch.
          endTime=System.currentTimeMillis();
        }
        // The topology window ends at endTime and starts the configured offset earlier; for
        // example, endTime 1,000,000 with offset 60,000 gives 940,000 to 1,000,000.
        List<CallChainTopologyBasic> callChainTopologyBasics = callChainTypologyService.getCallChainTypology(accountId,userId,callChainVo.getCallChainId(),endTime-nacosConfig.getCallChainTopologyOffSet(),endTime);

        scene.setCallChainTypologies(callChainTopologyBasics);
      }
    }
    // When no call chain was found, endTime still holds the caller's value here, which may be
    // null; the score and the formula both come from this one result.
    HealthVo healthVo = healthService.getHealthScore(accountId, metricScene, scene.getCiName(), endTime);
    scene.setHealthScore(healthVo.getScore());
    scene.setHealthComputeFormula(healthVo.getHealthComputeFormula());
    return scene;
  }
}
