/*
 * Manages metric data sources. Each one is a local row that ties a data source held by the remote
 * dodb services to a CMDB model and to a generated processing pipeline. The code also bootstraps
 * default tags, stores, sources and pipelines from system-init rows. Creating or reworking a
 * source binds a TemplateParam into Beetl templates to render pipeline nodes and a display
 * topology, then adds or updates the pipeline over Dubbo and keeps the pipeline id on the local
 * row. Enable, disable and remove act on the remote pipeline before changing the local status or
 * deleted flag, and edits and removal are refused while the row is active. Dimension and
 * metric-key lookups resolve a source to a ClickHouse database and table and query the last
 * timewindow seconds of data.
 */
package com.ixnodor.aops.metric.service.impl;

import com.alibaba.nacos.common.utils.IoUtils;
import com.ixnodor.aops.metric.common.BaseException;
import com.ixnodor.aops.metric.constant.DeletedEnum;
import com.ixnodor.aops.metric.constant.StatusEnum;
import com.ixnodor.aops.metric.entity.SystemInit;
import com.ixnodor.aops.metric.enums.SystemInitTypeEnum;
import com.ixnodor.aops.metric.mapper.clickhouse.OriginalMetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetadataMapper;
import com.ixnodor.aops.metric.mapper.mysql.MetricDataSourceMapper;
import com.ixnodor.aops.metric.mapper.mysql.SystemInitMapper;
import com.ixnodor.aops.metric.model.DataSource;
import com.ixnodor.aops.metric.model.DataSourceDimensionQuery;
import com.ixnodor.aops.metric.model.PrimaryKey;
import com.ixnodor.aops.metric.model.cmdb.ModelAttr;
import com.ixnodor.aops.metric.model.cmdb.ModelAttrQuery;
import com.ixnodor.aops.metric.model.common.MapModel;
import com.ixnodor.aops.metric.model.original.OriginalMetricTags;
import com.ixnodor.aops.metric.service.DataSourceService;
import com.ixnodor.aops.metric.service.ResourceService;
import com.ixnodor.aops.metric.util.JsonMapperUtils;
import com.ixnodor.aops.metric.util.LogUtils;
import com.ixnodor.bdp.model.DataPage;
import com.ixnodor.bdp.model.QueryTagNamesList;
import com.ixnodor.bdp.model.data.ClickhouseClusterInfo;
import com.ixnodor.bdp.model.data.DataStore;
import com.ixnodor.bdp.model.data.FieldDesc;
import com.ixnodor.bdp.model.data.Tag;
import com.ixnodor.bdp.model.datasource.config.ClickhouseStoreConfig;
import com.ixnodor.bdp.model.datasource.config.KafkaConfig;
import com.ixnodor.bdp.model.pipeline.PipeNode;
import com.ixnodor.bdp.model.pipeline.Pipeline;
import com.ixnodor.bdp.model.po.BaseEntity;
import com.ixnodor.bdp.service.rpc.dubbo.IClickhouseClusterService;
import com.ixnodor.bdp.service.rpc.dubbo.IDataSourceService;
import com.ixnodor.bdp.service.rpc.dubbo.IDataStoreService;
import com.ixnodor.bdp.service.rpc.dubbo.IPipelineService;
import com.ixnodor.bdp.service.rpc.dubbo.ITagService;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.utils.CollectionUtils;
import org.apache.dubbo.config.annotation.DubboReference;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

/**
 * 数据源
 */
@Service
@RefreshScope
public class DataSourceServiceImpl implements DataSourceService {

	private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private MetricDataSourceMapper dataSourceMapper;

	@Autowired
	private OriginalMetadataMapper originalMetadataMapper;

	@Autowired
	private MetadataMapper metadataMapper;

	/**
	 * All Dubbo references share the same version and group placeholders, so they resolve against
	 * one provider group; every call below passes appId as the application id.
	 */
	@DubboReference(version = "${dubbo.rpc.subscribe.dodb.version:1.0.0}", group = "${dubbo.rpc.subscribe.dodb.groupName}")
	private IPipelineService pipelineService;
	@DubboReference(version = "${dubbo.rpc.subscribe.dodb.version:1.0.0}", group = "${dubbo.rpc.subscribe.dodb.groupName}")
    private IDataSourceService dataSourceService;
	@DubboReference(version = "${dubbo.rpc.subscribe.dodb.version:1.0.0}", group = "${dubbo.rpc.subscribe.dodb.groupName}")
	private ITagService iTagService;
	@DubboReference(version = "${dubbo.rpc.subscribe.dodb.version:1.0.0}", group = "${dubbo.rpc.subscribe.dodb.groupName}")
    private IDataStoreService iDataStoreService;

	@DubboReference(version = "${dubbo.rpc.subscribe.dodb.version:1.0.0}", group = "${dubbo.rpc.subscribe.dodb.groupName}")
	private IClickhouseClusterService iClickhouseClusterService;


	@Autowired
	private ResourceService resourceService;

	@Autowired
	private GroupTemplate groupTemplate;

	@Autowired
	private SystemInitMapper systemInitMapper;


	/**
	 * The Kafka producer settings below are only copied into TemplateParam, where the pipeline
	 * node template reads them; topic is also compared with remote Kafka topics to recognise the
	 * original-metric data source.
	 */
	@Value("${metric.pipeline.kafkaSinkProcessor.kafkaBrokers}")
	private String kafkaBrokers;
	@Value("${metric.pipeline.kafkaSinkProcessor.topic}")
	private String topic;
	@Value("${metric.pipeline.kafkaSinkProcessor.value.serializer:org.apache.kafka.common.serialization.StringSerializer}")
	private String valueSerializer;
	@Value("${metric.pipeline.kafkaSinkProcessor.key.serializer:org.apache.kafka.common.serialization.StringSerializer}")
	private String keySerializer;
	@Value("${metric.pipeline.kafkaSinkProcessor.compression.type:none}")
	private String compressionType;
	@Value("${metric.pipeline.kafkaSinkProcessor.acks:1}")
	private String acks;
	@Value("${metric.pipeline.kafkaSinkProcessor.retries:0}")
	private int retries;
	@Value("${metric.pipeline.kafkaSinkProcessor.batch.size:5000}")
	private String batchSize;
	@Value("${metric.pipeline.kafkaSinkProcessor.buffer.memory:33554432}")
	private String bufferMemory;

	/**
	 * Width of the lookback window in seconds; queries convert it to milliseconds and use [now -
	 * window, now], so the default 86400 covers the last 86,400,000 ms.
	 */
	@Value("${flush.metrickey.timewindow:86400}")
	private int timewindow;

	@Value("${metric.pipeline.kafkaSinkProcessor.unregistedTopic}")
	private String unregistedTopic;

	/**
	 * Together with alertMessage, names topics whose remote data sources listDataSourcesOfAll
	 * drops from its result when they sit on the configured brokers.
	 */
	@Value("${kafka.message.healthScoreTopic}")
	private String healthTopic;

	@Value("${kafka.message.topic}")
	private String alertMessage;

	@Value("${init.dodb.ck.clusterName}")
	private String initDodoCkClusterName;

	/**
	 * Model id that marks the scene data source; such a source gets a fixed pipeline name and a
	 * targetName placeholder in its template parameters.
	 */
	@Value("${cmdb.metricScene}")
	private String metricScene;
	
	@Value("${spring.datasource.hikari.clickhouse.monitor.scene-source-table}")
	private String metricSceneTable;
	
	@Value("${kafka.message.sceneSourceMetricTopic}")
	private String metricSceneTopic;

	/**
	 * Used with monitorMetricTable whenever a lookup runs against the original-metric topic or has
	 * no data source id, instead of a store fetched from the remote service.
	 */
	@Value("${spring.datasource.hikari.clickhouse.monitor.database}")
	private String monitorDatabase;
	
	@Value("${spring.datasource.hikari.clickhouse.monitor.metric-table}")
	private String monitorMetricTable;
	
	@Autowired
	private Environment environment;
	
    /**
     * Bean bound as "param" into both the node template and the display-topology template;
     * templates read its properties, so renaming a field changes what they can resolve.
     */
    @Data
	@AllArgsConstructor
	@NoArgsConstructor
    class TemplateParam {
		private long dataSourceId;
		private String modelKeyName;
		private String modelId;
		private String primaryKeyString;
		private String jsonStringConfigString;
    	private String kafkaBrokers;
    	private String topic;
        private String valueSerializer;
        private String keySerializer;
        private String compressionType;
        private String acks;
        private int retries;
        private String bufferMemory;
        private String batchSize;
        private String unregistedTopic;
        private String metricScene;
        private String metricSceneTable;
        private String metricSceneTopic;
		private String targetName;		
    }
	/**
	 * Wraps a JsonStringConfig as a JSON string in config; getTemplateParam serializes this
	 * wrapper again and strips its outer braces before splicing it into the rendered template.
	 */
	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	class JsonStringConfigObject{
    	private String config;
    	/**
    	 * Serializes the given config at once, so later changes to that JsonStringConfig are not
    	 * reflected in config.
    	 */
    	public void setJsonStringConfig(JsonStringConfig jsonStringConfig) throws JsonProcessingException {
    		this.config = JsonMapperUtils.getMapper().writeValueAsString(jsonStringConfig);
		}
	}
	/**
	 * Target field plus the source fields that feed it; getTemplateParam always fills targetField
	 * with "metric_tags" and sourceFields with the trimmed tag fields.
	 */
	@AllArgsConstructor
	@NoArgsConstructor
	@Data
	private class JsonStringConfig{
		private String targetField;
		private List<String> sourceFields;
	}
	
	/**
	 * Application id passed to every remote pipeline, data source, tag and store call made with a
	 * caller's account.
	 */
	private Long appId = 1L;
	/**
	 * Holds the node template once it has been read, so the classpath file is read at most once
	 * per successful load.
	 */
	private String pipelineTemplate;
	@Autowired
	ResourceLoader resourceLoader;
	
	/**
	 * Returns the cached node template text, loading it from the classpath on first use; on
	 * IOException it logs and returns null without caching, so a later call tries again.
	 */
	private String getTemplate(){
		if (StringUtils.isNotEmpty(pipelineTemplate)){
			return pipelineTemplate;
		}
		try (InputStream in = resourceLoader.getResource("classpath:templates/metric-pipeline-nodes.json").getInputStream()) {
			pipelineTemplate = IOUtils.toString(in, StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			log.error("parse steps beetl config error {}",e);
			return null;
		}
		return pipelineTemplate;
	}

    /**
     * Rejects a duplicate (same dataSourceId and modelId among undeleted rows) with 1010012,
     * creates the row inactive, builds and adds its pipeline remotely, then inserts the row with
     * the new pipeline id. Any failure inside the try, including the BaseExceptions raised there,
     * is rewrapped as new BaseException(e).
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public DataSource addDataSource(long accountId, long userId, DataSource dataSource) {
        Example example = new Example(DataSource.class);
        Example.Criteria criteria = example.createCriteria();
        criteria.andEqualTo("dataSourceId", dataSource.getDataSourceId());
        criteria.andEqualTo("modelId", dataSource.getModelId());
        criteria.andEqualTo("isDeleted", 0);
        int i = dataSourceMapper.selectCountByExample(example);
        if(i>0) throw new BaseException(1010012L);
		try {
			Date date = new Date();
			dataSource.setAccountId(accountId);
			dataSource.setCreationUserId(userId);
			dataSource.setModifiedUserId(userId);
			// New sources always start inactive; enableDataSource is the separate step that
			// switches the pipeline and the row on.
			dataSource.setStatus(StatusEnum.inactive.getValue());
			dataSource.setIsDeleted(DeletedEnum.not_delelted.getValue());
			dataSource.setCreationTime(date);
			dataSource.setModifiedTime(date);
			try {
				// Re-assigns the list through its own setter, which declares
				// JsonProcessingException; a failure there is reported as 1010002.
				dataSource.setPrimaryKeys(dataSource.getPrimaryKeys());
			} catch (JsonProcessingException e) {
				log.error("DataSourceService parse json setPrimaryKeys {} error {}", e);
				throw new BaseException(1010002L);
			}
			Pipeline pipeline = new Pipeline();
			// The scene model gets a fixed pipeline name; every other model is named from its CMDB
			// model name and the remote source name.
			if(StringUtils.isNotEmpty(dataSource.getModelId()) && dataSource.getModelId().equals(metricScene)){
				pipeline.setName("业务场景-业务场景原始数据接入数据源");
			}else{
				pipeline.setName(generatePipelineName(accountId,dataSource));
			}
			pipeline.setBuiltInType("non");
			try {
				// Nodes must be rendered before addPipeline, because the remote service receives
				// the pipeline with its nodes and topology already set.
				pipeline = setPipelineNodes(pipeline,dataSource);
			}catch (Exception e){
				log.error("DataSourceService setPipelineNodes error {}", e);
				throw new BaseException(1010002L);
			}
			pipeline.setTags(getTags(accountId,userId));
			// The pipeline id returned here is the only link between the local row and its
			// pipeline; every later enable, disable, modify and delete looks the pipeline up
			// through it.
			Pipeline pipelineGet = pipelineService.addPipeline(accountId,appId,userId,pipeline);
			dataSource.setPipelineId(pipelineGet.getId());
			dataSourceMapper.insert(dataSource);
			return dataSource;
		} catch (Exception e) {
			log.error("ResourceService getModels JsonProcessingException, error is [{}]", e);
			throw new BaseException(e);
		}
    }

	/**
	 * Renders the cached node template and the display-topology file with the same TemplateParam,
	 * parses the nodes as a PipeNode list and stores both on the given pipeline, which is
	 * returned. JSON and read errors both become 1010002.
	 */
	private Pipeline setPipelineNodes(Pipeline pipeline, DataSource dataSource) {
		String displayTopology;
		List<PipeNode> nodes;
		String filePath = "templates/metric-display-topology.json";
		try {
			// The template text comes from getTemplate; if that returned null the Beetl call fails
			// here and the error propagates to the caller.
			Template template = groupTemplate.getTemplate(getTemplate());
			template.binding("param", getTemplateParam(dataSource));
			String nodeListString = template.render();
			nodes = JsonMapperUtils.getMapper().readValue(nodeListString, new TypeReference<List<PipeNode>>() {});
			String s;
			// Unlike the node template, the topology file is read again on every call.
			try (InputStream in = resourceLoader.getResource("classpath:templates/metric-display-topology.json").getInputStream()) {
				s = IoUtils.toString(in, StandardCharsets.UTF_8.name());
			}
			Template typoTemplate = groupTemplate.getTemplate(s);
			typoTemplate.binding("param", getTemplateParam(dataSource));
			displayTopology = typoTemplate.render();
		} catch (JsonProcessingException e) {
			log.error("DataSourceService addDataSource {} error {}",e);
			throw new BaseException(1010002L);
		} catch (IOException e) {
			log.error("DataSourceService readFile {} error {}",filePath, e);
			throw new BaseException(1010002L);
		}
		pipeline.setNodes(nodes);
		pipeline.setDisplayTopology(displayTopology);
		return pipeline;
	}

	/**
	 * Builds the template parameters from a data source. The first primary key must exist, since
	 * its mapping key is read without a size check; keys after the first are joined with a leading
	 * "|". Tag fields are trimmed, blanks dropped, and only a non-empty result produces
	 * jsonStringConfigString.
	 */
	private TemplateParam getTemplateParam(DataSource dataSource) throws JsonProcessingException {
		TemplateParam templateParam = new TemplateParam();
		templateParam.setDataSourceId(dataSource.getDataSourceId());
		templateParam.setModelKeyName(dataSource.getModelKeyName());
		String modelId = dataSource.getModelId();
		// Only the scene model sets targetName; for other models it stays null in the template.
		if(modelId.equals(metricScene)){
			templateParam.setTargetName("_{{target_name}}");
		}
		templateParam.setModelId(modelId);
		List<PrimaryKey> primaryKeysList = dataSource.getPrimaryKeys();
		// Example: mapping keys "host" and "port" give
		// "{{#host}}{{host}}{{/host}}{{#port}}|{{port}}{{/port}}", the second section adding a
		// separator only when port is present.
		String mappingKey = primaryKeysList.get(0).getMappingKey().trim();
		StringBuilder sb = new StringBuilder();
		sb.append(getTargetNameConfig(mappingKey,true));
		if (primaryKeysList.size() >1){
			int size = primaryKeysList.size();
			for (int i = 1; size < Integer.MAX_VALUE && i < size; i++) {
				sb.append(getTargetNameConfig(primaryKeysList.get(i).getMappingKey(),false));
			}
		}
		templateParam.setPrimaryKeyString(sb.toString());
		List<String> tagsList=Lists.newArrayList();
		List<String> tagsFields = dataSource.getTagsFields();	
		if (CollectionUtils.isNotEmpty(tagsFields)) {
			// Example: tag fields ["a", " b ", " "] leave ["a", "b"]; an entry that is blank after
			// trimming is skipped.
			tagsFields.stream().forEach(s->{
				if(StringUtils.isNotEmpty(s.trim())) {
					tagsList.add(s.trim());
				}});
		}
		JsonStringConfigObject object = new JsonStringConfigObject();
		if (CollectionUtils.isNotEmpty(tagsList)) {
			JsonStringConfig config = new JsonStringConfig("metric_tags", tagsList);
			object.setJsonStringConfig(config);
			String configObjectString = JsonMapperUtils.getMapper().writeValueAsString(object);
			// Drops the first and last characters of the serialized wrapper, its outer braces,
			// leaving only the config property text for the template to embed in a larger JSON
			// object.
			templateParam.setJsonStringConfigString(configObjectString.substring(1, configObjectString.length()-1));
		}
		templateParam.setKafkaBrokers(kafkaBrokers);
		templateParam.setTopic(topic);
		templateParam.setAcks(acks);
		templateParam.setKeySerializer(keySerializer);
		templateParam.setValueSerializer(valueSerializer);
		templateParam.setCompressionType(compressionType);
		templateParam.setRetries(retries);
		templateParam.setBufferMemory(bufferMemory);
		templateParam.setBatchSize(batchSize);
		templateParam.setUnregistedTopic(unregistedTopic);
		return templateParam;
	}

	/**
	 * Emits a section that renders the key's value only when the key is present; a non-first key
	 * puts "|" before its value inside the section, so an absent key adds neither value nor
	 * separator.
	 */
	private static String getTargetNameConfig(String primaryKey,boolean isFirst) {
		StringBuilder sb = new StringBuilder();
		sb.append("{{#").append(primaryKey).append("}}");
		if (!isFirst) {
			sb.append("|");
		}
		sb.append("{{").append(primaryKey).append("}}");
		sb.append("{{/").append(primaryKey).append("}}");
		return sb.toString();
	}

    /**
     * Loads an undeleted row by account and local row id (callers pass getId(), not the remote
     * source id). With includePrimaryKeysChanged, compares the stored primary key names with the
     * model's current attributes and, on a difference, disables the source and stores a rebuilt
     * key list. Any failure, including null from the mapper path later, is reported as 1010008.
     */
    @Override
    public DataSource getDataSource(long accountId, long userId, long dataSourceId, boolean includePrimaryKeysChanged) {
    	try {
			DataSource dataSource = dataSourceMapper.getDataSource(accountId, dataSourceId, DeletedEnum.not_delelted.getValue());
			// The false flag used by modify, enable, disable and remove skips this check, which
			// keeps those calls from re-entering the key comparison through disableDataSource and
			// modifyDataSource.
			if (includePrimaryKeysChanged && null!=dataSource){
				List<PrimaryKey> primaryKeys = dataSource.getPrimaryKeys();
				if (CollectionUtils.isNotEmpty(primaryKeys)){
					Map<String, List<ModelAttr>> modelAttrsMap = resourceService.listModelAttr(accountId,
							new ModelAttrQuery(Lists.newArrayList(dataSource.getModelId()),true));
					List<String> currentPrimaryKeysList = getCurrentPrimaryKeysList(modelAttrsMap);
					// The comparison is order-sensitive: the same names in a different order also
					// count as changed.
					boolean isChange = getPrimaryKeyChanged(currentPrimaryKeysList, primaryKeys);
					dataSource.setPrimaryKeysChanged(isChange);
					if (isChange) {
						dataSource.setStatus(StatusEnum.isChanged.getValue());
						// Disabling before saving means modifyDataSource below finds the row
						// inactive and does not reject it with 1010000.
						this.disableDataSource(accountId, userId, dataSourceId);
						Map<String, PrimaryKey> primaryKeyMap = new HashMap<>();
						// Collectors.toMap throws on two stored keys with the same name; that
						// surfaces as 1010008 through the catch.
						primaryKeyMap = primaryKeys.stream()
								.collect(Collectors.toMap(PrimaryKey::getKey, Function.identity()));
						List<PrimaryKey> newPrimaryKeys = new ArrayList<>();
						if (CollectionUtils.isNotEmpty(currentPrimaryKeysList)) {
							// Example: stored [host, ip] and current [ip, host, port] give [ip,
							// host, port], reusing the stored ip and host entries with their
							// mapping keys, and a new port entry that carries only its key.
							for (String item : currentPrimaryKeysList) {
								PrimaryKey primaryKey = primaryKeyMap.get(item);
								if (primaryKey != null) {
									newPrimaryKeys.add(primaryKey);
								} else {
									primaryKey = new PrimaryKey();
									primaryKey.setKey(item);
									newPrimaryKeys.add(primaryKey);
								}
							}
						}
						dataSource.setPrimaryKeys(newPrimaryKeys);
						// The value modifyDataSource returns is discarded, so the caller receives
						// this in-memory object with primaryKeysChanged true and status isChanged.
						modifyDataSource(accountId, userId, dataSource, false);
					}
				}
			}
			
			return dataSource;
		} catch (Exception e) {
			log.error("DataSourceService getDataSource accountId {} dataSourceId {} exception [{}]", accountId, dataSourceId, e);
			throw new BaseException(1010008L);
		}
    }

	/**
	 * True when the stored key names differ from the current list in content or order; an empty
	 * current list counts as changed whenever keys are stored.
	 */
	private boolean getPrimaryKeyChanged(List<String> currentPrimaryKeysList, List<PrimaryKey> primaryKeys) {
		List<String> primaryKeysList = primaryKeys.stream().map(PrimaryKey::getKey).collect(Collectors.toList());
		return !ListUtils.isEqualList(primaryKeysList,currentPrimaryKeysList);
	}

	/**
	 * Flattens the model attribute map to attribute names; with no entries it returns an empty
	 * list.
	 */
	private List<String> getCurrentPrimaryKeysList(Map<String, List<ModelAttr>> modelAttrsMap) {
		List<String> currentPrimaryKeysList = Lists.newArrayList();
		if (MapUtils.isEmpty(modelAttrsMap)){
			return currentPrimaryKeysList;
		}
		for (String key : modelAttrsMap.keySet()) {
			List<ModelAttr> attrs = modelAttrsMap.get(key);
			// Each pass replaces the list, so with several models in the map the names of the last
			// key iterated are the ones returned.
			currentPrimaryKeysList = attrs.stream().map(ModelAttr::getAttrName).collect(Collectors.toList());
		}
		return currentPrimaryKeysList;
	}

	/**
	 * Builds "<model name>-<remote source name>" from the first CMDB model detail, failing with
	 * 1010004 when the model is unknown and 1010009 when the remote source is missing.
	 */
	private String generatePipelineName(long accountId,DataSource dataSource){
		List<ModelDetailVo> list = resourceService.getModelDetail(accountId, Lists.newArrayList(dataSource.getModelId()));
		if (CollectionUtils.isEmpty(list)) {
			log.error("DataSource generatePipelineName model[{}] not exist in account[{}]", dataSource.getModelId());
			throw new BaseException(1010004L);
		}
		com.ixnodor.bdp.model.data.DataSource dodbDataSource = dataSourceService.getDataSource(accountId, appId ,dataSource.getDataSourceId(), true);
		if(dodbDataSource == null){
			throw new BaseException(1010009L);
		}
		String pipelineName = list.get(0).getModelName() + "-";
		pipelineName += dodbDataSource.getName();
		int pipelineNameLength = pipelineName.length();
		// Example: model "Host" plus a 60-character source name gives 65 characters, cut to the
		// first 50.
		int length = pipelineNameLength < 50 ? pipelineNameLength:50;
		return pipelineName.substring(0,length);
	}

    /**
     * Rejects a duplicate of another row (1010012), a missing row (1010001) and an active row
     * (1010000), then updates the row and returns it re-read. The pipeline must exist remotely
     * (1010003); it is renamed, tagged and re-rendered only when includePrimaryKeysChanged is
     * true.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public DataSource modifyDataSource(long accountId, long userId, DataSource dataSource, boolean includePrimaryKeysChanged) {
    	Example example = new Example(DataSource.class);
    	Example.Criteria criteria = example.createCriteria();
    	criteria.andEqualTo("dataSourceId", dataSource.getDataSourceId());
    	criteria.andEqualTo("modelId", dataSource.getModelId());
    	criteria.andEqualTo("isDeleted", 0);
    	// Excludes the row's own id, so saving a row unchanged does not count as a duplicate of
    	// itself.
    	criteria.andNotEqualTo("id", dataSource.getId());
    	int i = dataSourceMapper.selectCountByExample(example);
    	if(i>0) throw new BaseException(1010012L);
    	DataSource dataSourceInDB = this.getDataSource(accountId, userId, dataSource.getId(), false);
    	if (dataSourceInDB == null) throw new BaseException(1010001L);
    	if (dataSourceInDB.getStatus().equals(StatusEnum.active.getValue())) throw new BaseException(1010000L);

		// A row flagged isChanged is disabled first; when includePrimaryKeysChanged is false this
		// step is skipped.
		if (includePrimaryKeysChanged && StatusEnum.isChanged.getValue() == dataSourceInDB.getStatus()){
			this.disableDataSource(accountId, userId, dataSourceInDB.getId());
		}
		dataSource.setAccountId(accountId);
		// The pipeline id always comes from the stored row, so a caller cannot move a row onto
		// another pipeline.
		dataSource.setPipelineId(dataSourceInDB.getPipelineId());
		Pipeline pipeline = pipelineService.getPipeline(accountId,appId, dataSourceInDB.getPipelineId(), null);
		if (null == pipeline) throw new BaseException(1010003L);
		// When false, the pipeline is only checked for existence and its nodes are left as they
		// are.
		if (includePrimaryKeysChanged){
			try {
				pipeline.setName(generatePipelineName(accountId,dataSource));
				if (CollectionUtils.isEmpty(pipeline.getTags())) {
					pipeline.setTags(getTags(accountId, userId));
				}
				pipelineService.updatePipeline(accountId, appId, userId, setPipelineNodes(pipeline,dataSource));
			}catch (Exception e){
				log.error("DataSourceService setPipelineNodes error {}", e);
				throw new BaseException(1010002L);
			}
		}
		try {
			dataSourceMapper.updateDataSource(accountId, userId, DeletedEnum.not_delelted.getValue(), new Date(), dataSource);
		} catch (Exception e) {
			log.error("DataSourceService modifyDataSource userId {} exception [{}]", userId, e);
			throw new BaseException(1010008L);
		}
		// Re-reads by the local id so the caller gets the values as stored, not the object it
		// passed in.
		dataSource = this.getDataSource(accountId, userId, dataSource.getId(), false);
    	return dataSource;
    }

    /**
     * Soft-deletes a non-active row after deleting its pipeline; a pipeline that no longer exists
     * is only logged. Every failure, including the missing-row and active-row checks, is reported
     * as 1010008 because the catch wraps the whole body.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
	public void removeDataSource(long accountId, Long userId, long dataSourceId) {
		try {
			DataSource dataSourceInDB = this.getDataSource(accountId, userId, dataSourceId, false);
			if (dataSourceInDB == null) throw new BaseException(1010001L);
			if (dataSourceInDB.getStatus().equals(StatusEnum.active.getValue())) throw new BaseException(1010000L);

			Pipeline pipeline = pipelineService.getPipeline(accountId,appId, dataSourceInDB.getPipelineId(), null);
			if (null == pipeline) {
                log.error("DataSourceService pipeline {} not exists", dataSourceInDB.getPipelineId());
			} else {
                pipelineService.deletePipeline(accountId, appId, userId, dataSourceInDB.getPipelineId());
			}

			// Passes both the deleted and not-deleted values, so the mapper can restrict the
			// update to rows that are not yet deleted.
			dataSourceMapper.deleteDataSource(accountId, userId, dataSourceId, DeletedEnum.deleted.getValue(),DeletedEnum.not_delelted.getValue(), new Date());
		} catch (Exception e) {
			log.error("DataSourceService removeDataSource accountId {} userId {} dataSourceId {} exception [{}]", accountId, userId, dataSourceId, e);
			throw new BaseException(1010008L);
		}
	}

    /**
     * Checks that the remote data source still exists (1010009), enables the pipeline, then sets
     * the row active and returns the number of rows updated.
     */
    @Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public int enableDataSource(long accountId, long userId, long dataSourceId) {
    	DataSource dataSourceInDB = this.getDataSource(accountId, userId, dataSourceId, false);
    	if (dataSourceInDB == null) throw new BaseException(1010001L);

    	long dodbDataSourceId = dataSourceInDB.getDataSourceId();
    	com.ixnodor.bdp.model.data.DataSource dodbDataSource = dataSourceService.getDataSource(accountId, appId , dodbDataSourceId, true);
    	if(dodbDataSource == null) throw new BaseException(1010009L);

    	try {
			// Pipeline first, row second: if enabling the pipeline throws, the row keeps its old
			// status and the call fails with 1010008.
			pipelineService.enablePipeline(accountId, appId, userId, dataSourceInDB.getPipelineId());

			int modifiedCount = dataSourceMapper.updateDataSourceStatus(accountId, userId, dataSourceId, StatusEnum.active.getValue(), DeletedEnum.not_delelted.getValue(), new Date());

			return modifiedCount;
		} catch (Exception e) {
			log.error("DataSourceService enableDataSource accountId {} userId {} dataSourceId {} exception [{}]", accountId, userId, dataSourceId, e);
			throw new BaseException(1010008L);
		}
	}

	/**
	 * Disables the pipeline, sets the row inactive and returns the updated row count; failures
	 * become 1010007. Unlike enable, it does not check the remote data source.
	 */
	@Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public int disableDataSource(long accountId, long userId, long dataSourceId) {
		DataSource dataSourceInDB = this.getDataSource(accountId, userId, dataSourceId, false);
		if (dataSourceInDB == null) throw new BaseException(1010001L);

		try {
			pipelineService.disablePipeline(accountId, appId, userId, dataSourceInDB.getPipelineId());

			int modifiedCount = dataSourceMapper.updateDataSourceStatus(accountId, userId, dataSourceId, StatusEnum.inactive.getValue(), DeletedEnum.not_delelted.getValue(), new Date());
			return modifiedCount;
		} catch (Exception e) {
			log.error("DataSourceService disableDataSource accountId {} userId {} dataSourceId {} exception [{}]", accountId, userId, dataSourceId, e);
			throw new BaseException(1010007L);
		}
    }

    /**
     * Lists a model's undeleted rows, newest modification first. As a side effect it sets rows
     * inactive when their remote source is gone, and unless hidden it puts a synthetic entry for
     * the original-metric source at the front of the list.
     */
    @Override
	public PageInfo<DataSource> listDataSources(long accountId, long userId, String modelId, Integer pageNum, Integer pageSize, Boolean isHiddenOriginMetric) {
		PageInfo pageInfo = null;
		try {
			Example example = new Example(DataSource.class);
			Example.Criteria criteria = example.createCriteria();
			criteria.andEqualTo("accountId", accountId);
			criteria.andEqualTo("modelId", modelId);
			criteria.andEqualTo("isDeleted", 0);
			//获取dodb中指标体系的数据源
			DataSource originDataSource = new DataSource();

			List<DataSource> dataSourceList = Lists.newArrayList();
			// All remote sources of the account are fetched without filters, since both the origin
			// lookup and the status sync below need the full set.
			DataPage<com.ixnodor.bdp.model.data.DataSource> dataSources = dataSourceService.searchDataSourcesPage(accountId, appId, null, null, null, null, null, null);
			List<com.ixnodor.bdp.model.data.DataSource> dataSourceDodbList = dataSources.getList();
			//同步数据源状态：dodb中已不存在的数据源置为关闭状态
			if(CollectionUtils.isNotEmpty(dataSourceDodbList)){
				// The Boolean is unboxed here, so a null argument throws and is reported as
				// 1010007.
				if(!isHiddenOriginMetric) {
					// The synthetic entry carries only the remote id, deleted flag, status and
					// account, plus the requested modelId; it has no local id or pipeline.
					com.ixnodor.bdp.model.data.DataSource originCmdbDataSource = dataSourceDodbList.stream().filter(dataSource -> dataSource.getKafkaConf().getKafkaTopic().equals(topic)).findAny().orElse(null);
					if (originCmdbDataSource != null) {
						originDataSource.setDataSourceId(originCmdbDataSource.getId());
						originDataSource.setIsDeleted(originCmdbDataSource.getIsDeleted());
						originDataSource.setModelId(modelId);
						originDataSource.setStatus(originCmdbDataSource.getStatus());
						originDataSource.setAccountId(originCmdbDataSource.getAccountId());
						dataSourceList.add(originDataSource);
					}
				}

				List<DataSource> dataSourceListTmp = dataSourceMapper.selectByExample(example);
				if(CollectionUtils.isNotEmpty(dataSourceListTmp)){
					List<Long> dataSourceIds = dataSourceDodbList.stream().map(BaseEntity::getId).collect(Collectors.toList());
					// Rows whose remote id is missing from the remote list are set inactive by
					// their local id; this runs only when the remote list is non-empty.
					dataSourceListTmp.stream().filter(item -> !dataSourceIds.contains(item.getDataSourceId()))
							.forEach(e -> dataSourceMapper.updateDataSourceStatus(accountId, userId, e.getId(), StatusEnum.inactive.getValue(), DeletedEnum.not_delelted.getValue(), new Date()));
				}
			}

			// PageHelper paginates the next query only, so startPage must sit right before this
			// select and after the unpaged select above.
			if(null != pageNum && null != pageSize) PageHelper.startPage(pageNum, pageSize);
			example.orderBy("modifiedTime").desc();
			List<DataSource> pagedList = dataSourceMapper.selectByExample(example);
			dataSourceList.addAll(pagedList);
			// Totals and page counts come from the paged local rows alone, while the list is
			// swapped for one that may carry the extra origin entry, giving up to pageSize + 1
			// items.
			pageInfo = new PageInfo(pagedList);
			pageInfo.setList(dataSourceList);
		} catch (Exception e) {
			log.error("DataSourceService listDataSources accountId {} pageNum {} pageSize {} exception [{}]", accountId, pageNum, pageSize, e);
			throw new BaseException(1010007L);
		}
		return pageInfo;
	}

	/**
	 * Returns remote sources tagged "指标体系", removing those on the configured brokers whose topic
	 * is the health or alert topic, and the original-metric topic too when isHiddenOriginMetric is
	 * true.
	 */
	@Override
	public DataPage<com.ixnodor.bdp.model.data.DataSource> listDataSourcesOfAll(long accountId, Boolean isHiddenOriginMetric) {
		DataPage<com.ixnodor.bdp.model.data.DataSource> dataSources;
		try {
			dataSources = dataSourceService.searchDataSourcesPage(accountId, appId, new QueryTagNamesList(Lists.newArrayList("指标体系")), null, null, null, null, null);
			if(null != dataSources && CollectionUtils.isNotEmpty(dataSources.getList())) {
				// An explicit iterator is used so entries can be removed while looping without a
				// ConcurrentModificationException.
				for (Iterator<com.ixnodor.bdp.model.data.DataSource> iterator = dataSources.getList().iterator(); iterator != null && iterator.hasNext();) {
					com.ixnodor.bdp.model.data.DataSource next = iterator.next();
					if (kafkaBrokers.equals(next.getKafkaConf().getKafkaBootstrapServers()) &&
							((isHiddenOriginMetric && topic.equals(next.getKafkaConf().getKafkaTopic())) || healthTopic.equals(next.getKafkaConf().getKafkaTopic()) || alertMessage.equals(next.getKafkaConf().getKafkaTopic()))) {
						iterator.remove();
						// Each removal lowers pageSize by one; for example 10 listed entries with
						// 2 removed leave pageSize reduced by 2, while other page fields stay
						// unchanged.
						dataSources.setPageSize(dataSources.getPageSize() - 1);
					}
				}
			}
		} catch (Exception e) {
			log.error("DataSourceService listDataSources accountId {} exception [{}]", accountId, e);
			throw new BaseException(1010007L);
		}
		return dataSources;
	}

	/**
	 * Returns null for an empty model id or when no detail is found, otherwise the first detail;
	 * lookup errors become 1010006.
	 */
	@Override
	public ModelDetailVo getModelDetail(long accountId, String modelId) {
		try {
			if (StringUtils.isEmpty(modelId)) return null;
			List<ModelDetailVo> modelDetails = resourceService.getModelDetail(accountId, Lists.newArrayList(modelId));
			if (CollectionUtils.isEmpty(modelDetails)) return null;
			return modelDetails.get(0);
		} catch (Exception e) {
			log.error("DataSourceService getModelDetail accountId {} modelId {} exception [{}]", accountId, modelId, e);
			throw new BaseException(1010006L);
		}
	}

	/**
	 * Fetches a remote data source; the appId parameter shadows the field, though callers pass the
	 * field's value.
	 */
	private com.ixnodor.bdp.model.data.DataSource getDataSourceLog(long accountId, long appId, long dataSourceId, Boolean includePrimaryKeysChanged) {
		com.ixnodor.bdp.model.data.DataSource dataSource = dataSourceService.getDataSource(accountId, appId , dataSourceId, includePrimaryKeysChanged);
		return dataSource;
	}

	/**
	 * Fetches a remote data store through the data source service, always with the field appId.
	 */
	private DataStore getDataStoreLog(long accountId, long dataStoreId, Boolean includeDetail) {
		DataStore dataStore = dataSourceService.getDataStore(accountId, appId , dataStoreId, includeDetail);
		return dataStore;
	}


	/**
	 * Returns null when the remote source is missing. For the original-metric topic it returns a
	 * new DataStore holding only the monitor table name; otherwise it returns the source's remote
	 * store without details.
	 */
	@Override
	public DataStore getDataStore(long accountId, long userId, long datasourceId) {
		com.ixnodor.bdp.model.data.DataSource dataSourceDB = getDataSourceLog(accountId, appId, datasourceId, true);
		if (dataSourceDB == null) return null;
		if(dataSourceDB.getKafkaConf().getKafkaTopic().equals(topic)) {
			DataStore dataStore = new DataStore();
			dataStore.setTableName(monitorMetricTable);
			return dataStore;
		}
		return getDataStoreLog(accountId, dataSourceDB.getDataStoreId(), false);

	}

	/**
	 * Collects the distinct tag keys seen for a source within the time window. It fills database,
	 * table and times into the caller's query object, so that object is changed on return.
	 * Failures become 10100010.
	 */
	@Override
	public Set<String> getDimensionKey(Long accountId, DataSourceDimensionQuery dataSourceDimensionQuery) {
		Set<String> dimensionKeyList = Sets.newHashSet();
		try{
			com.ixnodor.bdp.model.data.DataSource dataSource = dataSourceService.getDataSource(accountId, appId, dataSourceDimensionQuery.getDataSourceId(), true);
			Long dataStoreId = dataSource.getDataStoreId();
			if (dataStoreId == null) return dimensionKeyList;
			DataStore dataStore = dataSourceService.getDataStore(accountId, appId , dataStoreId, false);
			String dataBaseName = dataStore.getDatabaseName();
			String tableName = dataStore.getTableName();
			// Returns empty only when both names are null; one null name is still passed to the
			// query.
			if(null == dataBaseName && null == tableName) {
				return dimensionKeyList;
			}
			dataSourceDimensionQuery.setDataBaseName(dataBaseName);
			dataSourceDimensionQuery.setTableName(tableName);
			dataSourceDimensionQuery.setEndTime(System.currentTimeMillis());
			// With the default window of 86400 s this sets startTime to endTime minus 86,400,000
			// ms.
			dataSourceDimensionQuery.setStartTime(dataSourceDimensionQuery.getEndTime()-TimeUnit.MILLISECONDS.convert(timewindow,TimeUnit.SECONDS));

			Set<String> dataSourceMetricTags = originalMetadataMapper.getDataSourceMetricTags(dataSourceDimensionQuery);
			if(CollectionUtils.isNotEmpty(dataSourceMetricTags)){
				dataSourceMetricTags.stream().forEach(tags->{
					// Each row is a JSON object of tags, so keys are merged: {"host":"a","dc":"b"}
					// and {"host":"c"} give {host, dc}.
					Map<String,String> dataSourceMetricTagsMap =  JsonMapperUtils.parse(tags, Map.class);
					dimensionKeyList.addAll(dataSourceMetricTagsMap.keySet());
				});
			}
		}catch (Exception e){
			log.error("DataSourceService getDimensionKey fail, error is {}", e);
			throw new BaseException(10100010L);
		}
		return dimensionKeyList;
	}

	/**
	 * Returns the dimension values shared by all requested metric keys within the time window,
	 * querying the source's store or, without a data source id, the monitor table. Failures become
	 * 1010011.
	 */
	@Override
	public List<String> getDimensionValueByKey(Long accountId, DataSourceDimensionQuery dataSourceDimensionQuery) {
		List<String> dimensionValueList = Lists.newArrayList();
		try{
			dataSourceDimensionQuery.setEndTime(System.currentTimeMillis());
			dataSourceDimensionQuery.setStartTime(dataSourceDimensionQuery.getEndTime()-TimeUnit.MILLISECONDS.convert(timewindow,TimeUnit.SECONDS));
			if(dataSourceDimensionQuery.getDataSourceId() != null) {
				com.ixnodor.bdp.model.data.DataSource dataSource = this.getDataSourceLog(accountId, appId, dataSourceDimensionQuery.getDataSourceId(), true);
				DataStore dataStore = getDataStoreLog(accountId, dataSource.getDataStoreId(), false);
				// When the store schema has no target_model field, the model filter is dropped so
				// the query does not filter on a column that is not there.
				if(!dataStore.getSchemaConf().getFieldDescs().stream().map(FieldDesc::getName).anyMatch(name->StringUtils.equals("target_model",name))) {
					dataSourceDimensionQuery.setModelId(null);
				}
				dataSourceDimensionQuery.setDataBaseName(dataStore.getDatabaseName());
				dataSourceDimensionQuery.setTableName(dataStore.getTableName());
			}else {
				dataSourceDimensionQuery.setDataBaseName(monitorDatabase);
				dataSourceDimensionQuery.setTableName(monitorMetricTable);
			}

			// Each result pairs a metric key (getKey) with one dimension value (getValue).
			List<MapModel<String>> metricKeyDimensionValueMapList = originalMetadataMapper.getDimensionValueList(dataSourceDimensionQuery);
			if(CollectionUtils.isNotEmpty(metricKeyDimensionValueMapList)){
				dimensionValueList = metricKeyDimensionValueMapList.stream().map(MapModel::getValue).collect(Collectors.toList());
				Map<String, List<String>> collect = Maps.newHashMap();
				metricKeyDimensionValueMapList.stream().forEach(m->{
					if (collect.containsKey(m.getKey())) collect.get(m.getKey()).add(m.getValue());
					else collect.put(m.getKey(), Lists.newArrayList(m.getValue()));
				});
				// Example: rows (cpu,h1), (cpu,h2), (mem,h2) with keys [cpu, mem] start from [h1,
				// h2, h2], keep [h1, h2, h2] for cpu and [h2, h2] for mem; duplicates in the
				// starting list survive. A key with no rows empties the result at once, and with
				// no keys every value is returned.
				for(String key : dataSourceDimensionQuery.getMetricKeys()){
					List<String> values = collect.get(key);
					if(CollectionUtils.isEmpty(values)){
						dimensionValueList = Lists.newArrayList();
						break;
					}
					dimensionValueList.retainAll(values);
				}
			}
		}catch (Exception e){
			log.error("DataSourceService getDimensionValueByKey fail, error is {}", e);
			throw new BaseException(1010011L);
		}
		return dimensionValueList;
	}

	/**
	 * Maps each metric key seen in the time window to whether it is registered in the metric
	 * metadata. Only the original-metric topic consults metadata; for other sources every key maps
	 * to false. Failures become 1010005, and a missing remote source gives an empty map.
	 */
	@Override
	public Map<String, Boolean> getMetricKeyPage(Long accountId, long dataSourceId,String modelId,String targetName) {
		Map<String, Boolean> metricKeyMap = Maps.newHashMap();
		try {
			com.ixnodor.bdp.model.data.DataSource dataSource = dataSourceService.getDataSource(accountId, appId, dataSourceId, true);
			if (dataSource == null) return metricKeyMap;
			boolean isOriginMetricTopic = StringUtils.equals(topic, dataSource.getKafkaConf().getKafkaTopic());
			//selecting from metadata's targetName as matching words searched from metric_metadata
			List<String> metricMetadataKeyList;
			if(isOriginMetricTopic) {
				metricMetadataKeyList = metadataMapper.getMetricKeyList(modelId, targetName);
				// The name has already filtered the metadata lookup, so it is cleared to keep the
				// ClickHouse query from filtering on it as well.
				targetName = null;
			}else {
				metricMetadataKeyList = Lists.newArrayList();
			}
			
			String dataBaseName;
			String tableName;
			if(isOriginMetricTopic) {
				dataBaseName = monitorDatabase;
				tableName = monitorMetricTable;				
			}else {
				DataStore dataStore = dataSourceService.getDataStore(accountId, appId, dataSource.getDataStoreId(), false);
				dataBaseName = dataStore.getDatabaseName();
				tableName = dataStore.getTableName();
				// As in getDimensionValueByKey, the model filter is dropped for stores without a
				// target_model column.
				if(dataStore.getSchemaConf().getFieldDescs().stream().noneMatch(fieldDesc -> fieldDesc.getName().equals("target_model"))) {
					modelId = null;
				}
			}
			if(null == dataBaseName && null == tableName) {
				return metricKeyMap;
			}
			
			long endTime = System.currentTimeMillis();
			// The window is computed in int arithmetic before widening to long.
			long startTime = endTime - timewindow * 1000;
			List<String> metricKeyList = originalMetadataMapper.getDataSourceMetricKeyList(dataBaseName, tableName, startTime, endTime,modelId,targetName);
			if(CollectionUtils.isEmpty(metricKeyList)) {
				return metricKeyMap;
			}
			metricKeyList.forEach(item -> {
				if (CollectionUtils.isNotEmpty(metricMetadataKeyList) && metricMetadataKeyList.contains(item))
					metricKeyMap.put(item, true);
				else
					metricKeyMap.put(item, false);
			});
		} catch (Exception e) {
			log.error("DataSourceService getDataSource accountId {} dataSourceId {} exception [{}]", accountId, dataSourceId, e);
			throw new BaseException(1010005L);
		}
		return metricKeyMap;
	}

	@Override
	public List<OriginalMetricTags> getDerivativeMetricKey(Long accountId, long dataSourceId) {
		com.ixnodor.bdp.model.data.DataSource dataSource = this.getDataSourceLog(accountId, appId, dataSourceId, true);
		if (dataSource == null) return null;
		Long dataStoreId = dataSource.getDataStoreId();
		if (dataStoreId == null){
			return null;
		}
		DataStore dataStore = getDataStoreLog(accountId, dataStoreId, false);
		String dataBaseName = dataStore.getDatabaseName();
		String tableName = dataStore.getTableName();
		if(null == dataBaseName && null == tableName) {
			return null;
		}

		long endTime = System.currentTimeMillis();
		long startTime = endTime - timewindow*1000;
		List<OriginalMetricTags> metricTagList;
		try{
			metricTagList = originalMetadataMapper.getDerivativeMetricKey(dataBaseName,tableName,startTime,endTime);
		}catch (Exception e){
			throw new BaseException(10100010L);
		}
		return metricTagList;

	}

	/**
	 * Returns the tags named exactly "指标体系", creating the tag when none match; search errors
	 * become 1030010 and creation errors 1030011. If addTag returns null the result is empty.
	 */
	private List<Tag> getTags(long accountId,long userId){
    	List<Tag> tags = Lists.newArrayList();
		try {
			DataPage<Tag> tagDataPage = iTagService.searchTagsPage(accountId, appId, null, "指标体系", null, null);
			if (tagDataPage != null){
				List<Tag> tagsRes = tagDataPage.getList();
				if (CollectionUtils.isNotEmpty(tagsRes)) {
					// The equality filter keeps only exact name matches from the search results.
					tags = tagsRes.stream().filter(tag -> tag.getName().equals("指标体系")).collect(Collectors.toList());
				}
			}
		}catch (Exception e){
			log.error("DataSourceService getTags exception [{}]", e);
			throw new BaseException(1030010L);
		}
		try {
			if(CollectionUtils.isEmpty(tags)){
				Tag tag = new Tag();
				tag.setName("指标体系");
				tag = iTagService.addTag(accountId, appId, userId, tag);
				if(tag != null) tags.add(tag);
			}
			return tags;
		}catch (Exception e){
			log.error("DataSourceService putTags exception [{}]", e);
			throw new BaseException(1030011L);
		}
	}

	/*
	初始化dodb数据源配置信息
	 */
	@Override
	public List<SystemInit> systemInitDodbData() {
		// Replays every system-init row in stored order, rendering its template with values taken
		// from configuration, and creates or reuses the matching remote tag, store, source or
		// pipeline. Each helper writes status and result back to its row, and the rows are re-read
		// so the returned list shows those updates. Any failure stops the loop and is rethrown as
		// a BaseException.
		try {
			// Keyed "<belong>&<type>", for example "SCENE&DATASTORE"; DATASOURCE and PIPELINE rows
			// later in the loop look up earlier results here, so row order matters.
			Map<String, Object> map = Maps.newHashMap();
			List<SystemInit> systemInits = systemInitMapper.selectAll();
			//默认的dodb tag
			Tag dodbTag = new Tag();
			// Used when no TAG row runs before a store or source row; it carries only the name.
			dodbTag.setName("指标体系");
			//先获取ck的存储类型
			ClickhouseClusterInfo clickhouseClusterInfo = iClickhouseClusterService.listAllNodes();
			ClickhouseClusterInfo.ClickhouseClusterInfoType ckClusterInfoType = clickhouseClusterInfo.getType();
			if(CollectionUtils.isNotEmpty(systemInits)){

				for(SystemInit systemInit:systemInits){
					String dataJson = "";
					Map<String,String> templateMap = Maps.newHashMap();
					//解析模版参数并渲染模版
					if (StringUtils.isNotEmpty(systemInit.getParameter())) {
						Template template = groupTemplate.getTemplate(systemInit.getTemplate());
						templateMap = JsonMapperUtils.parse(systemInit.getParameter(), Map.class);
						//根据配置文件替换模版参数的值
						templateMap.entrySet().stream().forEach(m->{
							String property = environment.getProperty(m.getValue());
							m.setValue(property);
						});
						template.binding("_root", templateMap);
						dataJson = template.render();
					}
					// valueOf throws for a type name that is not in the enum, which fails the
					// whole run.
					switch (SystemInitTypeEnum.valueOf(systemInit.getType())) {
						case TAG:
							dodbTag = createDodbTag(systemInit.getId());
							break;
						case DATASTORE:
							DataStore dodbDataStore = createDodbDataStore(templateMap.get("databaseName"), templateMap.get("tableName"),
									JsonMapperUtils.parse(dataJson,DataStore.class), ckClusterInfoType, dodbTag, systemInit.getId());
							map.put(systemInit.getBelong()+"&"+systemInit.getType(),dodbDataStore);
							break;
						case DATASOURCE:
							com.ixnodor.bdp.model.data.DataSource dodbDataSource = createDodbDataSource(systemInit, templateMap.get("kafkaBootstrapServer"), templateMap.get("kafkaTopic"), JsonMapperUtils.parse(dataJson, com.ixnodor.bdp.model.data.DataSource.class), dodbTag, systemInit.getId(), map);
							map.put(systemInit.getBelong()+"&"+systemInit.getType(),dodbDataSource);
							break;
						case PIPELINE:
							// Pipelines are created only for rows whose status is 0 and only after
							// some store or source has been recorded in the map; tags, stores and
							// sources are looked up before creation, so rerunning reuses existing
							// ones.
							if(0==systemInit.getStatus() && MapUtils.isNotEmpty(map)){
								createDodbPipeline(systemInit, dodbTag, map);
							}
							break;
						default:
							break;
					}
				}

			}
		}catch (Exception e){
			log.error("DataSourceService createDodbData fail, error is {}", LogUtils.getLogException(e));
			throw new BaseException(e);
		}

		// The second selectAll returns the rows after the helpers have written their statuses and
		// results.
		return systemInitMapper.selectAll();
	}
	/**
	 * Selective update: only status, result and modification time change on the row, and errors
	 * are logged and rethrown.
	 */
	private void updateSystemInitStatusAndResult(long systemInitId,int status,String result){
		try {
			SystemInit systemInit = new SystemInit();
			systemInit.setId(systemInitId);
			systemInit.setStatus(status);
			systemInit.setResult(result);
			systemInit.setModifiedTime(new Date());
			systemInitMapper.updateByPrimaryKeySelective(systemInit);
		}catch (Exception e){
			log.error("DataSourceService updateSystemInitStatusAndResult fail, error is {}", LogUtils.getLogException(e));
			throw e;
		}
	}
	/**
	 * Reuses the first tag returned by the search, without the exact-name filter getTags applies,
	 * or creates one, then records the tag JSON on the row. On failure it records the exception
	 * text with status 2 and rethrows.
	 */
	private Tag createDodbTag(long systemInitId){
		Tag tagResult = new Tag();
		try {
			DataPage<Tag> tagDataPage = iTagService.searchTagsPage(110L, 1L, null, "指标体系", null, null);
			if (null != tagDataPage && !CollectionUtils.isEmpty(tagDataPage.getList())) {
				//已经存在就返回dodb的tag
				tagResult = tagDataPage.getList().get(0);
			} else {
				//没有就重新创建一个返回
				Tag tag = new Tag();
				tag.setName("指标体系");
				tag.setAccountId(110L);
				tag.setAppId(1L);
				tagResult = iTagService.addTag(110L, 1L, 2L, tag);
				log.info("DataSourceService createDodbTag success, tagResult is {}", JsonMapperUtils.toJSONString(tagResult));
			}
			updateSystemInitStatusAndResult(systemInitId,1,JsonMapperUtils.toJSONString(tagResult));
		}catch (Exception e){
			log.error("DataSourceService createDodbTag fail, error is {}", LogUtils.getLogException(e));
			updateSystemInitStatusAndResult(systemInitId,2,LogUtils.getLogException(e));
			throw e;
		}
        return tagResult;
	}
	/**
	 * Reuses a remote store whose database and table names both match, the last match winning, or
	 * saves the rendered store after adapting its ClickHouse settings to the cluster type. Status
	 * and result are written to the row either way.
	 */
	private DataStore createDodbDataStore(String dataDatabaseName, String tableName,DataStore dataStore, ClickhouseClusterInfo.ClickhouseClusterInfoType ckClusterInfoType, Tag tag,long systemInitId) throws JsonProcessingException {
		DataStore dataStoreResult = null;
		try {
			//先去查询此dataStore是否已经存在，当表名和数据库名字相同时认为存在
			DataPage<DataStore> dataStoreDataPage = iDataStoreService.searchDataStoresPage(110L,1L,null,null,null,null,null,dataDatabaseName,tableName,null,null,null);
			if(null != dataStoreDataPage && CollectionUtils.isNotEmpty(dataStoreDataPage.getList()) ){
				for(DataStore d:dataStoreDataPage.getList()){
					if(dataDatabaseName.equals(d.getDatabaseName()) && tableName.equals(d.getTableName())){
						dataStoreResult = d;
					}
				}
			}
			if(null == dataStoreResult) {
				// The cast requires the rendered store config to be a ClickhouseStoreConfig;
				// anything else throws and is recorded as a failure.
				ClickhouseStoreConfig clickhouseStoreConfig = (ClickhouseStoreConfig)dataStore.getStoreConf();
				// Cluster mode writes the configured cluster name; any other type sets standard
				// node 0 instead.
				if (ClickhouseClusterInfo.ClickhouseClusterInfoType.Cluster.equals(ckClusterInfoType)) {
					//集群模式将集群名字写入
					clickhouseStoreConfig.setClusterName(initDodoCkClusterName);
				} else {
					//单机模式指定标准节点
					clickhouseStoreConfig.setStandardNode(0);
				}
				dataStore.setStoreConf(clickhouseStoreConfig);
				dataStore.setTags(Lists.newArrayList(tag));
				dataStoreResult = iDataStoreService.saveDataSchema(110L, 1L, 2L, dataStore);
				log.info("DataSourceService createDodbDataStore success, DataStore is {}", JsonMapperUtils.toJSONString(dataStoreResult));
			}
			updateSystemInitStatusAndResult(systemInitId,1,JsonMapperUtils.toJSONString(dataStoreResult));

		}catch (Exception e){
			log.error("DataSourceService createDodbDataStore fail, dataDatabaseName is {}, tableName is {}, dataStore is {}, ckClusterInfoType is {}, error is {}",dataDatabaseName, tableName,JsonMapperUtils.toJSONString(dataStore),ckClusterInfoType, LogUtils.getLogException(e));
			updateSystemInitStatusAndResult(systemInitId,2,LogUtils.getLogException(e));
			throw e;
		}
		return dataStoreResult;
	}
	/**
	 * Reuses a tagged remote source with the same brokers and topic, or creates one. SCENE rows
	 * always create a new one, enable it, and register and enable a local metric-scene data source
	 * keyed by metric_key mapped to target_name. Failures are recorded on the row and surface as a
	 * bare BaseException.
	 */
	private com.ixnodor.bdp.model.data.DataSource createDodbDataSource(SystemInit systemInit,String kafkaServer,String topic,com.ixnodor.bdp.model.data.DataSource dataSource,Tag tag,long systemInitId,Map<String,Object> map){
		com.ixnodor.bdp.model.data.DataSource dataSourceResult = null;
		try {

			//首先根据标签名字和kafka配置去查询dataSource是否已经存在
			QueryTagNamesList queryTagNamesList = new QueryTagNamesList(Lists.newArrayList("指标体系"));
			DataPage<com.ixnodor.bdp.model.data.DataSource> dataSourceDataPage = dataSourceService.searchDataSourcesPage(110L,1L,queryTagNamesList,null,null,null,null,null);
			if (null!=dataSourceDataPage && CollectionUtils.isNotEmpty(dataSourceDataPage.getList())){
				for(com.ixnodor.bdp.model.data.DataSource d:dataSourceDataPage.getList()){
					// The topic parameter shadows the field, so this compares with the rendered
					// topic, not the configured original-metric topic.
					if(kafkaServer.equals(d.getKafkaConf().getKafkaBootstrapServers()) && topic.equals(d.getKafkaConf().getKafkaTopic())){
						dataSourceResult = d;
					}
				}
			}
			//如果没有查询到或者是场景类型的数据源，则创建
			if(null==dataSourceResult || systemInit.getBelong().equals("SCENE")){
				KafkaConfig kafkaConf = dataSource.getKafkaConf();
				kafkaConf.setKafkaBootstrapServers(kafkaServer);
				kafkaConf.setKafkaTopic(topic);
				dataSource.setTags(Lists.newArrayList(tag));
				if(systemInit.getBelong().equals("SCENE")){
					DataStore dataStore = (DataStore) map.get(systemInit.getBelong() + "&" + SystemInitTypeEnum.DATASTORE.name());
					dataSource.setDataStoreId(dataStore.getId());
				}
				dataSourceResult = dataSourceService.addDataSource(110L, 1L, 2L, dataSource);

				// The local source uses the metricScene model, so addDataSource gives it the fixed
				// scene pipeline name and the target-name placeholder.
				if(systemInit.getBelong().equals("SCENE")){
					dataSourceService.enableDataSource(110L,1L,2L,dataSourceResult.getId());
					DataSource dataSourceMetric = new DataSource();
					dataSourceMetric.setModelId(metricScene);
					dataSourceMetric.setDataSourceId(dataSourceResult.getId());
					dataSourceMetric.setStatus(0);
					dataSourceMetric.setTagsFields(new ArrayList<>());
					dataSourceMetric.setModelKeyName("metric_key");
					PrimaryKey primaryKey = new PrimaryKey();
					primaryKey.setKey("metric_key");
					primaryKey.setMappingKey("target_name");
					List<PrimaryKey> primaryKeys = new ArrayList<>();
					primaryKeys.add(primaryKey);
					dataSourceMetric.setPrimaryKeys(primaryKeys);
					DataSource dataSourceByDb = this.addDataSource(110L, 2L, dataSourceMetric);
					this.enableDataSource(110L,2L, dataSourceByDb.getId());
				}
				log.info("DataSourceService createDodbDataSource success, DataStore is {}", JsonMapperUtils.toJSONString(dataSourceResult));
			}
			updateSystemInitStatusAndResult(systemInitId,1,JsonMapperUtils.toJSONString(dataSourceResult));
		}catch (Exception e){
			log.error("DataSourceService createDodbDataSource fail, kafkaServer is {}, topic is {}, dataSource is {}, error is {}",LogUtils.getLogException(e));
			updateSystemInitStatusAndResult(systemInitId,2,LogUtils.getLogException(e));
			throw new BaseException();
		}

		return dataSourceResult;
	}

	/**
	 * Renders the row's pipeline template with the ids of the source and store recorded under the
	 * same belong value, adds and tags the pipeline, records it, and enables it. Without both ids
	 * it records status 2 and returns without creating anything.
	 */
	private void createDodbPipeline(SystemInit systemInit,Tag tag,Map<String,Object> map){
		//只有当数据源和数据表成功初始化过后，再初始化数据处理流程
		try {
			com.ixnodor.bdp.model.data.DataSource dataSource = (com.ixnodor.bdp.model.data.DataSource) map.get(systemInit.getBelong() + "&" + SystemInitTypeEnum.DATASOURCE.name());
			DataStore dataStore = (DataStore)map.get(systemInit.getBelong()+"&"+SystemInitTypeEnum.DATASTORE.name());
			if(null == dataSource || null == dataStore){
				updateSystemInitStatusAndResult(systemInit.getId(),2,"请手动创建指标和健康度的数据源接入数据表的pipeline");
				return;
			}
			Template template = groupTemplate.getTemplate(systemInit.getTemplate());
			Map<String,String> pipelineNodeConfigMap = Maps.newHashMap();
			pipelineNodeConfigMap.put("dataSourceId",String.valueOf(dataSource.getId()));
			pipelineNodeConfigMap.put("dataStoreId",String.valueOf(dataStore.getId()));
			// Ids are bound as strings under _root, so the template sees dataSourceId and
			// dataStoreId as plain variables.
			template.binding("_root",pipelineNodeConfigMap);
			String pipelineJson = template.render();
			Pipeline pipeline = JsonMapperUtils.parseNoUnescape(pipelineJson, Pipeline.class);
			pipeline.setTags(Lists.newArrayList(tag));
			Pipeline pipelineResult = pipelineService.addPipeline(110L, 1L, 2L, pipeline);
			// Success is recorded before enabling; if enabling then throws, the catch overwrites
			// the row with status 2.
			updateSystemInitStatusAndResult(systemInit.getId(),1,JsonMapperUtils.toJSONString(pipelineResult));
			pipelineService.enablePipeline(110L,1L,2L,pipelineResult.getId());
		}catch (Exception e){
			log.error("DataSourceService createDodbPipeline fail, error is {}", LogUtils.getLogException(e));
			updateSystemInitStatusAndResult(systemInit.getId(),2,LogUtils.getLogException(e));
			throw e;
		}

	}

	/**
	 * Rebuilds every undeleted local row's pipeline: disables it where needed, renames it as
	 * generatePipelineName does, ensures tags, re-renders nodes, updates and enables it, and saves
	 * the row. The first missing pipeline, remote source or model detail throws and ends the loop.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED,rollbackFor = Exception.class)
	public String refresh(long accountId, long userId) {
		List<DataSource> dataSourceList = dataSourceMapper.getAllDaraSource(DeletedEnum.not_delelted.getValue());
		if(CollectionUtils.isEmpty(dataSourceList)){
			throw new BaseException(1010001L);
		}
		List<Long> updateStatusIds = new ArrayList<>();

		// Model details are fetched once for all distinct model ids and grouped by id, instead of
		// one remote call per row.
		List<String> modelIds = dataSourceList.stream().map(DataSource::getModelId).distinct().collect(Collectors.toList());
		List<ModelDetailVo> modelDetailVoList = resourceService.getModelDetail(accountId, modelIds);
		if (CollectionUtils.isEmpty(modelDetailVoList)) {
			log.error("DataSource generatePipelineName model[{}] not exist in account[{}]", String.join(",", modelIds), accountId);
			throw new BaseException(1010004L);
		}
		Map<String, List<ModelDetailVo>> modelDetailVoMap = modelDetailVoList.stream().collect(Collectors.groupingBy(ModelDetailVo::getModelId));
		for(DataSource dataSourceInDB:dataSourceList) {
			// Rows flagged isChanged, and rows whose pipeline is active, have their pipeline
			// disabled before the rebuild and their getDataSourceId values collected for the final
			// status update; one row can be collected twice.
			if (StatusEnum.isChanged.getValue() == dataSourceInDB.getStatus()) {
				pipelineService.disablePipeline(accountId, appId, userId, dataSourceInDB.getPipelineId());
				updateStatusIds.add(dataSourceInDB.getDataSourceId());
			}

			Pipeline pipeline = pipelineService.getPipeline(accountId, appId, dataSourceInDB.getPipelineId(), null);
			if (null == pipeline) {
				throw new BaseException("99999", "id:"+dataSourceInDB.getId()+"dataSourceId："+dataSourceInDB.getDataSourceId()+"，所属模型："+dataSourceInDB.getModelId()+"，关联数据处理流程不存在，流程Id："+dataSourceInDB.getPipelineId());
			}
			if(pipeline.getStatus() == StatusEnum.active.getValue()){
				pipelineService.disablePipeline(accountId, appId, userId, pipeline.getId());
				updateStatusIds.add(dataSourceInDB.getDataSourceId());
			}

			com.ixnodor.bdp.model.data.DataSource dodbDataSource = dataSourceService.getDataSource(accountId, appId, dataSourceInDB.getDataSourceId(), true);
			if(dodbDataSource == null){
				throw new BaseException(1010009L);
			}
			List<ModelDetailVo> modelDetailVosByModel = modelDetailVoMap.get(dataSourceInDB.getModelId());
			if (CollectionUtils.isEmpty(modelDetailVosByModel)) {
				log.error("DataSource generatePipelineName model[{}] not exist in account[{}]", dataSourceInDB.getModelId(), accountId);
				throw new BaseException(1010004L);
			}
			String pipelineName = modelDetailVosByModel.get(0).getModelName() + "-";
			pipelineName += dodbDataSource.getName();
			int pipelineNameLength = pipelineName.length();
			// Same 50-character limit as generatePipelineName.
			int length = Math.min(pipelineNameLength, 50);
			pipeline.setName(pipelineName.substring(0, length));

			if (CollectionUtils.isEmpty(pipeline.getTags())) {
				pipeline.setTags(getTags(accountId, userId));
			}

			// The rebuild uses the stored row as it is, so its saved primary keys and tag fields
			// drive the new nodes.
			Pipeline pipeline1 = setPipelineNodes(pipeline, dataSourceInDB);
			pipelineService.updatePipeline(accountId, appId, userId, pipeline1);

			pipelineService.enablePipeline(accountId, appId, userId, pipeline.getId());

			dataSourceMapper.updateDataSource(accountId, userId, DeletedEnum.not_delelted.getValue(), new Date(), dataSourceInDB);
		}
		// The collected remote ids are handed to one batch update that sets status active, after
		// every pipeline has been re-enabled.
		if(CollectionUtils.isNotEmpty(updateStatusIds)){
			dataSourceMapper.updateDataSourceLiseStatus(accountId,userId,updateStatusIds,StatusEnum.active.getValue(),DeletedEnum.not_delelted.getValue(),new Date());
		}
		return "refresh success";
	}

}
