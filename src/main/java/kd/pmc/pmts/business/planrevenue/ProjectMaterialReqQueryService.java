/*
 * Reads pmts_materialreqlist records whose billstatus is "C", in two ways.
 * batchQueryMaterialIdsBySource groups material ids under a composed WBS, source type and source
 * bill key, so callers can look up many WBS entries from memory. queryMaterialRows queries one WBS
 * and source bill, normalizes its ids with toIdObject, and passes the rows to
 * mergeByMaterialAndSrcBill. That method builds one map row per material, source bill and source
 * line, summing quantities with toBigDecimal. The class keeps no mutable state, and each public
 * call runs at most one query.
 */
package kd.pmc.pmts.business.planrevenue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目物料需求查询服务。
 * <p>
 * 封装 {@code pmts_materialreqlist} 实体的查询逻辑。
 * </p>
 * <h3>查询条件：</h3>
 * <ul>
 *   <li>wbs.id = 主项目WBS ID</li>
 *   <li>sourcebillid = 需求来源单据ID</li>
 *   <li>sourcetype = 来源单据类型</li>
 *   <li>billstatus = C</li>
 * </ul>
 */
public class ProjectMaterialReqQueryService {

    /** 日志记录器 */
    private static final Log logger = LogFactory.getLog(ProjectMaterialReqQueryService.class);

    /** {@code pmts_materialreqlist} 字段列表，含 quantity */
    private static final String SELECT_FIELDS =
            "id,wbs.id,sourcetype,sourcebillid,sourceseq,materialplan.id,"
                    + "materialplan.number,materialplan.name,materialplan.masterid,"
                    + "quantity,baseunit.id,baseunit.precision";

    /**
     * 批量查询多个 WBS 下所有 billstatus=C 的物料需求记录的物料ID集合。
     * <p>
     * 一次数据库查询加载所有 WBS 的物料需求，按 (wbsId:sourcetype:sourcebillid) 拼接 key
     * 存入内存 Map，后续每个 WBS 判定直接查内存，避免 N+1 查询。
     * </p>
     *
     * @param wbsReids 主项目WBS ID 集合
     * @return key=(wbsId:sourcetype:sourcebillid), value=匹配到的物料ID集合
     */
    public Map<String, Set<Long>> batchQueryMaterialIdsBySource(Collection<Long> wbsReids) {
        // Null or empty input returns an immutable empty map without querying, so callers must not
        // add entries to the result.
        if (wbsReids == null || wbsReids.isEmpty()) {
            return Collections.emptyMap();
        }
        // Only the four columns needed for the key and value are selected; SELECT_FIELDS is not
        // used on this path.
        String selectFields = "wbs.id,sourcetype,sourcebillid,materialplan.id";
        QFilter filterWbs = new QFilter("wbs.id", "in", wbsReids);
        QFilter filterStatus = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection matColl = QueryServiceHelper.query(
                "pmts_materialreqlist", selectFields, new QFilter[]{filterWbs, filterStatus});
        if (matColl == null || matColl.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Set<Long>> result = new HashMap<>(matColl.size());
        for (DynamicObject mat : matColl) {
            long wbsId = mat.getLong("wbs.id");
            String sourceType = mat.getString("sourcetype");
            long sourceBillId = mat.getLong("sourcebillid");
            long materialId = mat.getLong("materialplan.id");
            // Rows with material id 0 are dropped, so a key appears in the result only if it has
            // at least one material.
            if (materialId == 0) continue;
            // Example: wbsId 101, sourceType "B" and sourceBillId 202 give the key "101:B:202".
            // Lookups must build keys in exactly this format. Repeated material ids under one key
            // collapse because the value is a set.
            String key = wbsId + ":" + sourceType + ":" + sourceBillId;
            result.computeIfAbsent(key, k -> new HashSet<>()).add(materialId);
        }
        return result;
    }

    /**
     * 查询指定来源单据下的所有物料需求记录。
     * <p>
     * 查询 {@code pmts_materialreqlist} 中满足条件的记录，返回各物料的数量等信息。
     * 仅 calType=M 时查询，其他计算类型返回空列表。
     * </p>
     *
     * @param wbsId       主项目WBS ID
     * @param sourceType  来源类型
     * @param sourceBillId 来源单据ID
     * @param calType     计算类型
     * @return 物料需求记录列表，每条包含物料ID、数量等信息
     */
    public List<Map<String, Object>> queryMaterialRows(Object wbsId, String sourceType,
                                                       Object sourceBillId, String calType) {
        // calType不是M，不查询物料需求
        if (!"M".equals(calType)) {
            // Any calType other than exactly "M", including null, returns before the null checks
            // and before any query.
            return Collections.emptyList();
        }
        if (wbsId == null || sourceBillId == null) {
            return Collections.emptyList();
        }
        // A numeric String id becomes a Long so the filter compares it as a number. The resolved
        // value is also the one written to the debug logs.
        Object resolvedWbsId = toIdObject(wbsId);
        // 构建查询条件：wbs.id + sourcebillid + sourcetype + billstatus=C
        QFilter filterWbs = new QFilter("wbs.id", "=", resolvedWbsId);
        QFilter filterSource = new QFilter("sourcebillid", "=", toIdObject(sourceBillId));
        QFilter filterSourceType = new QFilter("sourcetype", "=", sourceType);
        QFilter filterStatus = new QFilter("billstatus", "=", "C");
        DynamicObjectCollection matColl = QueryServiceHelper.query(
                "pmts_materialreqlist", SELECT_FIELDS, new QFilter[]{filterWbs, filterSource, filterSourceType, filterStatus});
        if (matColl == null || matColl.isEmpty()) {
            // No match is logged at debug level and returns an immutable empty list.
            logger.debug("queryMaterialRows: 未查到物料需求数据 | wbsId={} | sourceBillId={} | sourceType={}",
                    resolvedWbsId, sourceBillId, sourceType);
            return Collections.emptyList();
        }
        logger.debug("queryMaterialRows: 查到 {} 条物料需求记录 | wbsId={} | sourceBillId={}",
                matColl.size(), resolvedWbsId, sourceBillId);

        // 按 materialId + sourcebillid + sourceseq 合并，同一物料同一来源单据同一行号累加qty
        return mergeByMaterialAndSrcBill(matColl);
    }

    /**
     * 将物料需求记录按 materialId + sourcebillid + sourceseq 三元组合并，累加数量。
     *
     * @param matColl 物料需求查询结果
     * @return 合并后的物料需求记录列表
     */
    private List<Map<String, Object>> mergeByMaterialAndSrcBill(DynamicObjectCollection matColl) {
        // key: materialId_sourcebillid_sourceseq
        Map<String, Map<String, Object>> mergedMap = new LinkedHashMap<>();
        // A LinkedHashMap keeps output rows in the order their keys first appear in the query
        // result.
        for (DynamicObject mat : matColl) {
            Object materialId = mat.get("materialplan.id");
            String materialNumber = (String) mat.get("materialplan.number");
            String materialName = (String) mat.get("materialplan.name");
            // Number and name are read before this check, but a row without a material id is
            // skipped entirely.
            if (materialId == null) continue;

            Object sourceBillId = mat.get("sourcebillid");
            Object entrySeq = mat.get("sourceseq");
            Object materialReqId = mat.get("id");
            // Key parts are joined by their string forms. For example, material 5, bill 7 and seq
            // 1 give "5_7_1"; a null part becomes the text "null".
            String mergeKey = materialId + "_" + sourceBillId + "_" + entrySeq;
            BigDecimal qty = toBigDecimal(mat.get("quantity"));
            // Precision defaults to 10 when baseunit.precision is missing or is not an integer
            // string.
            int qtyPrecision = 10;
            Object precisionObj = mat.get("baseunit.precision");
            if (precisionObj != null) {
                try {
                    qtyPrecision = Integer.parseInt(precisionObj.toString());
                } catch (NumberFormatException ignored) {
                    // 默认值10
                }
            }

            // Example: two rows with key "5_7_1", quantities 2 and 3, and precisions 4 and 2 merge
            // into one row with qty 5 and qtyPrecision 2.
            Map<String, Object> existing = mergedMap.get(mergeKey);
            if (existing != null) {
                // 同物料同来源单据同一行号，累加数量
                BigDecimal mergedQty = toBigDecimal(existing.get("qty")).add(qty);
                existing.put("qty", mergedQty);
                // 精度取两行中较小者
                int existingPrecision = (int) existing.getOrDefault("qtyPrecision", 10);
                existing.put("qtyPrecision", Math.min(existingPrecision, qtyPrecision));
            } else {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("materialId", materialId);
                row.put("materialNumber", materialNumber);
                row.put("materialName", materialName);
                // 物料主数据ID
                row.put("masterid", mat.get("materialplan.masterid"));
                row.put("unitId", mat.get("baseunit.id"));
                row.put("qty", qty);
                // taxunitprice and incomelimit start at zero, and this method never changes them.
                row.put("taxunitprice", BigDecimal.ZERO);
                row.put("incomelimit", BigDecimal.ZERO);
                row.put("qtyPrecision", qtyPrecision);
                // 保存原始物料需求记录ID作为来源行ID
                row.put("srcbillentryid", materialReqId != null ? materialReqId : 0L);
                mergedMap.put(mergeKey, row);
            }
        }
        // Returns a new mutable list holding the merged row maps.
        return new ArrayList<>(mergedMap.values());
    }

    /**
     * 将 Object 转为 BigDecimal。
     *
     * @param val 原始值
     * @return BigDecimal 值，转换失败返回 ZERO
     */
    private BigDecimal toBigDecimal(Object val) {
        // A BigDecimal is returned as is. Any other Number goes through its toString, so a Double
        // 0.1 becomes 0.1. Null or a non-number becomes ZERO, so a missing quantity adds nothing.
        if (val instanceof BigDecimal) return (BigDecimal) val;
        if (val instanceof Number) return new BigDecimal(val.toString());
        return BigDecimal.ZERO;
    }

    /**
     * 将 String 形式的 ID 转换为 Long 类型，用于 QFilter 查询。
     *
     * @param id 原始 ID 对象（可能是 Long、Integer 或 String）
     * @return 转换后的 Long 对象；非 String 或转换失败时返回原对象
     */
    private Object toIdObject(Object id) {
        // Only Strings are parsed, so "123" becomes 123L. A non-numeric string is logged and
        // returned unchanged, and Long or Integer values pass through untouched.
        if (id instanceof String) {
            try {
                return Long.parseLong((String) id);
            } catch (NumberFormatException e) {
                logger.debug("toIdObject: ID 字符串无法转为 Long，保持原值 | id={}", id);
                return id;
            }
        }
        return id;
    }
}
