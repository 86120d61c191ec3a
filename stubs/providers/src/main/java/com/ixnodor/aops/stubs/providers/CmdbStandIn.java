// Stand-in for the CMDB (com.ixnodor.cmdb), which cannot be had here: models, CIs and their relations, business-level
// templates, search templates and topology, all computed from the "cmdb" part of the seed. createCi, modifyCi and
// deleteCi change the data and publish the change event ([{eventType, subEventType, eventTime, modelId, ciId, content}])
// that the metric service's CmdbCiRedisListener reads. Also serves CMDB's HTTP CI list (POST /cmdb/ci/list).
package com.ixnodor.aops.stubs.providers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.ixnodor.cmdb.rpc.api.BusinessLevelRpcService;
import com.ixnodor.cmdb.rpc.api.CiRpcService;
import com.ixnodor.cmdb.rpc.api.FrameworkTemplateRpcService;
import com.ixnodor.cmdb.rpc.api.ModelDataRpcService;
import com.ixnodor.cmdb.rpc.api.SearchTemplateRpcService;
import com.ixnodor.cmdb.rpc.api.TopologyRpcService;
import com.ixnodor.cmdb.rpc.pojo.vo.CiChangeLogVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiHistoryReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiInfoReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiListRpcReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiPathRpcReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.CiRelationVo;
import com.ixnodor.cmdb.rpc.pojo.vo.FrameworkTemplateVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.PageResponseVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.SearchTemplateRpcVo;
import com.ixnodor.cmdb.rpc.pojo.vo.TopologyReqVo;
import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyEdge;
import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyNode;
import com.ixnodor.cmdb.rpc.pojo.vo.topology.TopologyVo;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static com.ixnodor.aops.stubs.providers.ProvidersMain.JSON;
import static com.ixnodor.aops.stubs.providers.ProvidersMain.fail;
import static com.ixnodor.aops.stubs.providers.ProvidersMain.ok;
import static com.ixnodor.aops.stubs.providers.ProvidersMain.page;

public class CmdbStandIn implements ModelDataRpcService, CiRpcService, BusinessLevelRpcService, SearchTemplateRpcService,
        TopologyRpcService, FrameworkTemplateRpcService {

    /** CMDB's answer codes the services test: 100001 failure, 312009 name already used in the model. */
    static final int FAILED = 100001;
    static final int DUPLICATE_NAME = 312009;
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() { };
    private static final TypeReference<List<Map<String, Object>>> MAPS = new TypeReference<>() { };

    static final class Model {
        String id;
        String name;
        String group;
        String subGroup;
        String icon;
        List<Map<String, Object>> attributes;
        List<String> crux;
    }

    static final class Ci {
        String id;
        String modelId;
        String name;
        Map<String, Object> attrs = new LinkedHashMap<>();
        Set<String> to = new LinkedHashSet<>();
        long updateTime;
    }

    private final Map<String, Model> models = new LinkedHashMap<>();
    private final Map<String, Ci> cis = new LinkedHashMap<>();
    private final List<Map<String, Object>> businessLevels;
    private final List<Map<String, Object>> searchTemplates;
    private final List<CiChangeLogVo> history = new ArrayList<>();
    private final Consumer<String> publisher;

    CmdbStandIn(JsonNode seed, Consumer<String> publisher) {
        this.publisher = publisher;
        long now = System.currentTimeMillis();
        for (JsonNode m : seed.path("models")) {
            Model model = new Model();
            model.id = m.path("modelId").asText();
            model.name = m.path("modelName").asText(model.id);
            model.group = m.path("group").asText("默认分组");
            model.subGroup = m.path("subGroup").asText(model.group);
            model.icon = m.path("icon").asText(null);
            model.attributes = orEmpty(JSON.convertValue(m.path("attributes"), MAPS));
            model.crux = orEmpty(JSON.convertValue(m.path("crux"), new TypeReference<List<String>>() { }));
            models.put(model.id, model);
        }
        for (JsonNode c : seed.path("cis")) {
            Ci ci = new Ci();
            ci.id = c.path("ciId").asText();
            ci.modelId = c.path("modelId").asText();
            ci.name = c.path("ciName").asText(ci.id);
            if (c.has("attrs")) {
                ci.attrs.putAll(JSON.convertValue(c.get("attrs"), MAP));
            }
            c.path("relations").forEach(r -> ci.to.add(r.asText()));
            ci.updateTime = c.path("updateTime").asLong(now);
            cis.put(ci.id, ci);
        }
        businessLevels = orEmpty(JSON.convertValue(seed.path("businessLevels"), MAPS));
        searchTemplates = orEmpty(JSON.convertValue(seed.path("searchTemplates"), MAPS));
    }

    /** A list of the seed, empty when the seed leaves it out. */
    static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    // ---- models and CI lists ----

    @Override
    public synchronized List<ModelGroupListVo> getModelList(String accountId) {
        Map<String, Map<String, List<ModelGroupListVo>>> groups = new LinkedHashMap<>();
        for (Model model : models.values()) {
            groups.computeIfAbsent(model.group, g -> new LinkedHashMap<>())
                    .computeIfAbsent(model.subGroup, g -> new ArrayList<>())
                    .add(node(model.id, model.name, new ArrayList<>()));
        }
        List<ModelGroupListVo> tree = new ArrayList<>();
        groups.forEach((group, subGroups) -> {
            List<ModelGroupListVo> children = new ArrayList<>();
            subGroups.forEach((subGroup, leaves) -> children.add(node(null, subGroup, leaves)));
            tree.add(node(null, group, children));
        });
        return tree;
    }

    private static ModelGroupListVo node(String modelId, String name, List<ModelGroupListVo> children) {
        ModelGroupListVo vo = new ModelGroupListVo();
        vo.setModelId(modelId);
        vo.setModelName(name);
        vo.setChildren(children);
        return vo;
    }

    @Override
    public synchronized List<ModelDetailVo> getModelDetail(String accountId, List<String> modelIds) {
        List<ModelDetailVo> details = new ArrayList<>();
        for (String id : modelIds == null ? models.keySet() : modelIds) {
            Model model = models.get(id);
            if (model == null) {
                continue;
            }
            Map<String, Object> basic = new LinkedHashMap<>();
            basic.put("groupName", "基本属性");
            basic.put("data", model.attributes);
            List<Map<String, Object>> keyWords = model.crux.stream()
                    .map(attrId -> one("attrID", attrId)).collect(Collectors.toList());
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("basic", new ArrayList<>(List.of(basic)));
            content.put("cruxAttributes", new ArrayList<>(List.of(one("keyWords", keyWords))));
            content.put("icon", model.icon);
            ModelDetailVo vo = new ModelDetailVo();
            vo.setModelId(model.id);
            vo.setModelName(model.name);
            vo.setContent(content);
            details.add(vo);
        }
        return details;
    }

    @Override
    public PageResponseVo<Map<String, Object>> getCiList(String accountId, String modelId, Integer pageNum, Integer pageSize,
                                                         Map<String, Map<String, Object>> attrCondition) {
        return getCiList(accountId, null, modelId, pageNum, pageSize, attrCondition);
    }

    @Override
    public synchronized PageResponseVo<Map<String, Object>> getCiList(String accountId, String userId, String modelId, Integer pageNum,
                                                                      Integer pageSize, Map<String, Map<String, Object>> attrCondition) {
        List<Map<String, Object>> list = cis.values().stream().filter(ci -> ci.modelId.equals(modelId)).map(CmdbStandIn::flat)
                .filter(flat -> matches(flat, attrCondition)).collect(Collectors.toList());
        return page(list, pageNum, pageSize);
    }

    /** A CI as CMDB lists it: ci_id, ci_name, its attributes and update_time (epoch ms). */
    private static Map<String, Object> flat(Ci ci) {
        Map<String, Object> flat = new LinkedHashMap<>();
        flat.put("ci_id", ci.id);
        flat.put("ci_name", ci.name);
        flat.putAll(ci.attrs);
        flat.put("update_time", ci.updateTime);
        return flat;
    }

    /** Conditions are attrId -> {"value": v, "type": like|eq|ne|in}; type defaults to eq; an empty like matches all. */
    private static boolean matches(Map<String, Object> flat, Map<String, Map<String, Object>> conditions) {
        if (conditions == null) {
            return true;
        }
        for (Map.Entry<String, Map<String, Object>> condition : conditions.entrySet()) {
            Map<String, Object> spec = condition.getValue() == null ? Map.of() : condition.getValue();
            Object value = spec.get("value");
            Object actual = flat.get(condition.getKey());
            String type = String.valueOf(spec.getOrDefault("type", "eq")).toLowerCase();
            boolean match;
            switch (type) {
                case "like":
                    match = value == null || String.valueOf(value).isEmpty()
                            || (actual != null && String.valueOf(actual).contains(String.valueOf(value)));
                    break;
                case "ne":
                    match = !Objects.equals(String.valueOf(actual), String.valueOf(value));
                    break;
                case "in":
                    match = value instanceof Collection
                            && ((Collection<?>) value).stream().map(String::valueOf).anyMatch(v -> v.equals(String.valueOf(actual)));
                    break;
                default:
                    match = Objects.equals(String.valueOf(actual), String.valueOf(value));
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** CMDB's HTTP CI list: POST ?modelId=&pageNum=&pageSize= with the attribute conditions as the JSON body. */
    void ciListHttp(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                int eq = kv.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Map<String, Object>> conditions = body.isBlank() ? null
                    : JSON.readValue(body, new TypeReference<Map<String, Map<String, Object>>>() { });
            answer = ok(getCiList(exchange.getRequestHeaders().getFirst("accountId"), params.get("modelId"),
                    integer(params.get("pageNum")), integer(params.get("pageSize")), conditions));
        } catch (RuntimeException e) {
            status = 400;
            answer = fail(FAILED, String.valueOf(e.getMessage()));
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Integer integer(String text) {
        return text == null || text.isBlank() || "null".equals(text) ? null : Integer.valueOf(text.trim());
    }

    // ---- CIs ----

    @Override
    public synchronized ResponseMessage<CiDetailVo> getCiDetail(String accountId, String userId, String modelId, String ciId) {
        Ci ci = cis.get(ciId);
        if (ci == null || (modelId != null && !modelId.equals(ci.modelId))) {
            return fail(FAILED, "CI " + ciId + " not found in model " + modelId);
        }
        CiDetailVo vo = new CiDetailVo();
        vo.setCiId(ci.id);
        vo.setCiName(ci.name);
        vo.setModelId(ci.modelId);
        vo.setContent(new LinkedHashMap<>(ci.attrs));
        return ok(vo);
    }

    @Override
    public synchronized ResponseMessage<List<Map<String, Object>>> getCiListByTime(String accountId, String userId, String modelId,
                                                                                 Long startTime, Long endTime, List<String> ciIds) {
        return ok(cis.values().stream()
                .filter(ci -> ci.modelId.equals(modelId))
                .filter(ci -> (startTime == null || ci.updateTime > startTime) && (endTime == null || ci.updateTime <= endTime))
                .filter(ci -> ciIds == null || ciIds.isEmpty() || ciIds.contains(ci.id))
                .map(CmdbStandIn::flat).collect(Collectors.toList()));
    }

    @Override
    public synchronized ResponseMessage<PageResponseVo> getCiRelationByModelId(String accountId, String userId, String fromModelId,
                                                                               String toModelId, Integer pageNum, Integer pageSize) {
        List<CiRelationVo> relations = new ArrayList<>();
        for (Ci from : cis.values()) {
            if (!from.modelId.equals(fromModelId)) {
                continue;
            }
            for (String toId : from.to) {
                Ci to = cis.get(toId);
                if (to != null && to.modelId.equals(toModelId)) {
                    CiRelationVo vo = new CiRelationVo();
                    vo.setFromModelId(from.modelId);
                    vo.setFromCiId(from.id);
                    vo.setToModelId(to.modelId);
                    vo.setToCiId(to.id);
                    relations.add(vo);
                }
            }
        }
        return ok(page(relations, pageNum, pageSize));
    }

    /** Every CI reached by walking the relations downstream from ciIds (of modelId, when given) that meets the conditions. */
    @Override
    public synchronized ResponseMessage<PageResponseVo> getDownRelationCi(String accountId, String userId, List<String> ciIds, String modelId,
                                                                          Integer pageNum, Integer pageSize,
                                                                          Map<String, Map<String, Object>> attrCondition) {
        Set<String> seen = new LinkedHashSet<>(ciIds == null ? List.of() : ciIds);
        List<String> frontier = new ArrayList<>(seen);
        List<Map<String, Object>> found = new ArrayList<>();
        while (!frontier.isEmpty()) {
            List<String> next = new ArrayList<>();
            for (String id : frontier) {
                Ci ci = cis.get(id);
                for (String toId : ci == null ? Set.<String>of() : ci.to) {
                    Ci to = cis.get(toId);
                    if (to != null && seen.add(toId)) {
                        next.add(toId);
                        Map<String, Object> flat = flat(to);
                        if ((modelId == null || modelId.equals(to.modelId)) && matches(flat, attrCondition)) {
                            found.add(flat);
                        }
                    }
                }
            }
            frontier = next;
        }
        return ok(page(found, pageNum, pageSize));
    }

    @Override
    public synchronized ResponseMessage createCi(CiInfoReqVo request) {
        Model model = models.get(request.getModelId());
        if (model == null) {
            return fail(FAILED, "model " + request.getModelId() + " does not exist");
        }
        Object contentName = request.getContent() == null ? null : request.getContent().get("ci_name");
        String name = request.getCiName() != null ? request.getCiName() : contentName == null ? null : String.valueOf(contentName);
        if (name == null || name.isBlank()) {
            return fail(FAILED, "ciName is required");
        }
        if (nameTaken(model.id, name, null)) {
            return fail(DUPLICATE_NAME, "ci name " + name + " already exists in model " + model.id);
        }
        Ci ci = new Ci();
        ci.id = request.getCiId() != null && !cis.containsKey(request.getCiId()) ? request.getCiId()
                : model.id.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8);
        ci.modelId = model.id;
        ci.name = name;
        if (request.getContent() != null) {
            ci.attrs.putAll(request.getContent());
            ci.attrs.remove("ci_name");
        }
        ci.updateTime = System.currentTimeMillis();
        cis.put(ci.id, ci);
        record(request.getUserId(), ci, Map.of("after", flat(ci)));
        publish(1, ci);
        return ok(one("ciId", ci.id));
    }

    @Override
    public synchronized ResponseMessage modifyCi(CiInfoReqVo request) {
        Ci ci = cis.get(request.getCiId());
        if (ci == null || (request.getModelId() != null && !request.getModelId().equals(ci.modelId))) {
            return fail(FAILED, "CI " + request.getCiId() + " not found in model " + request.getModelId());
        }
        if (request.getCiName() != null && nameTaken(ci.modelId, request.getCiName(), ci.id)) {
            return fail(DUPLICATE_NAME, "ci name " + request.getCiName() + " already exists in model " + ci.modelId);
        }
        Map<String, Object> before = flat(ci);
        if (request.getCiName() != null) {
            ci.name = request.getCiName();
        }
        if (request.getContent() != null) {
            ci.attrs.putAll(request.getContent());
            ci.attrs.remove("ci_name");
        }
        ci.updateTime = System.currentTimeMillis();
        record(request.getUserId(), ci, Map.of("before", before, "after", flat(ci)));
        publish(2, ci);
        return ok(one("ciId", ci.id));
    }

    @Override
    public synchronized ResponseMessage deleteCi(String accountId, String userId, String modelId, String ciId) {
        Ci ci = cis.get(ciId);
        if (ci == null || (modelId != null && !modelId.equals(ci.modelId))) {
            return fail(FAILED, "CI " + ciId + " not found in model " + modelId);
        }
        cis.remove(ciId);
        cis.values().forEach(other -> other.to.remove(ciId));
        ci.updateTime = System.currentTimeMillis();
        record(userId, ci, Map.of("before", flat(ci)));
        publish(3, ci);
        return ok(one("ciId", ciId));
    }

    /** A one-entry map that the Dubbo (Hessian) serialization can write, unlike the JDK's immutable Map.of. */
    private static Map<String, Object> one(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private boolean nameTaken(String modelId, String name, String exceptCiId) {
        return cis.values().stream().anyMatch(c -> c.modelId.equals(modelId) && c.name.equals(name) && !c.id.equals(exceptCiId));
    }

    private void record(String userId, Ci ci, Map<String, Object> change) {
        CiChangeLogVo log = new CiChangeLogVo();
        log.setCiId(ci.id);
        log.setModelId(ci.modelId);
        log.setOperator(userId);
        log.setCreateTime(ci.updateTime);
        try {
            log.setContent(JSON.writeValueAsString(change));
        } catch (IOException e) {
            log.setContent(String.valueOf(change));
        }
        history.add(log);
    }

    /** The CI change event: eventType 1 (CI), subEventType 1 add, 2 change, 3 delete; content is the CI as listed. */
    private void publish(int subEventType, Ci ci) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("eventType", 1);
        event.put("subEventType", subEventType);
        event.put("eventTime", ci.updateTime);
        event.put("modelId", ci.modelId);
        event.put("ciId", ci.id);
        event.put("content", flat(ci));
        try {
            publisher.accept(JSON.writeValueAsString(List.of(event)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized ResponseMessage<PageResponseVo<CiChangeLogVo>> ciHistory(CiHistoryReqVo request) {
        List<CiChangeLogVo> logs = history.stream()
                .filter(l -> request.getModelId() == null || request.getModelId().equals(l.getModelId()))
                .filter(l -> request.getCiId() == null || request.getCiId().equals(l.getCiId()))
                .filter(l -> request.getStartTime() == null || l.getCreateTime() >= request.getStartTime())
                .filter(l -> request.getEndTime() == null || l.getCreateTime() <= request.getEndTime())
                .sorted((a, b) -> Long.compare(b.getCreateTime(), a.getCreateTime()))
                .collect(Collectors.toList());
        return ok(page(logs, request.getPageNum(), request.getPageSize()));
    }

    // ---- business levels, framework templates, topology ----

    @Override
    public ResponseMessage<String> getModel(String accountId, String userId) {
        return getModel(accountId, userId, null);
    }

    @Override
    public synchronized ResponseMessage<String> getModel(String accountId, String userId, Integer templateId) {
        Map<String, Object> template = businessLevel(templateId);
        if (template == null) {
            return fail(FAILED, "business level template " + templateId + " does not exist");
        }
        try {
            return ok(JSON.writeValueAsString(template));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The template of that id; the first one for a null id. */
    private Map<String, Object> businessLevel(Integer templateId) {
        return businessLevels.stream().filter(t -> templateId == null || String.valueOf(templateId).equals(String.valueOf(t.get("id"))))
                .findFirst().orElse(null);
    }

    @Override
    public synchronized ResponseMessage<List<FrameworkTemplateVo>> getTemplateList(String accountId, String userId) {
        List<FrameworkTemplateVo> list = new ArrayList<>();
        for (Map<String, Object> template : businessLevels) {
            FrameworkTemplateVo vo = new FrameworkTemplateVo();
            vo.setId(Integer.valueOf(String.valueOf(template.get("id"))));
            vo.setName(String.valueOf(template.get("name")));
            list.add(vo);
        }
        return ok(list);
    }

    @Override
    public ResponseMessage<TopologyVo> getTopologyInfo(TopologyReqVo request) {
        return getTopologyInfoV3(request);
    }

    /**
     * The CIs around the centres: outBoundLevel steps along the relations, inBoundLevel steps against them. With a
     * template id, or for type 1 (business), only CIs of the models of that business-level template (the first one by
     * default) are walked.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized ResponseMessage<TopologyVo> getTopologyInfoV3(TopologyReqVo request) {
        Set<String> allowedModels = null;
        if (request.getTemplateId() != null || request.getType() == 1) {
            Map<String, Object> template = businessLevel(request.getTemplateId());
            if (template == null) {
                return fail(FAILED, "business level template " + request.getTemplateId() + " does not exist");
            }
            allowedModels = ((List<Map<String, Object>>) template.getOrDefault("node", List.of())).stream()
                    .map(n -> String.valueOf(n.get("modelId"))).collect(Collectors.toSet());
        }
        Set<String> nodes = new LinkedHashSet<>();
        Set<List<String>> edges = new LinkedHashSet<>();
        List<String> centres = request.getCenterCiId() == null ? List.of() : request.getCenterCiId();
        centres.stream().filter(cis::containsKey).forEach(nodes::add);
        for (int direction = 0; direction < 2; direction++) {
            List<String> frontier = new ArrayList<>(nodes);
            int levels = direction == 0 ? request.getOutBoundLevel() : request.getInBoundLevel();
            for (int level = 0; level < levels && !frontier.isEmpty(); level++) {
                List<String> next = new ArrayList<>();
                for (String id : frontier) {
                    for (Ci other : neighbours(id, direction == 0)) {
                        if (allowedModels != null && !allowedModels.contains(other.modelId)) {
                            continue;
                        }
                        edges.add(direction == 0 ? List.of(id, other.id) : List.of(other.id, id));
                        if (nodes.add(other.id)) {
                            next.add(other.id);
                        }
                    }
                }
                frontier = next;
            }
        }
        TopologyVo vo = new TopologyVo();
        vo.setNodes(nodes.stream().map(cis::get).map(ci -> {
            TopologyNode node = new TopologyNode();
            node.setCiId(ci.id);
            node.setCiName(ci.name);
            node.setModelId(ci.modelId);
            node.setIcon(models.containsKey(ci.modelId) ? models.get(ci.modelId).icon : null);
            return node;
        }).collect(Collectors.toList()));
        vo.setEdges(edges.stream().map(e -> {
            TopologyEdge edge = new TopologyEdge();
            edge.setFromCiId(e.get(0));
            edge.setToCiId(e.get(1));
            return edge;
        }).collect(Collectors.toList()));
        return ok(vo);
    }

    private List<Ci> neighbours(String id, boolean downstream) {
        if (downstream) {
            Ci ci = cis.get(id);
            return ci == null ? List.of() : ci.to.stream().map(cis::get).filter(Objects::nonNull).collect(Collectors.toList());
        }
        return cis.values().stream().filter(c -> c.to.contains(id)).collect(Collectors.toList());
    }

    // ---- search templates ----

    @Override
    public synchronized ResponseMessage<PageResponseVo<SearchTemplateRpcVo>> getSearchTemplateList(String accountId, String userId, Integer pageNum,
                                                                                                Integer pageSize, String name) {
        List<SearchTemplateRpcVo> list = searchTemplates.stream()
                .filter(t -> name == null || String.valueOf(t.get("name")).contains(name))
                .map(CmdbStandIn::templateVo).collect(Collectors.toList());
        return ok(page(list, pageNum, pageSize));
    }

    @Override
    public synchronized ResponseMessage<SearchTemplateRpcVo> getSearchTemplate(String accountId, String userId, Integer templateId) {
        Map<String, Object> template = searchTemplate(String.valueOf(templateId));
        return template == null ? fail(FAILED, "search template " + templateId + " does not exist") : ok(templateVo(template));
    }

    @SuppressWarnings("unchecked")
    private static SearchTemplateRpcVo templateVo(Map<String, Object> template) {
        SearchTemplateRpcVo vo = new SearchTemplateRpcVo();
        vo.setId(Integer.valueOf(String.valueOf(template.get("id"))));
        vo.setName(String.valueOf(template.get("name")));
        List<Map<String, String>> path = new ArrayList<>();
        for (Map<String, Object> step : (List<Map<String, Object>>) template.getOrDefault("path", List.of())) {
            Map<String, String> copy = new LinkedHashMap<>();
            step.forEach((k, v) -> copy.put(k, String.valueOf(v)));
            path.add(copy);
        }
        vo.setPath(path);
        return vo;
    }

    private Map<String, Object> searchTemplate(String id) {
        return searchTemplates.stream().filter(t -> String.valueOf(t.get("id")).equals(id)).findFirst().orElse(null);
    }

    /** The CIs of modelId that lie on a full path of the template through the CIs chosen on each level (a level left empty takes all). */
    @Override
    public synchronized ResponseMessage<PageResponseVo<Map<String, Object>>> getCiListByTemplate(CiListRpcReqVo request) {
        Map<String, Object> template = searchTemplate(request.getSearchTemplateId());
        if (template == null) {
            return fail(FAILED, "search template " + request.getSearchTemplateId() + " does not exist");
        }
        List<Set<String>> levels = walk(template, request.getPathCiIds());
        int index = levelModels(template).indexOf(request.getModelId());
        if (index < 0) {
            return fail(FAILED, "model " + request.getModelId() + " is not on search template " + request.getSearchTemplateId());
        }
        List<Map<String, Object>> list = levels.get(index).stream().map(cis::get).map(CmdbStandIn::flat).collect(Collectors.toList());
        return ok(page(list, request.getPageNum(), request.getPageSize()));
    }

    /** The CIs of modelId on the template's paths (every CI of the model when there is no such template), as ci_id and ci_name. */
    @Override
    public synchronized ResponseMessage<PageResponseVo<Map<String, String>>> selectCisByPath(CiPathRpcReqVo request) {
        Map<String, Object> template = searchTemplate(request.getSearchTemplateId());
        Collection<String> ids;
        if (template == null) {
            ids = cis.values().stream().filter(c -> c.modelId.equals(request.getModelId())).map(c -> c.id).collect(Collectors.toList());
        } else {
            int index = levelModels(template).indexOf(request.getModelId());
            if (index < 0) {
                return fail(FAILED, "model " + request.getModelId() + " is not on search template " + request.getSearchTemplateId());
            }
            ids = walk(template, null).get(index);
        }
        List<Map<String, String>> list = ids.stream().map(cis::get).map(ci -> {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("ci_id", ci.id);
            row.put("ci_name", ci.name);
            return row;
        }).collect(Collectors.toList());
        return ok(page(list, request.getPageNum(), request.getPageSize()));
    }

    /** The models of the template's levels: the even steps of its path (odd steps are the relations between them). */
    @SuppressWarnings("unchecked")
    private static List<String> levelModels(Map<String, Object> template) {
        List<Map<String, Object>> path = (List<Map<String, Object>>) template.getOrDefault("path", List.of());
        List<String> modelIds = new ArrayList<>();
        for (int i = 0; i < path.size(); i += 2) {
            modelIds.add(String.valueOf(path.get(i).get("modelId")));
        }
        return modelIds;
    }

    /** Per level, the CIs related (either way) to a CI of the next and the previous level, within the chosen CIs. */
    private List<Set<String>> walk(Map<String, Object> template, List<List<String>> chosen) {
        List<String> modelIds = levelModels(template);
        List<Set<String>> levels = new ArrayList<>();
        for (int i = 0; i < modelIds.size(); i++) {
            String modelId = modelIds.get(i);
            List<String> picked = chosen != null && i < chosen.size() && chosen.get(i) != null ? chosen.get(i) : List.of();
            Set<String> previous = i == 0 ? null : levels.get(i - 1);
            levels.add(cis.values().stream().filter(c -> c.modelId.equals(modelId))
                    .filter(c -> picked.isEmpty() || picked.contains(c.id))
                    .filter(c -> previous == null || previous.stream().anyMatch(p -> related(p, c.id)))
                    .map(c -> c.id).collect(Collectors.toCollection(LinkedHashSet::new)));
        }
        for (int i = levels.size() - 2; i >= 0; i--) {
            Set<String> next = levels.get(i + 1);
            levels.get(i).removeIf(id -> next.stream().noneMatch(n -> related(id, n)));
        }
        return levels;
    }

    private boolean related(String a, String b) {
        Ci ca = cis.get(a);
        Ci cb = cis.get(b);
        return (ca != null && ca.to.contains(b)) || (cb != null && cb.to.contains(a));
    }
}
