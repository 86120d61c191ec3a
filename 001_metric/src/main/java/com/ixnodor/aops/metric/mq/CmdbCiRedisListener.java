/*
 * Passes Redis pub/sub CI-change messages to the incremental sync only on the node whose IP is
 * stored as master in a database dictionary row (name redis_sub_lock, account 110). Each message
 * first reads that row. If the row is missing or older than the timeout, this node writes its own
 * IP and the current time, then reads the row again. Nodes whose IP differs from the stored value
 * drop the message. The master parses the body as a JSON list of maps and forwards any non-empty
 * result.
 */
package com.ixnodor.aops.metric.mq;

import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.entity.SystemDictEntity;
import com.ixnodor.aops.metric.mapper.mysql.SystemDictMapper;
import com.ixnodor.aops.metric.service.InitCiDateCheck;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.RedisUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.xxl.job.core.util.IpUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * @description redis master消息订阅处理
 */
@Component(value = "cmdbListener")
public class CmdbCiRedisListener implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(CmdbCiRedisListener.class);

    @Autowired
    private InitCiDateCheck initCiDateCheck;

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private SystemDictMapper systemDictMapper;

    //锁超时秒数，超时后当前节点抢占master
    @Value("${redis.sub.lock.timeout.seconds:180}")
    private long timeoutSeconds;

    //当前ip
    @Value("${server.host:}")
    private String curIp;

    /**
     * @Description 仅master节点消费ci变更消息，锁过期时由当前节点写入db抢占master
     */
    @Override
    public void onMessage(Message message, byte[] pattern) {

        // Resolved lazily on the first message when server.host is blank, then kept in the field
        // for later messages.
        if (StringUtils.isEmpty(curIp)) {
            curIp = IpUtil.getLocalAddress().getHostAddress();
        }

        // The same name and account pair serves as the query condition and, once filled in below,
        // as the row to write.
        SystemDictEntity initLockSystemDictEntity = new SystemDictEntity();
        initLockSystemDictEntity.setName("redis_sub_lock");
        initLockSystemDictEntity.setAccountId(110L);

        try {

            SystemDictEntity systemDictEntity = systemDictMapper.selectOne(initLockSystemDictEntity);


            long maxLockTime = 0;
            if (systemDictEntity != null) {
                // Example with the default 180 s: a row modified at T expires at T + 180000 ms,
                // and a message arriving after that triggers a takeover.
                maxLockTime = systemDictEntity.getModifiedTime().getTime() + timeoutSeconds * 1000;
            }
            //默认更新锁逻辑
            if (systemDictEntity == null || System.currentTimeMillis() > maxLockTime) {
                initLockSystemDictEntity.setDiffTime(timeoutSeconds);
                initLockSystemDictEntity.setValue(curIp);
                initLockSystemDictEntity.setModifiedTime(new Date());
                // The lock is rewritten only after it expires, so the first node to get a message
                // after expiry claims it; the master does not refresh it on each message.
                updateAndInsertLockIp(initLockSystemDictEntity);
                //再次查询master ip
                SystemDictEntity initLockSystemCondition = new SystemDictEntity();
                initLockSystemCondition.setName("redis_sub_lock");
                initLockSystemCondition.setAccountId(110L);

                // Mastership is decided by the value read back here, not by this node's own write.
                systemDictEntity = systemDictMapper.selectOne(initLockSystemCondition);
            }
            //非master节点返回
            String curLockIp = systemDictEntity.getValue();
            if (!curIp.equals(curLockIp)) {
                log.info("非master->消息丢弃 masterNode:{}, currentNode:{}", curLockIp, curIp);
                return;
            }
            // Parsing happens after the master check, so non-master nodes never parse the payload.
            List<Map<String, Object>> cmdbCiChangeList = transMessage(message, pattern);


            // An empty list, whether from an empty array or a failed parse, is skipped without
            // calling the sync.
            if (CollectionUtils.isNotEmpty(cmdbCiChangeList)) {
                initCiDateCheck.syncIncrTarget(cmdbCiChangeList);
                log.info("消费ci变更数据 message:{},pattern:{}", JsonMapperUtils.toJSONString(message),pattern);
            }

        } catch (Exception e) {
            // Catches every exception, including the BaseException from updateAndInsertLockIp, so
            // no exception reaches the listener container.
            log.error("RedisSub judge master init error{}", e);
        }


    }


    private List<Map<String, Object>> transMessage(Message message, byte[] pattern) {
        List<Map<String, Object>> cmdbCiChanges = Lists.newArrayList();
        try {
            // Reads the string form of the message as a JSON array of objects.
            cmdbCiChanges = JsonMapperUtils.getMapper().readValue((message + ""),
                    new TypeReference<List<Map<String, Object>>>() {
                    });
        } catch (JsonProcessingException e) {
            // Only JSON errors are caught here; the method then returns the empty list created
            // above.
            log.error("RedisSub transMessage error: {}", e);
        }

        return cmdbCiChanges;
    }


    /**
     * @Description 事务锁定节点 新增或更新master 锁定节点
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public int updateAndInsertLockIp(SystemDictEntity initLockSystemDictEntity) {
        try {
            int res = 0;

            res = systemDictMapper.updateAndInsertIp(initLockSystemDictEntity);
            return res;
        } catch (Exception e) {
            log.error("DataSourceService listModelAttr accountId {} modelAttrQuery {} exception [{}]",
                    Long.valueOf(110L), e);
            // Rethrows as BaseException so that rollbackFor Exception rolls the write back when
            // the transaction applies.
            throw new BaseException(e);
        }
    }


}
