/*
 * Splits weighted items into groupCount groups whose sums sit near the mean. Items are sorted
 * heaviest first. Each unassigned item either forms its own group when it reaches the mean, or
 * starts a group that greedily takes later unassigned items while the running sum stays at or
 * below the mean. Once only one group is left to fill, all remaining items go into it, and any
 * missing groups are padded with empty lists.
 */
package com.ixnodor.aops.metric.util;

import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 根据权重将list平均分配到groupCount组
 */
public class AvgDistributionByWeightsUtil {
    private static final Logger log = LoggerFactory.getLogger(AvgDistributionByWeightsUtil.class);

    /**
     * 权重对象
     */

    @Data
    public static class WeightObject{
        /**
         * Carried through unchanged; only weight drives the grouping.
         */
        private Object key;
        private Double weight;
        public WeightObject() {}
        public WeightObject(final Object key, final Double weight) { this.key = key;this.weight = weight;}
    }


    /**
     * 根据权重将list平均分配到groupCount组
     *
     * @param weightObjectList 权重列表
     * @param groupCount       组数
     */
    public static List<List<WeightObject>> avgDistributionByWeights(List<WeightObject> weightObjectList, int groupCount) {
        log.debug("AvgDistributionByWeightsUtil avgDistributionByWeights request parameter, weightObjectList: {}, groupCount: {}", JsonMapperUtils.toJSONString(weightObjectList) , groupCount);
        List<List<WeightObject>> resultList = Lists.newArrayList(); //结果list

        if (CollectionUtils.isNotEmpty(weightObjectList)) {

            //从大到小排序
            List<WeightObject> weightObjectOrderList = weightObjectList.stream().sorted(Comparator.comparingDouble(WeightObject::getWeight).reversed()).collect(Collectors.toList());

            //求总值
            DoubleSummaryStatistics statistics = weightObjectOrderList.parallelStream().collect(Collectors.summarizingDouble(WeightObject::getWeight));
            // Example: weights 10, 6, 4, 3, 1 with groupCount 2 give a sum of 24 and an average of
            // 12.
            double average = statistics.getSum() / groupCount;
            log.debug("平均：" + average);

            // Indices refer to the sorted list, and each membership test is a linear contains
            // scan.
            List<Integer> useGroupList = Lists.newArrayList();//记录循环过程中处理过的元素索引
            Double groupSum = 0d;//组和计数
            for (int i = 0; i < weightObjectOrderList.size(); i++) {
                if (!useGroupList.contains(i)) {
                    List<WeightObject> subGroupList = Lists.newArrayList(); //当前分组list
                    //剩余的当前分组都必入组同一组
                    if (groupCount - resultList.size() == 1 || useGroupList.size() - weightObjectOrderList.size() == 1) {
                        for (int j = i; j < weightObjectOrderList.size(); j++) {
                            if (!useGroupList.contains(j)) {
                                subGroupList.add(weightObjectOrderList.get(j));
                                useGroupList.add(j);
                            }
                        }
                        resultList.add(subGroupList);
                        break;
                    }
                    subGroupList.add(weightObjectOrderList.get(i));//在使用排序后的list,分组基于平均值方法进行倒序插入分组
                    // An item at or above the average stands alone, so a heavy item never shares
                    // its group.
                    if (weightObjectOrderList.get(i).getWeight() >= average) {
                        resultList.add(subGroupList);
                        useGroupList.add(i);
                    } else {
                        //向后继续组合直到>平均数
                        groupSum += weightObjectOrderList.get(i).getWeight();
                        // An item that would push the sum past the average is skipped without
                        // ending the scan, so a lighter item further on can still fit; in the
                        // example, 10 skips 6, 4 and 3 and takes 1, reaching 11.
                        for (int j = i + 1; j < weightObjectOrderList.size(); j++) {
                            if (!useGroupList.contains(j)) {
                                if (groupSum + weightObjectOrderList.get(j).getWeight() > average) { //break条件:如果当前循环中的组和超过average，然后继续循环
                                } else {
                                    groupSum += weightObjectOrderList.get(j).getWeight(); //累计
                                    subGroupList.add(weightObjectOrderList.get(j));
                                    useGroupList.add(j); //记录使用过的元素索引
                                }
                            }
                        }
                        resultList.add(subGroupList);
                        groupSum = 0d; //计数归零
                    }

                }
            }
            log.debug("AvgDistributionByWeightsUtil avgDistributionByWeights result, resultList is {}", JsonMapperUtils.toJSONString(resultList));
        }

        //数组长度不够时补空组
        if (resultList.size() < groupCount) {
            for (int i = resultList.size(); i < groupCount; i++) {
                resultList.add(Lists.newArrayList());
            }
        }

        return resultList;
    }

}
