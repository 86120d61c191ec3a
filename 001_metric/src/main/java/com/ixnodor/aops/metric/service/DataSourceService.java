package com.ixnodor.aops.metric.service;

import com.ixnodor.aops.metric.entity.SystemInit;
import com.ixnodor.aops.metric.model.DataSource;
import com.ixnodor.aops.metric.model.DataSourceDimensionQuery;
import com.ixnodor.aops.metric.model.original.OriginalMetricTags;
import com.ixnodor.bdp.model.DataPage;
import com.ixnodor.bdp.model.data.DataStore;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service - DataSource.
 */
public interface DataSourceService {

    /**
     * 添加 doia数据源
     *
     * @param accountId   租户ID
     * @param userId      用户ID
     * @param dataSource  dataSource参数
     */
    DataSource addDataSource(long accountId, long userId, DataSource dataSource);

    /**
     * 修改 doia数据源
     * 修改数据源前,需校验依赖doia数据源的模型接口,是否依赖该数据源,如果有依赖给未授权提示
     * 规则配置中的综合规则,删除该规则依赖的doia数据源,会把所有数据源置为不可用,除非该规则只有1个数据源
     * 如果该规则有多个数据源,则只需把删除的数据源从该规则的unique_ids中去除即可
     *
     * @param accountId  租户ID
     * @param userId     用户ID
     * @param dataSource dataSource参数
     * @param auth       (true or false)是否需要角色，true需要，false不需要 默认(false)不需要角色
     */
    DataSource modifyDataSource(long accountId, long userId, DataSource dataSource, boolean auth);

    /**
     * 删除 doia数据源 逻辑删除
     * 删除前需校验是否还有模型接口依赖该数据源，若有，则提示
     * 删除数据源,告警配置中的综合规则的所有数据源置为不可用
     * 删除数据源,监控数据规则的所有数据源置为不可用
     * @param accountId   租户ID
     * @param id          doia数据源id
     * @param userId      用户id
     */
    void removeDataSource(long accountId, Long id, long userId);

    /**
     * 通过数据源id获取数据源详情
     *
     * @param accountId     租户ID
     * @param userId        用户id
     * @param dataSourceId  数据源ID
     * @param isAll         是否查询所有
     */
    DataSource getDataSource(long accountId, long userId, long dataSourceId, boolean isAll);

    /**
     * 根据数据源id,得到原生metricKey信息;
     *
     * @param dataSourceId 数据源id
     * @param accountId    租户id
     * @param keyword      关键词
     * @param module       模型id
     */
    Map<String, Boolean> getMetricKeyPage(Long dataSourceId, long accountId, String keyword, String module);

    /**
     * 通过id doia数据源,本地数据源的key值
     *
     * @param dataSourceId dataSource数据源id
     * @param accountId    租户id
     */
    List<OriginalMetricTags> getDerivativeMetricKey(Long dataSourceId, long accountId);

    /**
     * 启用数据源
     * 需校验依赖doia数据源的模型接口,是否依赖该数据源,如果有依赖给未授权提示
     * @param accountId  租户id
     * @param dataSourceId 数据源ID
     * @param userId       用户id
     */
    int enableDataSource(long accountId, long userId, long dataSourceId);

    /**
     * 禁用数据源
     * 需校验依赖doia数据源的模型接口,是否依赖该数据源,如果有依赖给未授权提示
     * @param accountId  租户id
     * @param dataSourceId 数据源ID
     * @param userId       用户id
     */
    int disableDataSource(long accountId, long userId, long dataSourceId);

    /**
     * 数据源列表
     *
     * @param accountId  租户id
     * @param userId       用户id
     * @param isPrivate    是否是私有数据源
     * @param pageNum      分页参数 当前页数
     * @param pageSize     分页参数 当前页数据条数
     * @param enable       是否启用
     */
    PageInfo<DataSource> listDataSources(long accountId, long userId, String isPrivate, Integer pageNum, Integer pageSize, Boolean enable);

    /**
     * 获取所有的数据源的集合 不需要前缀
     *
     * @param accountId  租户id
     * @param enable     是否启用
     */
    DataPage<com.ixnodor.bdp.model.data.DataSource> listDataSourcesOfAll(long accountId, Boolean enable);

    /**
     * 获取指定模型详情
     *
     * @param accountId  租户id
     * @param modelId      模型ID
     */
    ModelDetailVo getModelDetail(long accountId, String modelId);

    /**
     * 根据id获取数据源,对应datastore中数据
     *
     * @param accountId  租户id
     * @param userId       用户id
     * @param dataSourceId 数据源ID
     */
    DataStore getDataStore(long accountId, long userId, long dataSourceId);

    /**
     * 获取维度key
     *
     * @param dataStoreId  数据源ID
     * @param dimensionQuery 维度键值参数
     */
    Set<String> getDimensionKey(Long dataStoreId, DataSourceDimensionQuery dimensionQuery);

    /**
     * 获取维度value
     *
     * @param dataStoreId  数据源ID
     * @param dimensionQuery 维度键值参数
     */
    List<String> getDimensionValueByKey(Long dataStoreId, DataSourceDimensionQuery dimensionQuery);

    /**
     * 算法初始化dodb数据源自动添加到doia
     */
    List<SystemInit> systemInitDodbData();

    /**
     * Scoped by account and user. The outcome is returned as a String.
     */
    String refresh(long accountId, long userId);
}
