/*
 * Starts, when the bean is initialised, a configured number of long-running threads, each running
 * its own AlertStreamJudgeJob built from the injected collaborators, with all of them sharing one
 * executor from the thread-pool factory.
 */
package com.ixnodor.aops.metric.job.alertStream;

import com.ixnodor.aops.metric.configuration.AlertJudgeConfiguration;
import com.ixnodor.aops.metric.job.alertjudge.AlertThreadPoolFactory;
import com.ixnodor.aops.metric.service.AlgorithmTaskService;
import com.ixnodor.aops.metric.util.CaffeineRedisCache;
import com.ixnodor.aops.metric.util.CustomMetricUtils;
import com.ixnodor.aops.metric.util.RedisUtil;

import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AlertStreamJudgeHandler {

    /**
     * Number of judge threads to start, defaulting to 1; zero or a negative value starts none.
     */
    @Value("${alertStream.judgeJob.threadSize:1}")
    private int alertStreamJudgeJob;
    @Autowired
    private AlertJudgeConfiguration alertJudgeConfiguration;
    @Autowired
    private CaffeineRedisCache caffeineRedisCache;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private KafkaTemplate<String, Object> kafkaTemplate;
    @Autowired
    private AlertThreadPoolFactory alertThreadPoolFactory;
    @Autowired
    private AlgorithmTaskService algorithmTaskService;
    @Autowired
    private CustomMetricUtils customMetricUtils;

    @PostConstruct
    public void init() {
        // Fetched once before the loop, so every job submits work into the same pool, which this
        // call also creates or resizes.
        ExecutorService executorService = alertThreadPoolFactory.getAlertStreamJudgeThreadPool();
        for (int i = 0; i < alertStreamJudgeJob; i++) {
            AlertStreamJudgeJob alertStreamJudgeJob = new AlertStreamJudgeJob(alertJudgeConfiguration, caffeineRedisCache, redisUtil, kafkaTemplate,
                    executorService, algorithmTaskService,customMetricUtils);
            // Threads are not kept in any field, so nothing here stops or joins them; their names
            // run AlertStreamJudgeHandler-0, -1 and so on.
            Thread thread = new Thread(alertStreamJudgeJob);
            thread.setName("AlertStreamJudgeHandler-" + i);
            thread.start();
        }
    }


}
