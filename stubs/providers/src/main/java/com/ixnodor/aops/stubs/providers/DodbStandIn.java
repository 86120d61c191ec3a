// Stand-in for the BDP (DODB) big-data platform (com.ixnodor.bdp), which cannot be had here: data sources, data stores,
// pipelines, tags and the ClickHouse cluster nodes, kept in memory from the "dodb" part of the seed. Adds, updates,
// enables, disables and deletes change that data; searches filter and page it.
package com.ixnodor.aops.stubs.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.ixnodor.bdp.model.DataPage;
import com.ixnodor.bdp.model.QueryTagNamesList;
import com.ixnodor.bdp.model.data.ClickhouseClusterInfo;
import com.ixnodor.bdp.model.data.DataSource;
import com.ixnodor.bdp.model.data.DataStore;
import com.ixnodor.bdp.model.data.Tag;
import com.ixnodor.bdp.model.po.BaseEntity;
import com.ixnodor.bdp.model.pipeline.Pipeline;
import com.ixnodor.bdp.service.rpc.dubbo.IClickhouseClusterService;
import com.ixnodor.bdp.service.rpc.dubbo.IDataSourceService;
import com.ixnodor.bdp.service.rpc.dubbo.IDataStoreService;
import com.ixnodor.bdp.service.rpc.dubbo.IPipelineService;
import com.ixnodor.bdp.service.rpc.dubbo.ITagService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.ixnodor.aops.stubs.providers.ProvidersMain.JSON;
import static com.ixnodor.aops.stubs.providers.ProvidersMain.slice;

/**
 * Keeps tags, data stores, data sources and pipelines in insertion-ordered maps keyed by id,
 * filled from the seed in the constructor, along with a list of ClickHouse node maps; the methods
 * that read or change those maps are synchronized on the instance. An entity that arrives without
 * an id, from the seed or from an add, takes the next value of one counter shared by all four
 * maps. That counter is also raised to the largest id seen, so ids handed out after seeding lie
 * above every seeded id. Searches filter the map values and page them through the shared slice
 * helper. The ClickHouse info sets only its type from the node count and carries no node list,
 * while the package-level accessor returns a copy of the seeded nodes.
 */
public class DodbStandIn implements IPipelineService, IDataSourceService, IDataStoreService, ITagService, IClickhouseClusterService {

    /** Status of data sources and pipelines: 0 inactive, 1 active. */
    static final int INACTIVE = 0;
    static final int ACTIVE = 1;

    private final Map<Long, Tag> tags = new LinkedHashMap<>();
    private final Map<Long, DataStore> stores = new LinkedHashMap<>();
    private final Map<Long, DataSource> sources = new LinkedHashMap<>();
    private final Map<Long, Pipeline> pipelines = new LinkedHashMap<>();
    private final List<Map<String, Object>> clickhouseNodes;
    private final AtomicLong ids = new AtomicLong(1000);

    DodbStandIn(JsonNode seed) {
        seed.path("tags").forEach(n -> keep(tags, JSON.convertValue(n, Tag.class)));
        seed.path("dataStores").forEach(n -> keep(stores, JSON.convertValue(n, DataStore.class)));
        seed.path("dataSources").forEach(n -> keep(sources, JSON.convertValue(n, DataSource.class)));
        seed.path("pipelines").forEach(n -> keep(pipelines, JSON.convertValue(n, Pipeline.class)));
        clickhouseNodes = CmdbStandIn.orEmpty(JSON.convertValue(seed.path("clickhouseNodes"), new TypeReference<List<Map<String, Object>>>() { }));
    }

    /** Stores the object under its id, giving it a new one when it has none. */
    private <T extends BaseEntity> T keep(Map<Long, T> map, T entity) {
        if (entity.getId() == null) {
            entity.setId(ids.incrementAndGet());
        }
        ids.accumulateAndGet(entity.getId(), Math::max);
        map.put(entity.getId(), entity);
        return entity;
    }

    private static <T> DataPage<T> dataPage(List<T> all, Integer pageNum, Integer pageSize) {
        DataPage<T> page = new DataPage<>();
        page.setList(slice(all, pageNum, pageSize));
        page.setPageSize(pageNum != null && pageSize != null && pageNum > 0 && pageSize > 0 ? pageSize : all.size());
        return page;
    }

    private static boolean tagged(List<Tag> objectTags, QueryTagNamesList tagNames) {
        if (tagNames == null || tagNames.getTagNames() == null || tagNames.getTagNames().isEmpty()) {
            return true;
        }
        return objectTags != null && objectTags.stream().anyMatch(t -> tagNames.getTagNames().contains(t.getName()));
    }

    private static <T> T required(T value, String what, Long id) {
        if (value == null) {
            throw new IllegalArgumentException(what + " " + id + " does not exist");
        }
        return value;
    }

    // ---- pipelines ----

    @Override
    public synchronized Pipeline addPipeline(Long accountId, Long appId, Long userId, Pipeline pipeline) {
        pipeline.setId(null);
        pipeline.setStatus(INACTIVE);
        return keep(pipelines, pipeline);
    }

    @Override
    public synchronized Pipeline getPipeline(Long accountId, Long appId, Long pipelineId, Boolean includeDetail) {
        return pipelines.get(pipelineId);
    }

    @Override
    public synchronized void updatePipeline(Long accountId, Long appId, Long userId, Pipeline pipeline) {
        Pipeline old = required(pipelines.get(pipeline.getId()), "pipeline", pipeline.getId());
        if (pipeline.getStatus() == null) {
            pipeline.setStatus(old.getStatus());
        }
        pipelines.put(pipeline.getId(), pipeline);
    }

    @Override
    public synchronized void enablePipeline(Long accountId, Long appId, Long userId, Long pipelineId) {
        required(pipelines.get(pipelineId), "pipeline", pipelineId).setStatus(ACTIVE);
    }

    @Override
    public synchronized void disablePipeline(Long accountId, Long appId, Long userId, Long pipelineId) {
        required(pipelines.get(pipelineId), "pipeline", pipelineId).setStatus(INACTIVE);
    }

    @Override
    public synchronized void deletePipeline(Long accountId, Long appId, Long userId, Long pipelineId) {
        required(pipelines.remove(pipelineId), "pipeline", pipelineId);
    }

    // ---- data sources and stores ----

    @Override
    public synchronized DataSource addDataSource(Long accountId, Long appId, Long userId, DataSource dataSource) {
        if (dataSource.getDataStoreId() != null) {
            required(stores.get(dataSource.getDataStoreId()), "data store", dataSource.getDataStoreId());
        }
        dataSource.setId(null);
        dataSource.setAccountId(accountId);
        dataSource.setStatus(INACTIVE);
        dataSource.setIsDeleted(0);
        return keep(sources, dataSource);
    }

    @Override
    public synchronized void enableDataSource(Long accountId, Long appId, Long userId, Long dataSourceId) {
        required(sources.get(dataSourceId), "data source", dataSourceId).setStatus(ACTIVE);
    }

    @Override
    public synchronized DataSource getDataSource(Long accountId, Long appId, Long dataSourceId, Boolean includePrimaryKeysChanged) {
        return sources.get(dataSourceId);
    }

    @Override
    public synchronized DataStore getDataStore(Long accountId, Long appId, Long dataStoreId, Boolean includeDetail) {
        return stores.get(dataStoreId);
    }

    /** For the DOIA stand-in, which reads the series of its data sources from these stores. */
    synchronized DataStore dataStore(Long dataStoreId) {
        return stores.get(dataStoreId);
    }

    @Override
    public synchronized DataPage<DataSource> searchDataSourcesPage(Long accountId, Long appId, QueryTagNamesList tagNames, String name,
                                                                   String type, Integer status, Integer pageNum, Integer pageSize) {
        Predicate<DataSource> match = s -> tagged(s.getTags(), tagNames)
                && (name == null || (s.getName() != null && s.getName().contains(name)))
                && (status == null || status.equals(s.getStatus()));
        return dataPage(sources.values().stream().filter(match).collect(Collectors.toList()), pageNum, pageSize);
    }

    @Override
    public synchronized DataStore saveDataSchema(Long accountId, Long appId, Long userId, DataStore dataStore) {
        if (dataStore.getId() != null && stores.containsKey(dataStore.getId())) {
            stores.put(dataStore.getId(), dataStore);
            return dataStore;
        }
        dataStore.setId(null);
        return keep(stores, dataStore);
    }

    @Override
    public synchronized DataPage<DataStore> searchDataStoresPage(Long accountId, Long appId, QueryTagNamesList tagNames, String name,
                                                                 String type, Integer status, String storeType, String databaseName,
                                                                 String tableName, String keyword, Integer pageNum, Integer pageSize) {
        Predicate<DataStore> match = s -> tagged(s.getTags(), tagNames)
                && (databaseName == null || databaseName.equals(s.getDatabaseName()))
                && (tableName == null || tableName.equals(s.getTableName()))
                && (name == null || (s.getTableName() != null && s.getTableName().contains(name)))
                && (keyword == null || (s.getDatabaseName() + "." + s.getTableName()).contains(keyword));
        return dataPage(stores.values().stream().filter(match).collect(Collectors.toList()), pageNum, pageSize);
    }

    // ---- tags ----

    @Override
    public synchronized Tag addTag(Long accountId, Long appId, Long userId, Tag tag) {
        Tag same = tags.values().stream().filter(t -> t.getName().equals(tag.getName())).findFirst().orElse(null);
        if (same != null) {
            return same;
        }
        tag.setId(null);
        tag.setAccountId(accountId);
        tag.setAppId(appId);
        return keep(tags, tag);
    }

    @Override
    public synchronized DataPage<Tag> searchTagsPage(Long accountId, Long appId, List<Long> tagIds, String name, Integer pageNum, Integer pageSize) {
        List<Tag> found = tags.values().stream()
                .filter(t -> tagIds == null || tagIds.isEmpty() || tagIds.contains(t.getId()))
                .filter(t -> name == null || t.getName().contains(name))
                .collect(Collectors.toList());
        return dataPage(found, pageNum, pageSize);
    }

    // ---- ClickHouse cluster ----

    /** Cluster when the seed lists more than one ClickHouse node, otherwise a single node (no type). */
    @Override
    public ClickhouseClusterInfo listAllNodes() {
        ClickhouseClusterInfo info = new ClickhouseClusterInfo();
        info.setType(clickhouseNodes.size() > 1 ? ClickhouseClusterInfo.ClickhouseClusterInfoType.Cluster : null);
        return info;
    }

    List<Map<String, Object>> clickhouseNodes() {
        return new ArrayList<>(clickhouseNodes);
    }
}
