/*
 * Opens single-select F7 lists of sales contract or sales order entries that a project can draw
 * demand from, then turns a chosen entry into a map of source fields for the caller. Each list
 * filter is an id-in list built from two entry queries per source type. The close callback carries
 * the action id "sourcetype：X", and getSourceTypeFromActionId reads that id back to choose the
 * source type. resolveSourceBillInfo then queries the first selected entry or, when the rows carry
 * no entry key, the lowest-seq entry of the first bill. In every method, type A means sales
 * contract and type B means sales order.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：物料需求清单分录列表助手
 */
public class MaterialRequestListHelper {

    /**
     * Failures in the two query methods that catch exceptions are logged here at INFO and then
     * swallowed, so callers only see an empty map or null.
     */
    private static final Logger logger = Logger.getLogger(MaterialRequestListHelper.class.getName());

    ///////////////////////////////分录行表单界面 F7：分录行 start///////////////////////////////

    /*************************销售合同 F7 分录行 start************************/

    /**
     * 销售合同：选择源单分录
     *
     * @param paramMap
     */
    public static void showContractF7DemandSource(Map<String, Object> paramMap) {
        //取出过滤，调用查询F7页面
        QFilter filter = getContractF7DemandSourceQFilter(paramMap);
        // An empty bill form id makes showF7DemandSource leave the list's default bill form in
        // place.
        showF7DemandSource(paramMap, "conm_salcontract", "", filter);
    }

    /**
     * Collects sales contract entry ids from two queries. The first takes entries of contracts
     * that the project lists as type A demand sources and that have no project, no WBS and
     * shipment-invoice A, B or C. The second takes entries already tied to this project on
     * contracts with billstatus C, validstatus B, closestatus not B and one fixed type id. The
     * LinkedHashSet keeps first-seen order and drops ids found by both queries.
     */
    private static QFilter getContractF7DemandSourceQFilter(Map<String, Object> paramMap) {
        //默认过滤条件（必定不成立）
        QFilter emptyFilter = new QFilter("1", "!=", 1);
        // The "project" value must be a DynamicObject with a demandsourceentry collection, because
        // the cast and getDemandSourceBillId rely on both.
        if (null == paramMap || null == paramMap.get("project")) {
            return emptyFilter;
        }
        DynamicObject project = (DynamicObject) paramMap.get("project");
        Set<Long> billEntryIdSet = new LinkedHashSet<Long>();
        // Only demand-source rows of type "A" supply contract ids. An empty list skips the first
        // query entirely, so no "in" condition over an empty list is built.
        List<Long> demandsource = getDemandSourceBillId(project, "A");
        if (!demandsource.isEmpty()) {
            // An entry counts as unassigned when its project or WBS reference is null or 0. Both
            // forms are tested so that either way of storing "none" matches.
            QFilter qf1 = new QFilter("billentry.project", "is null", null).or(new QFilter("billentry.project", "=", 0L));
            QFilter qf2 = new QFilter("billentry.wbs", "is null", null).or(new QFilter("billentry.wbs", "=", 0L));
            QFilter qf3 = new QFilter("billentry.shipmentinvoice", "in", Arrays.asList("A", "B", "C"));

            QFilter qFilter = new QFilter("billstatus", "=", "C")
                    .and("validstatus", "=", "B")
                    .and(qf1)
                    .and(qf2)
                    .and(qf3)
                    .and("id", "in", demandsource);

            // Selecting billentry.id returns one row per matching entry rather than per contract,
            // so one contract with three matching entries adds three ids.
            DynamicObjectCollection queryRes = QueryServiceHelper.query("conm_salcontract", "billentry.id", new QFilter[]{qFilter});
            for (DynamicObject entryRow : queryRes) {
                billEntryIdSet.add(entryRow.getLong("billentry.id"));
            }
        }

        // This second source does not depend on the demand-source list at all; it only needs the
        // project's primary key.
        Object projectId = project.getPkValue();
        if (projectId != null) {
            QFilter qFilter = new QFilter("billstatus", "=", "C")
                    .and("validstatus", "=", "B")
                    .and("closestatus", "!=", "B")
                    .and("type", "=", 2444357556798244864L)
                    .and("billentry.project", "=", projectId);

            DynamicObjectCollection queryRes = QueryServiceHelper.query("conm_salcontract", "billentry.id", new QFilter[]{qFilter});
            for (DynamicObject entryRow : queryRes) {
                billEntryIdSet.add(entryRow.getLong("billentry.id"));
            }
        }

        if (!billEntryIdSet.isEmpty()) {
            // Example: the first query yields 101 and 102, and the second yields 102 and 103, so
            // the filter becomes billentry.id in [101, 102, 103].
            return new QFilter("billentry.id", "in", billEntryIdSet);
        }
        return emptyFilter;
    }

    /**
     * 获取指定类型的需求来源单据id
     *
     * @param project               需求源项目
     * @param demandsourceentrytype 单据来源类型
     * @return 指定类型的需求来源单据id
     */
    private static List<Long> getDemandSourceBillId(DynamicObject project, String demandsourceentrytype) {
        // Returns bill ids in the order of the project's demandsourceentry rows and keeps
        // duplicates. A null project or a blank type gives an empty list, never null.
        List<Long> demandsbillid = new ArrayList<Long>(10);
        if (null != project && StringUtils.isNotBlank(demandsourceentrytype)) {
            DynamicObjectCollection demandsourceentrys = project.getDynamicObjectCollection("demandsourceentry");
            for (DynamicObject demandsourceentry : demandsourceentrys) {
                String demandsourcetype = demandsourceentry.getString("demandsourcetype");
                if (StringUtils.equals(demandsourceentrytype, demandsourcetype)) {
                    demandsbillid.add(demandsourceentry.getLong("demandsourcebillid"));
                }
            }
        }
        return demandsbillid;
    }

    /*************************销售合同 F7 分录行 end************************/

    /***************************销售订单 F7 分录行 start*************************/
    public static void showSaleOrderF7DemandSource(Map<String, Object> paramMap) {
        //取出过滤，调用查询F7页面
        QFilter filter = getSaleF7DemandSourceQFilter(paramMap);
        // Sales orders follow the same path as contracts, with entity sm_salorder and no custom
        // bill form.
        showF7DemandSource(paramMap, "sm_salorder", "", filter);
    }

    /**
     * Mirrors the contract filter for sales orders with type B demand sources. The first query has
     * no validstatus condition. The second query tests biztype instead of type, with its own fixed
     * id.
     */
    private static QFilter getSaleF7DemandSourceQFilter(Map<String, Object> paramMap) {
        //默认过滤条件（必定不成立）
        QFilter emptyFilter = new QFilter("1", "!=", 1);
        if (null == paramMap || null == paramMap.get("project")) {
            return emptyFilter;
        }

        DynamicObject project = (DynamicObject) paramMap.get("project");
        Set<Long> billEntryIdSet = new LinkedHashSet<Long>();
        // With no type B rows, the first query is skipped and only the project-bound orders below
        // can fill the set.
        List<Long> demandsource = getDemandSourceBillId(project, "B");
        if (!demandsource.isEmpty()) {
            QFilter qf1 = new QFilter("billentry.project", "is null", null).or(new QFilter("billentry.project", "=", 0L));
            QFilter qf2 = new QFilter("billentry.wbs", "is null", null).or(new QFilter("billentry.wbs", "=", 0L));
            QFilter qf3 = new QFilter("billentry.shipmentinvoice", "in", Arrays.asList("A", "B", "C"));

            QFilter qFilter = new QFilter("billstatus", "=", "C")
                    .and(qf1)
                    .and(qf2)
                    .and(qf3)
                    .and("id", "in", demandsource);

            DynamicObjectCollection queryRes = QueryServiceHelper.query("sm_salorder", "billentry.id", new QFilter[]{qFilter});
            for (DynamicObject entryRow : queryRes) {
                billEntryIdSet.add(entryRow.getLong("billentry.id"));
            }
        }

        Object projectId = project.getPkValue();
        if (projectId != null) {
            // Entries of orders already tied to this project pass here even when the project's
            // demand-source list does not name those orders.
            QFilter qFilter = new QFilter("billstatus", "=", "C")
                    .and("closestatus", "!=", "B")
                    .and("biztype", "=", 2444350128325150720L)
                    .and("billentry.project", "=", projectId);

            DynamicObjectCollection queryRes = QueryServiceHelper.query("sm_salorder", "billentry.id", new QFilter[]{qFilter});
            for (DynamicObject entryRow : queryRes) {
                billEntryIdSet.add(entryRow.getLong("billentry.id"));
            }
        }

        if (!billEntryIdSet.isEmpty()) {
            // An empty set falls back to the match-nothing filter for the same reason as in the
            // contract filter.
            return new QFilter("billentry.id", "in", billEntryIdSet);
        }
        return emptyFilter;
    }
    /***************************销售订单 F7 分录行 end*************************/

    private static void showF7DemandSource(Map<String, Object> paramMap, String entityId, String billFormId, QFilter qFilter) {
        // Expects paramMap to hold "view" as an IFormView, "callBackListener" as the callback id
        // and "sourcetype" for the action id. A null map opens nothing.
        if (null == paramMap) {
            return;
        }
        String sourceType = (String) paramMap.get("sourcetype");
        IFormView view = (IFormView) paramMap.get("view");
        String callBackListener = (String) paramMap.get("callBackListener");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entityId, Boolean.FALSE);
        // The given filter becomes the only list filter, so the match-nothing fallback really
        // yields an empty list.
        lsp.getListFilterParameter().setQFilters(qFilters);
        // 设置是否为多选单据
        lsp.setMultiSelect(Boolean.FALSE);
        // 设置选择类型 billentry:分录 ; billhead:单据头
        lsp.setSelectedEntity("billentry");
        // 不合并行显示
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        if (StringUtils.isNotBlank(billFormId)) {
            lsp.setBillFormId(billFormId);
        }
        // 设置弹窗关闭监听
        lsp.setCloseCallBack(new CloseCallBack(callBackListener, "sourcetype：" + sourceType));
        view.showForm(lsp);
    }
    ///////////////////////////////列表分录行 end///////////////////////////////

    ///////////////////////////////查询源单 start///////////////////////////////

    /**
     * 根据销售合同分录主键批量查询字段映射信息
     *
     * @param salcontractEntryIds 销售合同分录主键集合
     * @return key 值为分录主键；value为key:字段标识，value:字段值；
     */
    public static Map<Long, Map<String, Object>> querySalcontractInfoByEntryPrimaryKey(List<Long> salcontractEntryIds) {
        // Returns one map for each requested entry id: queried fields when the entry is found,
        // default values when it is not. Callers can therefore look up every input id without a
        // null check.
        Map<Long, Map<String, Object>> map = new HashMap<Long, Map<String, Object>>(16);

        // A null or empty input returns an empty map without running any query.
        if (salcontractEntryIds == null || salcontractEntryIds.isEmpty()) {
            return map;
        }

        // 构建过滤条件
        QFilter qFilter = new QFilter("billentry.id", "in", salcontractEntryIds);

        // 查询字段列表
        String selectProperties = "id,billno,billentry.id,billentry.seq,billentry.baseqty,billentry.requiretype,billentry.baseunit,billentry.deliverydate,billentry.material.masterid,billentry.shipmentinvoice";

        // 使用 QueryServiceHelper.queryDataSet 执行查询
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("algo_query_conm_salcontract", "conm_salcontract", selectProperties, qFilter.toArray(), "")) {
            // Each row is one contract entry, because the select list names billentry fields.
            for (Row row : dataSet) {
                Map<String, Object> result = new HashMap<String, Object>(16);
                Long entryId = row.getLong("billentry.id");

                result.put("sourcebillno", row.getString("billno")); // 源单编码
                result.put("sourcebillid", row.getLong("id")); // 源单id
                result.put("sourceseq", row.getInteger("billentry.seq")); // 源单行号
                result.put("sourceentryid", entryId); // 源单行id
                // planshipqty keeps a null baseqty as null, while quantity below turns it into
                // zero.
                result.put("planshipqty", row.getBigDecimal("billentry.baseqty")); // 计划发货量

                // 数量默认为 baseqty（基本单位数量），如果 baseqty 为 null，则数量为 0
                BigDecimal baseQty = row.getBigDecimal("billentry.baseqty");
                result.put("quantity", baseQty != null ? baseQty : BigDecimal.ZERO); // 数量

                // 需求类型转换为 DynamicObject
                result.put("requiretypeid", queryBaseDataInfo("bd_requiretype", row.getLong("billentry.requiretype")));
                // 计量单位转换为 DynamicObject
                result.put("baseunit", queryBaseDataInfo("bd_measureunits", row.getLong("billentry.baseunit")));

                result.put("shipdate", row.getDate("billentry.deliverydate")); // 建议发货日期
                result.put("materialplan", queryBaseDataInfo("bd_material", row.getLong("billentry.material.masterid")));// 物料
                result.put("shipmentinvoice", row.getString("billentry.shipmentinvoice"));// 发货开票标识

                // 将查询结果放入 map 中
                map.put(entryId, result);
            }
        }

        // 填充默认值（未查询到的分录）
        for (Long entryId : salcontractEntryIds) {
            // Example: for input [5, 6] with only 5 found, 6 maps to defaults whose sourceentryid
            // is 0L, which lets callers spot a missing entry.
            if (!map.containsKey(entryId)) {
                Map<String, Object> defaultResult = new HashMap<String, Object>(16);
                defaultResult.put("sourcebillno", ""); // 默认源单编码
                defaultResult.put("sourcebillid", 0L); // 默认源单id
                defaultResult.put("sourceseq", 0); // 默认源单行号
                defaultResult.put("sourceentryid", 0L); // 默认源单行id
                defaultResult.put("planshipqty", BigDecimal.ZERO); // 默认计划发货量
                defaultResult.put("quantity", BigDecimal.ZERO); // 默认数量
                // The default requiretypeid is an empty string, while found rows hold a
                // DynamicObject or null, so readers of this key must accept both types.
                defaultResult.put("requiretypeid", ""); // 默认需求类型
                defaultResult.put("baseunit", null); // 默认计量单位
                defaultResult.put("shipdate", null); // 默认建议发货日期
                defaultResult.put("materialplan", null); // 默认物料
                defaultResult.put("shipmentinvoice", ""); // 默认发货开票标识

                // 将默认值添加到结果中
                map.put(entryId, defaultResult);
            }
        }

        return map;
    }

    /**
     * 根据销售订单分录主键批量查询字段映射信息
     *
     * @param salOrderEntryIds 销售订单分录主键集合
     * @return key 值为分录主键；value为key:字段标识，value:字段值；
     */
    public static Map<Long, Map<String, Object>> querySalOrderInfoByEntryPrimaryKey(List<Long> salOrderEntryIds) {
        // Behaves like querySalcontractInfoByEntryPrimaryKey but reads sm_salorder. It uses the
        // same field list, keys and defaults, so results from both source types can be read the
        // same way.
        Map<Long, Map<String, Object>> map = new HashMap<Long, Map<String, Object>>(16);

        if (salOrderEntryIds == null || salOrderEntryIds.isEmpty()) {
            return map;
        }

        // 构建过滤条件
        QFilter qFilter = new QFilter("billentry.id", "in", salOrderEntryIds);

        // 查询字段列表
        String selectProperties = "id,billno,billentry.id,billentry.seq,billentry.baseqty,billentry.requiretype,billentry.baseunit,billentry.deliverydate,billentry.material.masterid,billentry.shipmentinvoice";

        // 使用 QueryServiceHelper.queryDataSet 执行查询
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("algo_query_sm_salorder", "sm_salorder", selectProperties, qFilter.toArray(), "")) {
            // The try-with-resources closes the DataSet even when a lookup throws; the exception
            // then reaches querySourceBillInfoByType, which catches it.
            for (Row row : dataSet) {
                Map<String, Object> result = new HashMap<String, Object>(16);
                Long entryId = row.getLong("billentry.id");

                result.put("sourcebillno", row.getString("billno")); // 源单编码
                result.put("sourcebillid", row.getLong("id")); // 源单id
                result.put("sourceseq", row.getInteger("billentry.seq")); // 源单行号
                result.put("sourceentryid", entryId); // 源单行id
                result.put("planshipqty", row.getBigDecimal("billentry.baseqty")); // 计划发货量

                // 数量默认为 baseqty（基本单位数量），如果 baseqty 为 null，则数量为 0
                BigDecimal orderBaseQty = row.getBigDecimal("billentry.baseqty");
                result.put("quantity", orderBaseQty != null ? orderBaseQty : BigDecimal.ZERO); // 数量

                // 需求类型转换为 DynamicObject
                result.put("requiretypeid", queryBaseDataInfo("bd_requiretype", row.getLong("billentry.requiretype")));
                // 计量单位转换为 DynamicObject
                result.put("baseunit", queryBaseDataInfo("bd_measureunits", row.getLong("billentry.baseunit")));

                result.put("shipdate", row.getDate("billentry.deliverydate")); // 建议发货日期
                result.put("materialplan", queryBaseDataInfo("bd_material", row.getLong("billentry.material.masterid")));// 物料
                result.put("shipmentinvoice", row.getString("billentry.shipmentinvoice"));// 发货开票标识

                // 将查询结果放入 map 中
                map.put(entryId, result);
            }
        }

        // 填充默认值（未查询到的分录）
        for (Long entryId : salOrderEntryIds) {
            // Entries not returned by the query get the same default map as in the contract
            // method.
            if (!map.containsKey(entryId)) {
                Map<String, Object> defaultResult = new HashMap<String, Object>(16);
                defaultResult.put("sourcebillno", ""); // 默认源单编码
                defaultResult.put("sourcebillid", 0L); // 默认源单id
                defaultResult.put("sourceseq", 0); // 默认源单行号
                defaultResult.put("sourceentryid", 0L); // 默认源单行id
                defaultResult.put("planshipqty", BigDecimal.ZERO); // 默认计划发货量
                defaultResult.put("quantity", BigDecimal.ZERO); // 默认数量
                defaultResult.put("requiretypeid", ""); // 默认需求类型
                defaultResult.put("baseunit", null); // 默认计量单位
                defaultResult.put("shipdate", null); // 默认建议发货日期
                defaultResult.put("materialplan", null); // 默认物料
                defaultResult.put("shipmentinvoice", ""); // 默认发货开票标识

                // 将默认值添加到结果中
                map.put(entryId, defaultResult);
            }
        }

        return map;
    }

    // 辅助方法：查询动态对象信息
    private static DynamicObject queryBaseDataInfo(String entity, Long pkValue) {
        // Returns null when the entity name is blank or the id is null. Otherwise it returns
        // whatever loadSingleFromCache gives; a 0 id is still passed on.
        DynamicObject dynamicObject = null;

        if (StringUtils.isNotBlank(entity) && null != pkValue) {
            dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, entity);
        }
        return dynamicObject;
    }

    /**
     * 根据来源类型和分录主键批量查询来源单据信息
     *
     * @param sourceType 来源类型
     * @param entryIds   分录主键集合
     */
    public static Map<Long, Map<String, Object>> querySourceBillInfoByType(String sourceType, List<Long> entryIds) {
        // A null sourceType makes the String switch throw NullPointerException. The catch below
        // turns that, like any query failure, into an empty map.
        try {
            switch (sourceType) {
                case "A":
                    return querySalcontractInfoByEntryPrimaryKey(entryIds); // 销售合同来源
                case "B":
                    return querySalOrderInfoByEntryPrimaryKey(entryIds);    // 销售订单来源
                default:
                    return new HashMap<>(0); // 如果来源类型未知，返回空的 Map
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, together with the type
            // and the id list.
            logger.info("querySourceBillInfoByType error,sourceType=" + sourceType + ",entryIds=" + entryIds + "." + e.getMessage());
            return new HashMap<>(0);
        }
    }

    /**
     * Reverses the action id built in showF7DemandSource. Any other value, including null, returns
     * null.
     */
    public static String getSourceTypeFromActionId(String actionId) {
        if ("sourcetype：A".equals(actionId)) {
            return "A"; // 销售合同分录
        } else if ("sourcetype：B".equals(actionId)) {
            return "B"; // 销售订单分录
        }
        return null;
    }

    /**
     * 根据发货开票标识解析出发货类型
     *
     * @param shipmentInvoice 发货开票标识
     * @return 发货类型
     */
    public static String resolveShipTypeByShipmentInvoice(String shipmentInvoice) {
        // Mapping: B gives C; A or C gives A; a blank or any other value gives null.
        if (StringUtils.isBlank(shipmentInvoice)) {
            return null;
        }

        if ("B".equals(shipmentInvoice)) {
            return "C"; // 返回类型"C"
        } else if ("A".equals(shipmentInvoice) || "C".equals(shipmentInvoice)) {
            return "A"; // 返回类型"A"
        } else {
            return null; // 其他类型返回null
        }
    }

    /**
     * 根据选定的单据行解析对应的来源单据信息
     *
     * @param rows     已选定的单据行集合，来自用户在界面上选择的数据行
     * @param actionId 用户操作标识，决定来源类型（如“sourcetype：A”为销售合同分录，“sourcetype：B”为销售订单分录）
     * @return 包含来源单据信息的映射，如编码、ID、分录行号、计划发货量等；若无匹配的来源单据则返回空
     */
    public static Map<String, Object> resolveSourceBillInfo(ListSelectedRowCollection rows, String actionId) {
        // Returns null for no rows or for an action id that does not name type A or B, before any
        // query runs.
        if (rows == null || rows.isEmpty()) {
            return null;
        }

        String sourceType = getSourceTypeFromActionId(actionId); // 从操作ID中解析来源类型
        if (StringUtils.isBlank(sourceType)) {
            return null; // 如果来源类型为空，直接返回
        }

        // 1. 收集选中行的分录主键
        List<Long> entryPkValues = new ArrayList<Long>();
        // Each entry key is cast to Long, so the rows must come from a list whose entry keys are
        // Long.
        rows.forEach(t -> entryPkValues.add((Long) t.getEntryPrimaryKeyValue()));

        // 2. 判断分录主键是否为空，若都为空，则执行行主键的查询逻辑
        boolean allEntryPkNull = entryPkValues.stream().allMatch(v -> v == null || v == 0L);
        if (!allEntryPkNull) {
            // ===== 分录主键存在，直接使用第一个分录主键进行查询 =====
            Long entryId = entryPkValues.get(0);
            // With one id, the result holds that id's queried or default map, so an entry that was
            // not found yields defaults with sourceentryid 0L rather than null. Null comes back
            // when the type is unknown or the query failed.
            Map<Long, Map<String, Object>> resultMap = querySourceBillInfoByType(sourceType, Collections.singletonList(entryId));
            return resultMap.get(entryId);
        }

        // ===== 分录主键为空，使用第一行的单据主键并查询该单据中 seq 最小的分录 =====
        Long billPk = (Long) rows.get(0).getPrimaryKeyValue();
        if (billPk != null && billPk != 0L) {
            return querySourceBillInfoByBillPk(sourceType, billPk);
        } else {
            return null;
        }
    }

    /**
     * 通过行主键查询指定分录中序号最小的分录信息
     *
     * @param sourceType 来源类型
     * @param billPk     行主键（单据主键）
     * @return 指定分录中序号最小的分录映射信息，若未找到返回空
     */
    public static Map<String, Object> querySourceBillInfoByBillPk(String sourceType, Long billPk) {
        // A null or blank type or a null key returns null. Types other than A and B also return
        // null, through the default case below.
        if (StringUtils.isBlank(sourceType) || billPk == null) {
            return null;
        }

        String entity;
        switch (sourceType) {
            case "A": // 销售合同
                entity = "conm_salcontract";
                break;
            case "B": // 销售订单
                entity = "sm_salorder";
                break;
            default:
                return null;
        }

        try {
            // 构建查询条件
            QFilter qFilter = new QFilter("id", "=", billPk);
            QFilter[] qFilters = new QFilter[]{qFilter};
            // 查询字段列表
            String selectProperties = "id,billno,billentry.id,billentry.seq,billentry.baseqty,billentry.requiretype,billentry.baseunit,billentry.deliverydate,billentry.material.masterid,billentry.shipmentinvoice";
            // 根据单据主键和排序条件查询数据，并取分录序号最小的第一条记录
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_bill_first_entry_" + entity, entity, selectProperties, qFilters, "billentry.seq asc")) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Map<String, Object> result = new HashMap<String, Object>(16);

                    result.put("sourcebillno", row.getString("billno"));
                    result.put("sourcebillid", row.getLong("id"));
                    result.put("sourceseq", row.getInteger("billentry.seq"));
                    result.put("sourceentryid", row.getLong("billentry.id"));
                    result.put("planshipqty", row.getBigDecimal("billentry.baseqty"));

                    // 数量默认为 baseqty（基本单位数量），如果 baseqty 为 null，则数量为 0
                    BigDecimal billBaseQty = row.getBigDecimal("billentry.baseqty");
                    result.put("quantity", billBaseQty != null ? billBaseQty : BigDecimal.ZERO);

                    // 转换动态对象字段
                    result.put("requiretypeid", queryBaseDataInfo("bd_requiretype", row.getLong("billentry.requiretype")));
                    result.put("baseunit", queryBaseDataInfo("bd_measureunits", row.getLong("billentry.baseunit")));

                    result.put("shipdate", row.getDate("billentry.deliverydate"));
                    result.put("materialplan", queryBaseDataInfo("bd_material", row.getLong("billentry.material.masterid")));
                    result.put("shipmentinvoice", row.getString("billentry.shipmentinvoice")); // 发货开票标识

                    return result;
                }
            }
        } catch (Exception e) {
            // Failures are logged with the type, the bill key and the message, and the method then
            // falls through to return null.
            logger.log(Level.INFO, "querySourceBillInfoByBillPk error, sourceType={0}, billPk={1}. {2}", new Object[]{sourceType, billPk, e.getMessage()});
        }
        return null;
    }

    ///////////////////////////////查询源单 end///////////////////////////////

    public static String getSourceBillEntity(Object sourcetype) {
        // Returns the entity for type A or B and "" for null or any other value. A non-String
        // argument fails at the cast.
        String sourcebillEntity = "";
        if (null != sourcetype) {
            String sourceTypeStr = (String) sourcetype;

            switch (sourceTypeStr) {
                case "A":
                    sourcebillEntity = "conm_salcontract";
                    break;
                case "B":
                    sourcebillEntity = "sm_salorder";
                    break;
                default:
                    break;
            }
        }
        return sourcebillEntity;
    }
}
