/*
 * Lists the published algorithm generics for the configured business scene, and builds and submits
 * tuning-bench tasks that run one chosen algorithm against one metric. selectAlgorithm requests a
 * single page from the remote generic service and maps each generic into a view object, with its
 * name chosen by language. addAlgorithmLabTask fills a TuningBenchTask step by step: name,
 * datasource, forecast settings, one generic with adjusted parameters, model/target/metric/tag
 * filters, aggregation taken from the metric's interval, and the time window. It then sends the
 * task through the remote tuning-bench service and wraps the returned id.
 */
package com.ixnodor.aops.metric.service.impl;

import com.ixnodor.aops.metric.configuration.DoiaConfig;
import com.ixnodor.aops.metric.entity.Metadata;
import com.ixnodor.aops.metric.enums.AlgorithmEnum;
import com.ixnodor.aops.metric.enums.AlgorithmFilterConditionEnum;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.model.AlgorithmGenericPoInfo;
import com.ixnodor.aops.metric.model.DimensionCondition;
import com.ixnodor.aops.metric.model.MetricMetadata;
import com.ixnodor.aops.metric.model.doia.AlgorithmLabTaskRequest;
import com.ixnodor.aops.metric.model.doia.AlgorithmLabTaskResultVo;
import com.ixnodor.aops.metric.model.monitorrule.condition.MetricAlgorithmCondition;
import com.ixnodor.aops.metric.service.AlgorithmService;
import com.ixnodor.aops.metric.service.InitMetricDataSourceService;
import com.ixnodor.aops.metric.service.MetadataService;
import com.ixnodor.aops.metric.util.TimeIntervalUtils;
import com.ixnodor.doia.platform.model.PageRequest;
import com.ixnodor.doia.platform.model.PageResult;
import com.ixnodor.doia.platform.model.algorithm.DisplayName;
import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGeneric;
import com.ixnodor.doia.platform.model.algorithmgeneric.AlgorithmGenericParameter;
import com.ixnodor.doia.platform.model.batchtask.AggConfig;
import com.ixnodor.doia.platform.model.batchtask.DataProcessing;
import com.ixnodor.doia.platform.model.batchtask.ExtendConfig;
import com.ixnodor.doia.platform.model.filter.Filter;
import com.ixnodor.doia.platform.model.filter.FiltersConfig;
import com.ixnodor.doia.platform.model.filter.MetricAndTagFilter;
import com.ixnodor.doia.platform.model.filter.NoKeyFilter;
import com.ixnodor.doia.platform.model.tuningBench.TuningBenchGeneric;
import com.ixnodor.doia.platform.model.tuningBench.TuningBenchTask;
import com.ixnodor.doia.platform.model.vo.AlgorithmGenericQueryParam;
import com.ixnodor.doia.platform.service.rpc.AlgorithmGenericService;
import com.ixnodor.doia.platform.service.rpc.TuningBenchTaskService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

/**
 * 类描述: 算法管理Service实现类
 *
 */
@Slf4j
@Service
@RefreshScope
public class AlgorithmServiceImpl implements AlgorithmService {
    /**
     * Resolves the DOIA datasource id for an account; reached through getDoiaDataSourceId.
     */
    @Autowired
    private InitMetricDataSourceService initMetricDataSourceService;

    /**
     * Gives the metric's Metadata row by primary key, whose interval sets the aggregation number
     * and unit.
     */
    @Autowired
    private MetadataMapper metadataMapper;

    /**
     * Supplies the scene id, the forecast time unit and number, and the time aggregation function.
     */
    @Autowired
    private DoiaConfig doiaConfig;


    /**
     * Used in the multi-window branch to read the metric interval that sizes the half-window
     * shift.
     */
    @Autowired
    private MetadataService metadataService;

    /**
     * Dubbo remote reference whose version and group come from properties, with a 60-second call
     * timeout.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.doia.version}", group = "${dubbo.rpc.subscribe.doia.groupName}", timeout = 60000)
    private AlgorithmGenericService algorithmGenericService;

    /**
     * Remote service that accepts the finished task and returns its id, with the same version,
     * group and timeout.
     */
    @DubboReference(version = "${dubbo.rpc.subscribe.doia.version}", group = "${dubbo.rpc.subscribe.doia.groupName}", timeout = 60000)
    private TuningBenchTaskService tuningBenchTaskService;

    /**
     * 获取算法列表
     */
    @Override
    public List<AlgorithmGenericPoInfo> selectAlgorithm(long accountId, String lang) {
        // One request only, for page 1 with 1000 entries, so any generics past the first 1000 are
        // not returned.
        PageRequest<AlgorithmGenericQueryParam> algorithmGenericQueryParamPageRequest = new PageRequest<>();
        algorithmGenericQueryParamPageRequest.setPageNum(1);
        algorithmGenericQueryParamPageRequest.setPageSize(1000);
        AlgorithmGenericQueryParam algorithmGenericQueryParam = new AlgorithmGenericQueryParam();
        // Filters on the configured scene, asks for the nested algorithm details read below, and
        // keeps published generics.
        algorithmGenericQueryParam.setBizSceneId(doiaConfig.getSceneId());
        algorithmGenericQueryParam.setIsIncludeAlgorithm(true);
        algorithmGenericQueryParam.setIsPublish(true);
        algorithmGenericQueryParamPageRequest.setQuery(algorithmGenericQueryParam);
        PageResult<AlgorithmGeneric> algorithmGenericPageResult = algorithmGenericService.listAlgorithmGenerics(String.valueOf(accountId), algorithmGenericQueryParamPageRequest);
        List<AlgorithmGeneric> algorithmGenericList = algorithmGenericPageResult.getContent();

        List<AlgorithmGenericPoInfo> algorithmGenericPoInfoList = new ArrayList<>();
        // A null or empty page content leaves the result as an empty list rather than null.
        if (CollectionUtils.isNotEmpty(algorithmGenericPageResult.getContent())) {
            algorithmGenericList.forEach(m -> {
                AlgorithmGenericPoInfo algorithmGenericPoInfo = new AlgorithmGenericPoInfo();
                // Matching properties are copied first, so the explicit setters below override any
                // copied values such as name and id.
                BeanUtils.copyProperties(m, algorithmGenericPoInfo);
                // This Boolean is unboxed in the ternary below, so each generic's algorithm must
                // report a non-null stream flag.
                Boolean stream = m.getAlgorithm().getIsStream();
                algorithmGenericPoInfo.setName(getNameByLanguage(m, lang));
                algorithmGenericPoInfo.setInterfaceType(stream ? 1 : 0);
                // The algorithm name always uses the Chinese display name whatever lang is, while
                // name follows lang.
                algorithmGenericPoInfo.setAlgorithmName(m.getAlgorithm().getDisplayName().getZh());
                algorithmGenericPoInfo.setId(String.valueOf(m.getId()));
                algorithmGenericPoInfo.setAlgorithmScene(m.getAlgorithm().getScene());
                algorithmGenericPoInfo.setAlgorithmEnglishName(m.getAlgorithm().getName());
                algorithmGenericPoInfoList.add(algorithmGenericPoInfo);
            });
        }

        return algorithmGenericPoInfoList;
    }

    /**
     * Falls back to the generic's own name when there is no builtin display name. A blank lang or
     * exactly "zh_CN" gives Chinese; any other value, e.g. "en_US", gives English.
     */
    private String getNameByLanguage(AlgorithmGeneric algorithmGeneric, String lang) {
        DisplayName builtinDisplayName = algorithmGeneric.getBuiltinDisplayName();
        if (builtinDisplayName == null) {
            return algorithmGeneric.getName();
        }
        if (StringUtils.isBlank(lang) || StringUtils.equals("zh_CN", lang)) {
            return builtinDisplayName.getZh();
        }
        return builtinDisplayName.getEn();
    }

    /**
     * 新增算法实验室调优任务
     */
    @Override
    public AlgorithmLabTaskResultVo addAlgorithmLabTask(long accountId, long userId, AlgorithmLabTaskRequest algorithmLabTaskRequest) {
        MetricAlgorithmCondition metricAlgorithmCondition = algorithmLabTaskRequest.getMetricAlgorithmCondition();
        TuningBenchTask tuningBenchTask = new TuningBenchTask();
        StringBuilder stringBuilder = new StringBuilder();
        // The name joins model id, metric code and target name with a random UUID, so repeated
        // submissions for the same metric get distinct names.
        stringBuilder.append("domm服务模型为").append(algorithmLabTaskRequest.getModelId()).append(",指标为").append(algorithmLabTaskRequest.getMetricCode()).append(",对象为").append(algorithmLabTaskRequest.getTargetName());
        stringBuilder.append(",id为").append(UUID.randomUUID());
        String taskName = stringBuilder.append("算法实验室任务").toString();
        tuningBenchTask.setTaskName(taskName);
        tuningBenchTask.setFavoritesAll(1);
        tuningBenchTask.setScene(algorithmLabTaskRequest.getMetricAlgorithmCondition().getAlgorithmScene());
        // Only the account id affects the datasource, because getDoiaDataSourceId ignores userId.
        tuningBenchTask.setDatasourceId(getDoiaDataSourceId(String.valueOf(accountId), String.valueOf(userId)));
        ExtendConfig extendConfig = new ExtendConfig();
        DataProcessing dataProcessing = new DataProcessing();
        // Forecast unit and number are set when the algorithm enum is BASELINE; otherwise the
        // DataProcessing stays empty.
        if (algorithmLabTaskRequest.getMetricAlgorithmCondition().getAlgorithm() == AlgorithmEnum.BASELINE) {
            dataProcessing.setForecastTimeUnit(doiaConfig.getDoiaForecastTimeUnit());
            dataProcessing.setForecastTimeNumber(doiaConfig.getDoiaForecastTimeNumber());
        }
        extendConfig.setDataProcessing(dataProcessing);
        tuningBenchTask.setExtendConfig(extendConfig);

        List<TuningBenchGeneric> taskPublicGenericList = Lists.newArrayList();
        TuningBenchGeneric tuningBenchGeneric = new TuningBenchGeneric();
        tuningBenchGeneric.setAlgorithmParamsJson(metricAlgorithmCondition.getParametersJson());
        tuningBenchGeneric.setAlgorithmGenericId(metricAlgorithmCondition.getAlgorithmPrimaryId());

        // Whole hours of the millisecond span, truncated: a span of 5.5 hours gives 5, and 30
        // hours gives 30.
        long hours = (algorithmLabTaskRequest.getEndTime() - algorithmLabTaskRequest.getStartTime()) / (1000 * 3600);
        //动态基线: 时间跨度满24h按天设置训练时长, 否则按小时

        List<AlgorithmGenericParameter> parameters = tuningBenchGeneric.getAlgorithmParams();

        // Baseline is matched by English name here. check_param becomes "False", and training_days
        // becomes whole days when the span is at least 24 hours and hours otherwise. For example,
        // 30 hours gives "1d" and 5 hours gives "5h".
        if (AlgorithmEnum.BASELINE.getAlgorithmEnglishName().equals(algorithmLabTaskRequest.getMetricAlgorithmCondition().getAlgorithmEnglishName())) {
            for (AlgorithmGenericParameter ap : parameters) {
                if (ap.getName().equals("check_param")) {
                    ap.setValue("False");
                }
                if (hours >= 24) {
                    long days = hours / 24;
                    if (ap.getName().equals("training_days")) {
                        ap.setValue(days + "d");
                    }
                } else {
                    if (ap.getName().equals("training_days")) {
                        ap.setValue(hours + "h");
                    }
                }
            }
        }

        // Stores the edited parameter list back on the generic after the baseline adjustments.
        tuningBenchGeneric.setAlgorithmParams(parameters);

        tuningBenchGeneric.setAlgorithmName(metricAlgorithmCondition.getAlgorithmEnglishName());
        tuningBenchGeneric.setAlgorithmVersion(metricAlgorithmCondition.getAlgorithmVersion());
        // The instance name is the condition's name plus the "-实例" suffix.
        tuningBenchGeneric.setGenericName(metricAlgorithmCondition.getName() + "-实例");
        taskPublicGenericList.add(tuningBenchGeneric);
        tuningBenchTask.setTaskPublicGenericList(taskPublicGenericList);
        FiltersConfig filtersConfig = new FiltersConfig();
        // Model, target and metric are each matched with the E condition code against one value.
        // Tag filters are added only when dimension conditions exist.
        filtersConfig.setModelFilter(new NoKeyFilter(AlgorithmFilterConditionEnum.E.getCode(), algorithmLabTaskRequest.getModelId()));
        filtersConfig.setTargetFilter(new NoKeyFilter(AlgorithmFilterConditionEnum.E.getCode(), algorithmLabTaskRequest.getTargetName()));
        MetricAndTagFilter metricAndTagFilter = new MetricAndTagFilter();
        if (algorithmLabTaskRequest.getDimensionConfig() != null
                && CollectionUtils.isNotEmpty(algorithmLabTaskRequest.getDimensionConfig().getDimensionConditions())) {
            List<DimensionCondition> dimensionConditions = algorithmLabTaskRequest.getDimensionConfig().getDimensionConditions();
            List<Filter> filterList = Lists.newArrayList();
            dimensionConditions.forEach(dimensionCondition ->
                    filterList.add(new Filter(dimensionCondition.getCompare().getDoiaCompareValue(), dimensionCondition.getValues(), dimensionCondition.getKey())));
            metricAndTagFilter.setTagsFilter(filterList);
        }
        metricAndTagFilter.setMetricFilter(new NoKeyFilter(AlgorithmFilterConditionEnum.E.getCode(), algorithmLabTaskRequest.getMetricCode()));
        filtersConfig.setMetricAndTagFilters(Lists.newArrayList(metricAndTagFilter));
        tuningBenchTask.setFiltersConfig(filtersConfig);
        // The metric row must exist, since its interval is read at once to derive the aggregation
        // number and unit.
        Metadata metadata = metadataMapper.selectByPrimaryKey(algorithmLabTaskRequest.getMetricId());
        AggConfig aggConfig = new AggConfig();
        aggConfig.setAggFunc(doiaConfig.getDoiaTimeAggAggFunc());
        aggConfig.setAggTimeNumber(TimeIntervalUtils.getAlgorithmIntervalNumber(metadata.getMetricInterval()));
        aggConfig.setAggTimeUnit(TimeIntervalUtils.getAlgorithmIntervalUnit(metadata.getMetricInterval()));
        tuningBenchTask.setAggConfig(aggConfig);
        // The window first mirrors the request; the multi-window branch below may move the start
        // earlier.
        tuningBenchTask.setStartTime(algorithmLabTaskRequest.getStartTime());
        tuningBenchTask.setEndTime(algorithmLabTaskRequest.getEndTime());

        //多窗口动态阈值: 开始时间前移训练天数(默认7天)及半窗口个(默认15个)时间间隔
        if (AlgorithmEnum.DW_TIMA_DETECT.getAlgorithmEnglishName().equals(algorithmLabTaskRequest.getMetricAlgorithmCondition().getAlgorithmEnglishName())) {
            // The defaults of 7 and 15 apply when the parameters lack base_days or half_win_d.
            // Present values must be integer text, or parsing throws NumberFormatException.
            Integer trainDay = 7, halfWinDay = 15;
            for (AlgorithmGenericParameter ap : parameters) {
                if (ap.getName().equals("base_days")) {
                    trainDay = Integer.parseInt(ap.getValue());
                } else if (ap.getName().equals("half_win_d")) {
                    halfWinDay = Integer.valueOf(ap.getValue());
                }

            }
            //获取指标时间间隔
            MetricMetadata metricMetadataInfoById = metadataService.getMetricMetadataById(accountId, Long.valueOf(algorithmLabTaskRequest.getMetricId()));
            long intervalSecond = TimeIntervalUtils.toSeconds(metricMetadataInfoById.getMetricInterval());

            // Moves the start back by the training days plus half a window of intervals. For
            // example, 7 days with 15 intervals of 60 s gives 604800000 + 900000 = 605700000 ms.
            // The 24L forces long arithmetic so the day product cannot overflow int.
            tuningBenchTask.setStartTime(algorithmLabTaskRequest.getStartTime() - trainDay * 24L * 3600 * 1000 - halfWinDay * intervalSecond * 1000);
        }
        log.info("AlgorithmService addTuningBenchTask req={} ", tuningBenchTask);
        // Accounts and users are passed as strings, and the returned task id is wrapped as the
        // result.
        String taskId = tuningBenchTaskService.addTuningBenchTask(String.valueOf(accountId), String.valueOf(userId), tuningBenchTask);
        log.info("AlgorithmService addTuningBenchTask resp={}", taskId);
        return new AlgorithmLabTaskResultVo(taskId);
    }

    @Override
    public String getDoiaDataSourceId(String accountId, String userId) {
        // Delegates using the account id alone.
        return initMetricDataSourceService.getDoiaDataSourceId(accountId);
    }
}
