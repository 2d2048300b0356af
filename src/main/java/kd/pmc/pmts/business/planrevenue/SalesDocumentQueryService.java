/*
 * Reads amounts and billentry data from sales contract (conm_salcontract) and sales order
 * (sm_salorder) bills, using static methods only. queryIncomelimit and batchQueryIncomelimit give
 * one header amount per bill: totalallamount when it is positive, and for orders only the
 * billentry amountandtax sum from sumEntryAmountAndTax otherwise. Each of the four queryEntry*
 * methods loads one bill, walks billentry, resolves materialmasterid to a Long and keeps the first
 * qualifying value per material. Source type "A" selects the contract entity; every other value,
 * including null, selects the order entity. A zero id or a bill that is not found yields zero or
 * an empty map.
 */
package kd.pmc.pmts.business.planrevenue;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 销售单据查询服务。
 * <p>
 * 封装销售合同和销售订单单据的 incomelimit（收入控制金额）查询逻辑，
 * 以及分录级别物料单价、价税合计和单位的读取。
 * </p>
 * <h3>查询的单据类型：</h3>
 * <ul>
 *   <li><b>销售合同</b>（conm_salcontract）：读取单据头的 totalallamount（含税总金额）</li>
 *   <li><b>销售订单</b>（sm_salorder）：读取单据头的 totalallamount；
 *       若为 0 则降级到汇总分录的 amountandtax 之和</li>
 * </ul>
 * <h3>分录查询：</h3>
 * <ul>
 *   <li><b>queryEntryTaxUnitPrices</b> — 读取合同/订单分录中每个物料的 priceandtax（含税单价）</li>
 *   <li><b>queryEntryIncomeLimitUnitPrices</b> — 读取合同/订单分录中每个物料的 priceandtax（含税单价）</li>
 *   <li><b>queryEntryAmountAndTax</b> — 读取单据分录 amountandtax（价税合计）</li>
 *   <li><b>queryEntryUnits</b> — 读取单据分录 unit（单位）</li>
 * </ul>
 * <h3>分录字段说明：</h3>
 * <p>
 * 合同与订单分录key均为 <b>billentry</b>，物料字段均为 <b>materialmasterid</b>，
 * 含税单价: priceandtax，价税合计: amountandtax。
 * </p>
 */
public class SalesDocumentQueryService {

    /** 日志记录器 */
    private static final Log logger = LogFactory.getLog(SalesDocumentQueryService.class);

    // ====================================================================
    // 工具类私有构造器：所有方法为静态方法，不允许实例化
    // ====================================================================
    private SalesDocumentQueryService() {
        // 禁止实例化
    }

    /**
     * 查询销售单据的收入控制金额（incomelimit）。
     * <p>
     * 根据来源类型选择不同的单据实体和字段：
     * <ul>
     *   <li>A（销售合同）→ 实体 conm_salcontract，字段 totalallamount</li>
     *   <li>其他（销售订单）→ 实体 sm_salorder，字段 totalallamount；
     *       为 0 时降级到分录 amountandtax 的汇总值</li>
     * </ul>
     * </p>
     *
     * @param sourceType 来源类型：A=销售合同，B=销售订单
     * @param billId 单据ID
     * @return 收入控制金额，查询不到返回 {@link BigDecimal#ZERO}
     */
    public static BigDecimal queryIncomelimit(String sourceType, long billId) {
        // A zero id returns before any load for either entity.
        if (billId == 0L) {
            return BigDecimal.ZERO;
        }

        // Any value other than exactly "A", including null, takes the order path below.
        if ("A".equals(sourceType)) {
            // 销售合同：读取单据头的含税总金额
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(billId,
                    "conm_salcontract");
            // A contract that is not found is logged at debug level and gives ZERO.
            if (contract == null) {
                logger.debug("queryIncomelimit: 销售合同未找到 | billId={}", billId);
                return BigDecimal.ZERO;
            }
            BigDecimal contractTotal = contract.getBigDecimal("totalallamount");
            // A zero, negative or null contract total gives ZERO. Unlike orders, contracts have no
            // billentry fallback.
            if (contractTotal != null && contractTotal.compareTo(BigDecimal.ZERO) > 0) {
                logger.debug("queryIncomelimit: 销售合同 billId={} totalallamount={}", billId, contractTotal);
                return contractTotal;
            }
            logger.debug("queryIncomelimit: 销售合同 totalallamount 为0或null | billId={}", billId);
            return BigDecimal.ZERO;
        }

        // 默认为销售订单
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,
                "sm_salorder");
        if (bill == null) {
            logger.debug("queryIncomelimit: 销售订单未找到 | billId={}", billId);
            return BigDecimal.ZERO;
        }
        BigDecimal total = bill.getBigDecimal("totalallamount");
        // Only a strictly positive total is accepted; zero, negative or null totals fall through
        // to the billentry sum.
        if (total != null && total.compareTo(BigDecimal.ZERO) > 0) {
            logger.debug("queryIncomelimit: 销售订单 billId={} totalallamount={}", billId, total);
            return total;
        }

        logger.debug("queryIncomelimit: totalallamount 为0，降级到汇总分录 | billId={}", billId);
        // Example: totalallamount 0 and entry amounts 100 and 50.5 give 150.5. The sum may be zero
        // or negative.
        BigDecimal sum = sumEntryAmountAndTax(bill);
        logger.debug("queryIncomelimit: 汇总分录 amountandtax={} | billId={}", sum, billId);
        return sum;
    }

    /**
     * 批量查询销售单据的收入控制金额（incomelimit）。
     * <p>
     * 按 billIds 使用 IN 条件批量加载单据，替代循环逐条调用 {@link #queryIncomelimit}。
     * 两组单据（合同/订单）独立批量查询，减少数据库访问次数。
     * </p>
     *
     * @param contractBillIds 销售合同单据ID集合
     * @param orderBillIds    销售订单单据ID集合
     * @return key=单据ID, value=incomelimit
     */
    public static Map<Long, BigDecimal> batchQueryIncomelimit(
            Collection<Long> contractBillIds,
            Collection<Long> orderBillIds) {
        // The result gets a value for every requested id. An id in both collections ends with the
        // order's value when that order loads, because orders are written after contracts with
        // put.
        Map<Long, BigDecimal> result = new HashMap<>(16);

        // 批量加载销售合同（totalallamount 直接读取）
        if (contractBillIds != null && !contractBillIds.isEmpty()) {
            try {
                // One IN query per entity replaces a loadSingle call per bill.
                QFilter filter = new QFilter("id", "in", contractBillIds);
                DynamicObject[] contracts = BusinessDataServiceHelper.load(
                        "conm_salcontract", "id,totalallamount", new QFilter[]{filter});
                for (DynamicObject contract : contracts) {
                    // Keys are the loaded bills' primary keys as Long, so they line up with the
                    // input ids.
                    Long billId = (Long) contract.getPkValue();
                    BigDecimal total = contract.getBigDecimal("totalallamount");
                    // Uses the same positive-only rule as the contract branch of queryIncomelimit.
                    result.put(billId, total != null && total.compareTo(BigDecimal.ZERO) > 0 ? total : BigDecimal.ZERO);
                }
            } catch (Exception e) {
                // A failed contract load is logged at warn level and passed on to the caller, so
                // it is not mistaken for zero income limits.
                logger.warn("batchQueryIncomelimit: 批量加载合同失败", e);
                throw e;
            }
            // 未查到的合同设为 ZERO
            for (Long cid : contractBillIds) {
                // Ids with no loaded bill get ZERO, so callers can read every requested id without
                // a null check.
                result.putIfAbsent(cid, BigDecimal.ZERO);
            }
        }

        // 批量加载销售订单（totalallamount + 分录 amountandtax 汇总）
        if (orderBillIds != null && !orderBillIds.isEmpty()) {
            try {
                QFilter filter = new QFilter("id", "in", orderBillIds);
                DynamicObject[] orders = BusinessDataServiceHelper.load(
                        "sm_salorder",
                        "id,totalallamount,billentry.amountandtax", new QFilter[]{filter});
                for (DynamicObject order : orders) {
                    Long billId = (Long) order.getPkValue();
                    BigDecimal total = order.getBigDecimal("totalallamount");
                    if (total != null && total.compareTo(BigDecimal.ZERO) > 0) {
                        result.put(billId, total);
                    } else {
                        // Same fallback as queryIncomelimit: a non-positive or null total is
                        // replaced by the billentry sum.
                        result.put(billId, sumEntryAmountAndTax(order));
                    }
                }
            } catch (Exception e) {
                // A failed order load is logged and passed on to the caller, like a failed
                // contract load.
                logger.warn("batchQueryIncomelimit: 批量加载订单失败", e);
                throw e;
            }
            // 未查到的订单设为 ZERO
            for (Long oid : orderBillIds) {
                result.putIfAbsent(oid, BigDecimal.ZERO);
            }
        }

        return result;
    }

    /**
     * 查询销售合同/订单分录中每个物料的含税单价（priceandtax）。
     * <p>
     * 分录key均为 <b>billentry</b>，物料标识使用 materialmasterid 字段。
     * 同一物料出现多行时取第一条大于0的单价。
     * </p>
     *
     * @param sourceType 来源类型：A=销售合同（读取conm_salcontract.billentry），
     *                   其他=销售订单（读取sm_salorder.billentry）
     * @param billId     单据ID
     * @return key=物料主数据ID（materialmasterid的ID部分），
     *         value=含税单价（priceandtax）
     */
    public static Map<Long, BigDecimal> queryEntryTaxUnitPrices(String sourceType, long billId) {
        // The returned map is always new and mutable, including when it is empty.
        Map<Long, BigDecimal> result = new HashMap<>(16);
        if (billId == 0L) {
            return result;
        }

        // isContract only changes the entity name; both branches of each ternary below give the
        // same entry and field keys.
        boolean isContract = "A".equals(sourceType);
        String entityName = isContract
                ? "conm_salcontract"
                : "sm_salorder";
        // 合同分录key=billentry，订单分录key=billentry
        String entryKey = isContract ? "billentry" : "billentry";
        // 物料标识字段：统一使用 materialmasterid（物料主数据）
        String masterIdKey = isContract ? "materialmasterid" : "materialmasterid";
        // 价格字段分别为priceandtax（合同）/priceandtax（订单）
        String priceKey = isContract ? "priceandtax" : "priceandtax";

        // The bill is loaded without a field list, so billentry and its fields come from the full
        // entity load.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        if (bill == null) {
            logger.debug("queryEntryTaxUnitPrices: 单据未找到 | sourceType={} entityName={} billId={}",
                    sourceType, entityName, billId);
            return result;
        }

        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        if (entries == null || entries.isEmpty()) {
            logger.debug("queryEntryTaxUnitPrices: 分录为空 | sourceType={} billId={} entryKey={}", sourceType, billId, entryKey);
            return result;
        }
        logger.debug("queryEntryTaxUnitPrices: 读取分录 {} 行 | sourceType={} billId={}",
                entries.size(), sourceType, billId);

        for (DynamicObject entry : entries) {
            try {
                Object masterObj = entry.get(masterIdKey);
                Long masterId = null;
                // materialmasterid may be a referenced DynamicObject, whose key is taken as a Long
                // or parsed from its string form ("88" gives 88L), or a raw Long. Any other type
                // leaves masterId null.
                if (masterObj instanceof DynamicObject) {
                    Object pk = ((DynamicObject) masterObj).getPkValue();
                    if (pk != null) {
                        masterId = (pk instanceof Long) ? (Long) pk : Long.parseLong(pk.toString());
                    }
                } else if (masterObj instanceof Long) {
                    masterId = (Long) masterObj;
                }

                // Rows with an unresolved or zero material are skipped.
                if (masterId == null || masterId == 0L) {
                    continue;
                }

                // 含税单价：合同和订单统一使用priceandtax字段
                BigDecimal price = entry.getBigDecimal(priceKey);
                // Only positive prices count, and putIfAbsent keeps the first one. Example: rows
                // for material 88 priced 0, 12.5 and 13 give 12.5.
                if (price != null && price.compareTo(BigDecimal.ZERO) > 0) {
                    result.putIfAbsent(masterId, price);
                }
            } catch (Exception ex) {
                // A failing row, such as one whose key will not parse, is logged at warn level and
                // skipped while later rows continue.
                logger.warn("queryEntryTaxUnitPrices: 读取分录行失败，跳过", ex);
            }
        }
        logger.debug("queryEntryTaxUnitPrices: sourceType={} billId={} 共获取{}条物料价格 map={}",
                sourceType, billId, result.size(), result);
        return result;
    }

    /**
     * 查询销售合同/订单分录中每个物料的含税单价（priceandtax）。
     *
     * @param sourceType 来源类型：A=销售合同，B=销售订单
     * @param billId 销售合同/订单单据ID
     * @return key=物料主数据ID，value=含税单价（priceandtax）
     */
    public static Map<Long, BigDecimal> queryEntryIncomeLimitUnitPrices(String sourceType, long billId) {
        // Uses the same entity choice, entry key, material resolution, priceandtax field and
        // first-positive rule as queryEntryTaxUnitPrices, but writes no debug logs.
        Map<Long, BigDecimal> result = new HashMap<>(16);
        if (billId == 0L) {
            return result;
        }

        boolean isContract = "A".equals(sourceType);
        String entityName = isContract
                ? "conm_salcontract"
                : "sm_salorder";
        // 合同分录key=billentry，订单分录key=billentry
        String entryKey = isContract ? "billentry" : "billentry";
        // 物料标识字段：统一使用 materialmasterid
        String masterIdKey = isContract ? "materialmasterid" : "materialmasterid";
        // 合同和订单均用priceandtax（含税单价）
        String priceKey = isContract ? "priceandtax" : "priceandtax";

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        if (bill == null) {
            return result;
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        if (entries == null || entries.isEmpty()) {
            return result;
        }

        for (DynamicObject entry : entries) {
            try {
                Object masterObj = entry.get(masterIdKey);
                Long masterId = null;
                if (masterObj instanceof DynamicObject) {
                    Object pk = ((DynamicObject) masterObj).getPkValue();
                    if (pk != null) {
                        masterId = (pk instanceof Long) ? (Long) pk : Long.parseLong(pk.toString());
                    }
                } else if (masterObj instanceof Long) {
                    masterId = (Long) masterObj;
                }
                // Rows with an unresolved or zero material are skipped.
                if (masterId == null || masterId == 0L) {
                    continue;
                }
                BigDecimal priceAndTax = entry.getBigDecimal(priceKey);
                if (priceAndTax != null && priceAndTax.compareTo(BigDecimal.ZERO) > 0) {
                    // The first positive priceandtax per material wins; later rows for that
                    // material are ignored.
                    result.putIfAbsent(masterId, priceAndTax);
                }
            } catch (Exception ex) {
                logger.warn("queryEntryIncomeLimitUnitPrices: 读取分录行失败，跳过", ex);
            }
        }
        return result;
    }

    /**
     * 查询销售合同/订单分录的价税合计（amountandtax）。
     *
     * @param sourceType 来源类型：A=销售合同，B=销售订单
     * @param billId 销售合同/订单单据ID
     * @return key=物料主数据ID，value=价税合计
     */
    public static Map<Long, BigDecimal> queryEntryAmountAndTax(String sourceType, long billId) {
        // Returns one amountandtax per material, not a sum over rows.
        Map<Long, BigDecimal> result = new HashMap<>(16);
        if (billId == 0L) {
            return result;
        }

        boolean isContract = "A".equals(sourceType);
        String entityName = isContract
                ? "conm_salcontract"
                : "sm_salorder";
        // 合同分录key=billentry，订单分录key=billentry
        String entryKey = isContract ? "billentry" : "billentry";
        // 物料标识字段：统一使用 materialmasterid
        String masterIdKey = isContract ? "materialmasterid" : "materialmasterid";
        // 价税合计字段：amountandtax
        String amountKey = isContract ? "amountandtax" : "amountandtax";

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        if (bill == null) {
            return result;
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        if (entries == null || entries.isEmpty()) {
            return result;
        }

        for (DynamicObject entry : entries) {
            try {
                Object masterObj = entry.get(masterIdKey);
                Long masterId = null;
                if (masterObj instanceof DynamicObject) {
                    Object pk = ((DynamicObject) masterObj).getPkValue();
                    if (pk != null) {
                        masterId = (pk instanceof Long) ? (Long) pk : Long.parseLong(pk.toString());
                    }
                } else if (masterObj instanceof Long) {
                    masterId = (Long) masterObj;
                }
                if (masterId == null || masterId == 0L) {
                    continue;
                }
                BigDecimal amountAndTax = entry.getBigDecimal(amountKey);
                if (amountAndTax != null && amountAndTax.compareTo(BigDecimal.ZERO) > 0) {
                    // Example: two rows for one material with amountandtax 100 and 40 give 100.
                    // Zero, negative or null amounts are skipped, so a later positive row can
                    // still supply the value.
                    result.putIfAbsent(masterId, amountAndTax);
                }
            } catch (Exception ex) {
                logger.warn("queryEntryAmountAndTax: 读取分录行失败，跳过", ex);
            }
        }
        return result;
    }

    /**
     * 查询销售合同/订单分录中每个物料的单位（unit）。
     * <p>
     * conm_salcontract.billentry.unit / sm_salorder.billentry.unit
     * </p>
     *
     * @param sourceType 来源类型：A=销售合同，B=销售订单
     * @param billId 销售合同/订单单据ID
     * @return key=物料主数据ID，value=单位ID
     */
    public static Map<Long, Long> queryEntryUnits(String sourceType, long billId) {
        // Maps each material to a unit id taken from the same billentry rows, with the same
        // zero-id and not-found handling.
        Map<Long, Long> result = new HashMap<>(16);
        if (billId == 0L) {
            return result;
        }

        boolean isContract = "A".equals(sourceType);
        String entityName = isContract
                ? "conm_salcontract"
                : "sm_salorder";
        // 合同分录key=billentry，订单分录key=billentry
        String entryKey = isContract ? "billentry" : "billentry";
        // 物料标识字段：统一使用 materialmasterid
        String masterIdKey = isContract ? "materialmasterid" : "materialmasterid";
        String unitKey = isContract ? "unit" : "unit";

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        if (bill == null) {
            return result;
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        if (entries == null || entries.isEmpty()) {
            return result;
        }

        for (DynamicObject entry : entries) {
            try {
                Object masterObj = entry.get(masterIdKey);
                Long masterId = null;
                if (masterObj instanceof DynamicObject) {
                    Object pk = ((DynamicObject) masterObj).getPkValue();
                    if (pk != null) {
                        masterId = (pk instanceof Long) ? (Long) pk : Long.parseLong(pk.toString());
                    }
                } else if (masterObj instanceof Long) {
                    masterId = (Long) masterObj;
                }
                if (masterId == null || masterId == 0L) {
                    continue;
                }
                Object unitObj = entry.get(unitKey);
                Long unitId = null;
                // The unit is resolved the same way as the material: from a referenced
                // DynamicObject key or a raw Long.
                if (unitObj instanceof DynamicObject) {
                    Object pk = ((DynamicObject) unitObj).getPkValue();
                    if (pk != null) {
                        unitId = (pk instanceof Long) ? (Long) pk : Long.parseLong(pk.toString());
                    }
                } else if (unitObj instanceof Long) {
                    unitId = (Long) unitObj;
                }
                if (unitId != null && unitId != 0L) {
                    // The first row that yields a non-zero unit sets the material's unit. A row
                    // without a unit does not block a later row for the same material.
                    result.putIfAbsent(masterId, unitId);
                }
            } catch (Exception ex) {
                logger.warn("queryEntryUnits: 读取分录行失败，跳过", ex);
            }
        }
        return result;
    }

    // ====================================================================
    // 私有辅助方法
    // ====================================================================

    /**
     * 汇总销售单据分录中所有行数据的价税合计。
     * <p>
     * 用于销售订单的 totalallamount 为 0 时的降级查询，
     * 遍历 billentry 分录所有行，累加每行的 amountandtax 字段值。
     * </p>
     *
     * @param bill 销售合同或销售订单的 DynamicObject
     * @return 分录汇总金额，分录为空时返回 {@link BigDecimal#ZERO}
     */
    private static BigDecimal sumEntryAmountAndTax(DynamicObject bill) {
        // A failure reading billentry is logged at debug level and treated as empty, giving ZERO.
        DynamicObjectCollection entries = null;
        try {
            entries = bill.getDynamicObjectCollection("billentry");
        } catch (Exception ex) {
            logger.debug("sumEntryAmountAndTax: 获取分录失败 key={}", "billentry", ex);
        }
        if (entries == null || entries.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = BigDecimal.ZERO;
        // Null amounts are skipped and negative amounts are included. A row that throws is ignored
        // without logging.
        for (DynamicObject entry : entries) {
            try {
                BigDecimal amt = entry.getBigDecimal("amountandtax");
                if (amt != null) {
                    sum = sum.add(amt);
                }
            } catch (Exception ignored) {
                // 忽略缺失 amountandtax 字段的行
            }
        }
        // Example: entry amounts 80, null and -5 give 75.
        return sum;
    }
}
