/*
 * Builds a three-level menu of URI records: app, then center group, then URIs. centerMenuTree
 * posts one query to the configured CI list service, forwarding the caller's accountId and userId
 * headers. The returned flat list then passes through three steps in turn: transMenu groups
 * records under a composite app/group key and sorts each group, transMenuByApp splits that key and
 * nests groups under their app, and transCenterDto turns the nesting into DTOs. No state is kept
 * between requests besides the injected RestTemplate and URL.
 */
package com.ixnodor.aops.metric.controller;

import com.ixnodor.aops.metric.annotation.ApiVersion;
import com.ixnodor.aops.metric.annotation.ResponseResult;
import com.ixnodor.aops.metric.model.CenterDto;
import com.ixnodor.aops.metric.model.CenterGroupDto;
import com.ixnodor.aops.metric.model.URIDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Api(tags = "三级数据指标")
@ApiVersion(1)
@RestController
@ResponseResult
@RequestMapping("/api/{version}/center")
public class MenuTreeController {
    @Resource
    private RestTemplate restTemplate;
    @Value("${ciListUrl}")
    private String ciListUrl;

    @ApiOperation("三级菜单")
    @RequestMapping("/menu")
    public List<CenterDto> centerMenuTree(@RequestHeader(value = "accountId", required = true) String accountId,
                                          @RequestHeader(value = "userId", required = true) String userId) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("accountId", accountId);
        headers.add("userId", userId);
        headers.add("Content-Type", "application/json");

        Map<String, Object> body = new HashMap<>();
        Map<String, String> value = new HashMap<>();
        value.put("value", "");
        value.put("type", "like");
        body.put("ci_name", value);
        HttpEntity<Map<String, Object>> entity = new HttpEntity(body, headers);

        // These values fill the {modelId}, {pageNum} and {pageSize} placeholders in the URL
        // template below. Everything must come back in one page of at most 100000 records, because
        // no further pages are requested.
        Map<String, String> params = new HashMap<>();
        params.put("modelId", "URI");
        params.put("pageNum", "1");
        params.put("pageSize", "100000");
        String url = ciListUrl + "?modelId={modelId}&pageNum={pageNum}&pageSize={pageSize}";

        Map<String, Object> result = restTemplate.postForObject(url, entity, Map.class, params);
        // Assumes the response JSON has the shape data.list, where list is a list of string-valued
        // maps.
        List<Map<String, String>> resultList = (List<Map<String, String>>) ((Map<String, Object>) result.get("data")).get("list");

        return transCenterDto(transMenuByApp(transMenu(resultList)));
    }

    private Map<String, List<URIDto>> transMenu(List<Map<String, String>> list) {
        Map<String, List<URIDto>> result = new HashMap<>();
        for (Map<String, String> map : list) {
            String app = map.get("app");
            String center_group = map.get("center_group");
            // Records without an app or a center_group are dropped, so they never appear in the
            // menu.
            if (app == null || app.equalsIgnoreCase("") || center_group == null || center_group.equalsIgnoreCase("")) {
                continue;
            }
            // The app length prefix lets the key be split back exactly, even when app contains ','
            // or ':'. For example, app "a,b" with group "c" gives "3:a,b,c".
            String key = app.length() + ":" + app + "," + center_group;//1:a,b

            String cname = map.get("cname");
            String ci_id = map.get("ci_id");
            String ci_name = map.get("ci_name");
            String uri = map.get("uri");
            URIDto uriDto = new URIDto();
            uriDto.setAppName(app);
            uriDto.setCenterGroup(center_group);
            uriDto.setUri(uri);
            uriDto.setCi_id(ci_id);
            uriDto.setCname(cname);
            uriDto.setCi_name(ci_name);
            // Records that share the same app and group are appended to one list in the order they
            // arrive.
            if (result.containsKey(key)) {
                result.get(key).add(uriDto);
            } else {
                List<URIDto> uris = new ArrayList<>();
                uris.add(uriDto);
                result.put(key, uris);
            }
        }

        for (Map.Entry<String, List<URIDto>> entry : result.entrySet()) {
            String key = entry.getKey();
            List<URIDto> value = entry.getValue();
            // Sorts each list in place by cname, with null cnames last. The put below only stores
            // the same list again.
            value.sort(Comparator.comparing(URIDto::getCname, Comparator.nullsLast(Comparator.naturalOrder())));
            result.put(key, value);
        }

        return result;
    }

    // a -> [{b1:[1]}]、[{b2:[2,3]}]
    private Map<String, List<Map<String, List<URIDto>>>> transMenuByApp(Map<String, List<URIDto>> map) {
        // Using a TreeMap orders the apps by name, and that order carries through to the final
        // list.
        Map<String, List<Map<String, List<URIDto>>>> result = new TreeMap<>();  //a:[{b1: [1]},{b2: [2,3]}]

        for (Map.Entry<String, List<URIDto>> entry : map.entrySet()) {
            String key = entry.getKey(); //1:a,b
            List<URIDto> uris = entry.getValue();
            // Tracing "3:a,b,c": sep=1 and appLen=3, so s[0]=substring(2,5)="a,b" and
            // s[1]=substring(6)="c".
            int sep = key.indexOf(':');
            int appLen = Integer.parseInt(key.substring(0, sep));
            String[] s = {key.substring(sep + 1, sep + 1 + appLen), key.substring(sep + 2 + appLen)};
            // Each inner map holds exactly one group. Groups within an app follow the HashMap
            // iteration order of transMenu, not sorted order.
            Map<String, List<URIDto>> subSystemAndUris = new TreeMap<>(); //{b1: [1]}
            subSystemAndUris.put(s[1], uris); //b1:[1]
            if (result.containsKey(s[0])) {
                result.get(s[0]).add(subSystemAndUris);
            } else {
                List<Map<String, List<URIDto>>> list = new ArrayList<>();
                list.add(subSystemAndUris);
                result.put(s[0], list);
            }
        }

        return result;
    }

    /**
     * Emits one CenterDto per app in app-name order. Each group becomes a CenterGroupDto whose
     * appAndSubSystem is app + "-" + group, for example "a,b-c".
     */
    private List<CenterDto> transCenterDto(Map<String, List<Map<String, List<URIDto>>>> map) {
        List<CenterDto> resultList = new ArrayList<>();

        for (Map.Entry<String, List<Map<String, List<URIDto>>>> entry : map.entrySet()) {
            String applicationName = entry.getKey();
            List<Map<String, List<URIDto>>> subSystemAndUris = entry.getValue();
            CenterDto centerDto = new CenterDto();
            centerDto.setApplicationName(applicationName);
            List<CenterGroupDto> centerGroupDtoList = new ArrayList<>();
            for (Map<String, List<URIDto>> item : subSystemAndUris) {
                for (Map.Entry<String, List<URIDto>> item2 : item.entrySet()) {
                    CenterGroupDto centerGroupDto = new CenterGroupDto();
                    centerGroupDto.setSubSystem(item2.getKey());
                    centerGroupDto.setAppAndSubSystem(applicationName+"-"+item2.getKey());
                    centerGroupDto.setUris(item2.getValue());
                    centerGroupDtoList.add(centerGroupDto);
                }
            }
            centerDto.setSubSystemAndUris(centerGroupDtoList);
            resultList.add(centerDto);
        }


        return resultList;
    }

}
