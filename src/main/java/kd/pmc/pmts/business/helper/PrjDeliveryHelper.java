/*
 * Writes delivered quantities back to project material requirement lists (pmts_materialreqlist)
 * and copies the new values onto the entries of batch lists that reference them.
 * updateActualQtyByOutbill takes audited or unaudited sales or material-issue outbills and loads
 * their entries. It gives each entry a sign, follows the bill-link tree upstream to the
 * requirement list, and sums signed quantities per list. batchUpdateActualQty takes those per-list
 * deltas, or deltas from any other caller, and applies them. It checks the whole batch first, then
 * adjusts actual and remaining quantities, saves, and syncs the batch lists. Both entry points
 * report through the same result map built by buildResult, so callers read success, message,
 * counts and failed items the same way.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stateless helper: every method is static, and all working state lives in locals or in an
 * EntryClassification passed between steps.
 */
public class PrjDeliveryHelper {
    private static final Log logger = LogFactory.getLog(PrjDeliveryHelper.class);
    private static final String MRL_ENTITY = "pmts_materialreqlist";
    private static final String MRL_BAT_ENTITY = "pmts_materialreqlistbat";
    private static final String MODULE_NAME = "mmc-pmts-business";
    /**
     * The plain quantity fields drive the update. The project, WBS and material-plan reference
     * fields are loaded only so logMrlUpdate can print them.
     */
    private static final String MRL_LOAD_FIELDS = "id,billno,quantity,actualqty,remainqty,project.number,wbs.number,materialplan.number,materialplan.name";

    /**
     * The only two outbill entities validateOutbillParams accepts; every other branch treats any
     * non-sales entity as a material-issue outbill.
     */
    private static final String ENTITY_SAL_OUTBILL = "im_saloutbill";
    private static final String ENTITY_MAT_ISSUE_OUTBILL = "im_materialreqoutbill";

    /**
     * Entry key passed to the bill-link tracker, so upstream tracing runs per outbill entry rather
     * than per bill.
     */
    private static final String ENTRY_KEY_BILLENTRY = "billentry";
    /**
     * The sales pair of business type ids admitted by buildBiztypeFilter; isNormalBiztype counts
     * the first as normal and the second as return.
     */
    private static final long BIZTYPE_SAL_PROJECT = 2444350128325150720L;
    private static final long BIZTYPE_SAL_PROJECT_RETURN = 2444354058153117696L;
    /**
     * The material-issue pair of business type ids, used the same way as the sales pair above.
     */
    private static final long BIZTYPE_MAT_PROJECT_PICK = 2442776833998044160L;
    private static final long BIZTYPE_MAT_PROJECT_RETURN = 2442778446095563776L;
    /**
     * Codes matched against the list's sourcetype field in loadMrlBySourceEntryIds, and used as
     * key prefixes so contract and order entry ids cannot collide.
     */
    private static final String SOURCETYPE_CONTRACT = "A";
    private static final String SOURCETYPE_ORDER = "B";
    /**
     * Only these two operation keys pass validation, so anything that is not audit is treated as
     * unaudit downstream.
     */
    private static final String OPERATE_KEY_AUDIT = "audit";
    private static final String OPERATE_KEY_UNAUDIT = "unaudit";

    private PrjDeliveryHelper() {
    }

    /**
     * Applies per-list quantity deltas. Each item is a map with mrlId, deltaQty and the optional
     * sourceBillNo and remark. Work runs in order: group and validate, check the lists exist, then
     * update and save. A failed check rejects the entire batch before anything is written. The
     * result map carries the item count as totalCount and the number of lists changed as
     * successCount.
     */
    public static Map<String, Object> batchUpdateActualQty(List<Map<String, Object>> updateItems) {
        logger.info("batchUpdateActualQty >> begin, itemCount=" + (updateItems == null ? 0 : updateItems.size()));
        // Logging runs before the null check; logUpdateItemParams ignores a null list itself.
        logUpdateItemParams(updateItems);

        if (updateItems == null || updateItems.isEmpty()) {
            logger.info("batchUpdateActualQty >> end, updateItems is empty, skip");
            // Empty input counts as success with zero counts, so callers with nothing to write see
            // no error.
            return buildResult(true, ResManager.loadKDString("updateItems为空，无需处理","PrjDeliveryHelper_0",MODULE_NAME), 0, 0, Collections.emptyList());
        }

        List<Map<String, Object>> failItems = new ArrayList<>();
        Map<Long, BigDecimal> mrlDeltaMap = new LinkedHashMap<>();
        Map<Long, String> mrlSourceBillNoMap = new HashMap<>();
        Map<Long, String> mrlRemarkMap = new HashMap<>();
        int totalCount = updateItems.size();

        // Fills failItems with items lacking an id, and fills the three maps keyed by list id with
        // everything else.
        validateAndGroupItems(updateItems, failItems, mrlDeltaMap, mrlSourceBillNoMap, mrlRemarkMap);

        // A single item without a usable mrlId rejects all items, even valid ones, and nothing is
        // loaded or saved.
        if (!failItems.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("校验失败：%d条记录mrlId为空","PrjDeliveryHelper_2",MODULE_NAME), failItems.size());
            logger.warn("batchUpdateActualQty >> " + msg);
            return buildResult(false, msg, totalCount, 0, failItems);
        }

        if (mrlDeltaMap.isEmpty()) {
            logger.info("batchUpdateActualQty >> end, no valid mrlId found");
            return buildResult(true, ResManager.loadKDString("无有效的mrlId，无需处理","PrjDeliveryHelper_3",MODULE_NAME), totalCount, 0, Collections.emptyList());
        }

        logger.info(String.format("batchUpdateActualQty >> grouped: mrlCount=%d, mrlIds=%s",
                mrlDeltaMap.size(), mrlDeltaMap.keySet()));

        // Loads only the grouped ids. Every id not found is added to failItems, which was empty at
        // this point.
        DynamicObject[] mrlBills = loadAndValidateMrlExistence(mrlDeltaMap, failItems);

        // All-or-nothing again: if any referenced list is gone, no other list is changed either,
        // and failItems names each missing id.
        if (!failItems.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("校验失败：%d条物料需求清单不存在","PrjDeliveryHelper_5",MODULE_NAME), failItems.size());
            logger.warn("batchUpdateActualQty >> " + msg + ", failMrlIds=" + failItems);
            return buildResult(false, msg, totalCount, 0, failItems);
        }

        try {
            // updatedCount counts distinct lists, not input items; three items for the same list
            // give totalCount 3 and successCount 1.
            int updatedCount = executeMrlUpdate(mrlBills, mrlDeltaMap, mrlSourceBillNoMap, mrlRemarkMap);
            logger.info("batchUpdateActualQty >> end, success");
            return buildResult(true, ResManager.loadKDString("更新成功","PrjDeliveryHelper_6",MODULE_NAME), totalCount, updatedCount, Collections.emptyList());
        } catch (Exception e) {
            logger.error("batchUpdateActualQty >> end, exception: " + e.getMessage(), e);
            // On an exception every grouped list id is reported with the same exception message,
            // since the code cannot tell which list caused it.
            List<Map<String, Object>> allFail = new ArrayList<>(mrlDeltaMap.size());
            for (Long mrlId : mrlDeltaMap.keySet()) {
                Map<String, Object> fail = new HashMap<>(4);
                fail.put("mrlId", mrlId);
                fail.put("reason", e.getMessage());
                allFail.add(fail);
            }
            return buildResult(false, String.format(ResManager.loadKDString("执行异常：%s","PrjDeliveryHelper_7",MODULE_NAME), e.getMessage()), totalCount, 0, allFail);
        }
    }

    /**
     * Logs each raw item with its index. The isInfoEnabled check skips the per-item formatting
     * when info logging is off.
     */
    private static void logUpdateItemParams(List<Map<String, Object>> updateItems) {
        if (!logger.isInfoEnabled() || updateItems == null) {
            return;
        }
        for (int i = 0; i < updateItems.size(); i++) {
            Map<String, Object> item = updateItems.get(i);
            logger.info(String.format("batchUpdateActualQty >> param[%d]: mrlId=%s, deltaQty=%s, sourceBillNo=%s",
                    i, item.get("mrlId"), item.get("deltaQty"), item.get("sourceBillNo")));
        }
    }

    /**
     * Single pass over the items. Items without an id go to failItems; all others are merged per
     * list id into the three output maps.
     */
    private static void validateAndGroupItems(List<Map<String, Object>> updateItems,
                                              List<Map<String, Object>> failItems,
                                              Map<Long, BigDecimal> mrlDeltaMap,
                                              Map<Long, String> mrlSourceBillNoMap,
                                              Map<Long, String> mrlRemarkMap) {
        for (int i = 0; i < updateItems.size(); i++) {
            Map<String, Object> item = updateItems.get(i);
            // toLong accepts a Long or anything whose text parses as a long, so "123" or Integer
            // 123 both give 123. "abc" or "1.5" give null and count as a missing id.
            Long mrlId = toLong(item.get("mrlId"));
            if (mrlId == null) {
                Map<String, Object> fail = new HashMap<>(4);
                fail.put("mrlId", null);
                // The reported position is 1-based: the first item is "1".
                fail.put("reason", String.format(ResManager.loadKDString("第%s条记录mrlId为空","PrjDeliveryHelper_1",MODULE_NAME), i + 1));
                failItems.add(fail);
            } else {
                // deltas for the same list are summed; the last source bill no and remark win
                BigDecimal deltaQty = toBigDecimal(item.get("deltaQty"));
                // Example: items (mrlId 7, delta 5) and (mrlId 7, delta -2) leave 3 for list 7. A
                // null or unparsable delta becomes zero, so that item still triggers an update and
                // a log line but changes no quantity.
                mrlDeltaMap.merge(mrlId, deltaQty, BigDecimal::add);
                Object sourceBillNo = item.get("sourceBillNo");
                if (sourceBillNo != null) {
                    // Null source bill numbers and remarks are skipped, so an earlier non-null
                    // value for the same list is kept.
                    mrlSourceBillNoMap.put(mrlId, sourceBillNo.toString());
                }
                Object remark = item.get("remark");
                if (remark != null) {
                    mrlRemarkMap.put(mrlId, remark.toString());
                }
            }
        }
    }

    /**
     * Returns the loaded bills for the update step and appends one failure per requested id absent
     * from the result. The caller must check failItems before using the bills.
     */
    private static DynamicObject[] loadAndValidateMrlExistence(Map<Long, BigDecimal> mrlDeltaMap, List<Map<String, Object>> failItems) {
        QFilter filter = new QFilter("id", "in", mrlDeltaMap.keySet());
        DynamicObject[] mrlBills = BusinessDataServiceHelper.load(MRL_ENTITY, MRL_LOAD_FIELDS, new QFilter[]{filter});

        Set<Long> foundIds = new HashSet<>();
        if (mrlBills != null) {
            for (DynamicObject mrl : mrlBills) {
                // Primary keys are cast straight to Long, matching the Long keys of mrlDeltaMap so
                // contains works.
                foundIds.add((Long) mrl.getPkValue());
            }
        }

        // Failures are listed in first-appearance order of the input, because mrlDeltaMap is a
        // LinkedHashMap.
        for (Long mrlId : mrlDeltaMap.keySet()) {
            if (!foundIds.contains(mrlId)) {
                Map<String, Object> fail = new HashMap<>(4);
                fail.put("mrlId", mrlId);
                fail.put("reason", ResManager.loadKDString("物料需求清单不存在","PrjDeliveryHelper_4",MODULE_NAME));
                failItems.add(fail);
            }
        }
        return mrlBills;
    }

    /**
     * Applies each list's delta to its loaded bill in memory, saves all bills in one call, then
     * pushes the new values to batch lists. Returns the number of lists whose quantities were set.
     */
    private static int executeMrlUpdate(DynamicObject[] mrlBills, Map<Long, BigDecimal> mrlDeltaMap,
                                        Map<Long, String> mrlSourceBillNoMap, Map<Long, String> mrlRemarkMap) {
        String operatorName = getOperatorName();
        // The timestamp and operator feed only the log line; nothing about them is stored on the
        // bill.
        String operateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        int updatedCount = 0;
        Set<Long> updatedMrlIds = new LinkedHashSet<>();

        for (DynamicObject mrl : mrlBills) {
            Long mrlId = (Long) mrl.getPkValue();
            BigDecimal deltaQty = mrlDeltaMap.get(mrlId);
            // Guard for a bill with no delta; bills were loaded by the map's own keys, so normally
            // every bill has one.
            if (deltaQty == null) {
                continue;
            }

            BigDecimal totalQty = mrl.getBigDecimal("quantity");
            BigDecimal actualQty = mrl.getBigDecimal("actualqty");

            // Missing quantities count as zero, so an empty list starts from 0 actual and 0 total.
            if (totalQty == null) {
                totalQty = BigDecimal.ZERO;
            }
            if (actualQty == null) {
                actualQty = BigDecimal.ZERO;
            }

            // neither the actual nor the remaining quantity may drop below zero
            BigDecimal newActualQty = actualQty.add(deltaQty);
            // Example: actual 30 with delta -50 gives -20, clamped to 0. Reversing more than was
            // recorded floors at zero instead of going negative.
            if (newActualQty.compareTo(BigDecimal.ZERO) < 0) {
                newActualQty = BigDecimal.ZERO;
            }

            // Remaining is recomputed from the total, not adjusted from the old remaining value.
            // Total 100 with new actual 110 gives -10, clamped to 0; new actual 40 gives 60.
            BigDecimal newRemainQty = totalQty.subtract(newActualQty);
            if (newRemainQty.compareTo(BigDecimal.ZERO) < 0) {
                newRemainQty = BigDecimal.ZERO;
            }

            // The old remaining quantity is read only so the log can show the before and after
            // values.
            BigDecimal remainQty = mrl.getBigDecimal("remainqty");
            if (remainQty == null) {
                remainQty = BigDecimal.ZERO;
            }

            mrl.set("actualqty", newActualQty);
            mrl.set("remainqty", newRemainQty);
            updatedCount++;
            updatedMrlIds.add(mrlId);

            logMrlUpdate(mrl, operatorName, operateTime, actualQty, newActualQty, remainQty, newRemainQty,
                    deltaQty, mrlSourceBillNoMap.getOrDefault(mrlId, ""), mrlRemarkMap.getOrDefault(mrlId, ""));
        }

        // One save covers every loaded bill, so the update is written in a single save call rather
        // than one per list.
        SaveServiceHelper.update(mrlBills);
        logger.info(String.format("batchUpdateActualQty >> MRL saved: billCount=%d, updatedCount=%d",
                mrlBills.length, updatedCount));

        // Runs after the save and takes the same in-memory bills, so the batch entries receive
        // exactly the values just saved.
        if (!updatedMrlIds.isEmpty()) {
            syncToMrlBatch(updatedMrlIds, mrlBills);
        }
        return updatedCount;
    }

    /**
     * Returns an empty name when there is no request context or reading it throws, so logging
     * never fails the update.
     */
    private static String getOperatorName() {
        try {
            RequestContext ctx = RequestContext.get();
            return ctx == null ? "" : ctx.getUserName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes one audit-style log line per changed list, with operator, time, source bill numbers,
     * list identity, and before/after actual and remaining quantities.
     */
    private static void logMrlUpdate(DynamicObject mrl, String operatorName, String operateTime,
                                     BigDecimal actualQty, BigDecimal newActualQty,
                                     BigDecimal remainQty, BigDecimal newRemainQty,
                                     BigDecimal deltaQty, String sourceBillNo, String remark) {
        logger.info(String.format("batchUpdateActualQty >> log: operator=%s, time=%s, sourceBillNo=%s, mrlBillNo=%s, project=%s, wbs=%s, material=%s(%s), actualQty: %s->%s (delta=%s), remainQty: %s->%s, remark=%s",
                operatorName, operateTime, sourceBillNo, mrl.getString("billno"),
                getRefFieldStr(mrl, "project", "number"), getRefFieldStr(mrl, "wbs", "number"),
                getRefFieldStr(mrl, "materialplan", "number"), getRefFieldStr(mrl, "materialplan", "name"),
                actualQty.toPlainString(), newActualQty.toPlainString(),
                deltaQty == null ? "null" : deltaQty.toPlainString(),
                remainQty.toPlainString(), newRemainQty.toPlainString(), remark));
    }

    /**
     * Entry point for outbill audit and unaudit. It reads entityName, billIds and operationKey
     * from params and validates them. It then loads the qualifying entries, classifies and signs
     * them, traces each to a requirement list, folds them into per-list items, and hands those to
     * batchUpdateActualQty, whose result it returns unchanged.
     */
    public static Map<String, Object> updateActualQtyByOutbill(Map<String, Object> params) {
        String entityNumber = params == null ? null : (String) params.get("entityName");
        // Unchecked cast: the list is assumed to hold Long ids, as the query filters and counts
        // below use it directly.
        @SuppressWarnings("unchecked")
        List<Long> billIds = params == null ? null : (List<Long>) params.get("billIds");
        String operateKey = params == null ? null : (String) params.get("operationKey");

        logger.info(String.format("updateActualQtyByOutbill >> begin: entity=%s, billCount=%d, operateKey=%s",
                entityNumber, billIds == null ? 0 : billIds.size(), operateKey));

        // A non-null result is a ready-made response, either an error or a success for an empty
        // bill list. Null means the parameters passed.
        Map<String, Object> validateResult = validateOutbillParams(entityNumber, billIds, operateKey);
        if (validateResult != null) {
            return validateResult;
        }

        // Validation has already limited the key to audit or unaudit, so false here always means
        // unaudit.
        final boolean isAudit = OPERATE_KEY_AUDIT.equals(operateKey);

        try {
            List<OutbillEntryRow> entryRows = loadOutbills(entityNumber, billIds);
            if (entryRows.isEmpty()) {
                logger.warn("updateActualQtyByOutbill >> no outbills found for ids: " + billIds);
                // Also reached when bills exist but none has one of the entity's two business
                // types, because loadOutbills filters on them.
                return buildResult(false, ResManager.loadKDString("未找到对应的出库单据","PrjDeliveryHelper_11",MODULE_NAME), billIds.size(), 0, Collections.emptyList());
            }

            EntryClassification classification = classifyOutbillEntries(entityNumber, entryRows, isAudit);

            logger.info(String.format("updateActualQtyByOutbill >> classified: normal=%d, return=%d, skipped=%d, entries=%d",
                    classification.normalCount, classification.returnCount,
                    classification.skippedCount, classification.entryBaseQtyMap.size()));

            // Empty when every entry has a zero or missing quantity or an unrecognized type; this
            // is reported as success with nothing done.
            if (classification.entryBaseQtyMap.isEmpty()) {
                logger.info("updateActualQtyByOutbill >> end, no valid entries to process");
                return buildResult(true, ResManager.loadKDString("无有效分录需要处理","PrjDeliveryHelper_12",MODULE_NAME), billIds.size(), 0, Collections.emptyList());
            }

            Map<Long, Long> entryToMrlMap = traceToMrl(entityNumber, classification);

            logTraceResult(classification.entryBaseQtyMap, entryToMrlMap, classification.entryBillNoMap);

            // Fails only when nothing traced. If some entries trace, the rest are logged by
            // logTraceResult and dropped, and the update goes ahead.
            if (entryToMrlMap.isEmpty()) {
                return buildResult(false, ResManager.loadKDString("所有分录追溯均未找到对应的项目物料需求清单","PrjDeliveryHelper_13",MODULE_NAME), billIds.size(), 0, Collections.emptyList());
            }

            // From here on the counts in the result describe lists, not bills: totalCount becomes
            // the number of update items built.
            List<Map<String, Object>> updateItems = buildMrlUpdateItems(entityNumber, operateKey, entryToMrlMap, classification);
            return batchUpdateActualQty(updateItems);

        } catch (Exception e) {
            logger.error("updateActualQtyByOutbill >> exception: " + e.getMessage(), e);
            // Uses billIds.size() as the total; billIds is non-null here because validation
            // returned early for null or empty lists.
            return buildResult(false, String.format(ResManager.loadKDString("执行异常：%s","PrjDeliveryHelper_7",MODULE_NAME), e.getMessage()),
                    billIds.size(), 0, Collections.emptyList());
        }
    }

    /**
     * Checks run in a fixed order: entity, operation, then bill ids. An empty bill list is
     * therefore a success only when entity and operation are valid.
     */
    private static Map<String, Object> validateOutbillParams(String entityNumber, List<Long> billIds, String operateKey) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return buildResult(false, ResManager.loadKDString("entityNumber不能为空","PrjDeliveryHelper_8",MODULE_NAME), 0, 0, Collections.emptyList());
        }
        if (!ENTITY_SAL_OUTBILL.equals(entityNumber) && !ENTITY_MAT_ISSUE_OUTBILL.equals(entityNumber)) {
            return buildResult(false, String.format(ResManager.loadKDString("不支持的实体标识：%s","PrjDeliveryHelper_9",MODULE_NAME), entityNumber), 0, 0, Collections.emptyList());
        }
        if (!OPERATE_KEY_AUDIT.equals(operateKey) && !OPERATE_KEY_UNAUDIT.equals(operateKey)) {
            return buildResult(false, String.format(ResManager.loadKDString("不支持的操作标识：%s，仅支持audit或unaudit","PrjDeliveryHelper_18",MODULE_NAME), operateKey), 0, 0, Collections.emptyList());
        }
        if (billIds == null || billIds.isEmpty()) {
            logger.info("updateActualQtyByOutbill >> end, billIds is empty, skip");
            return buildResult(true, ResManager.loadKDString("billIds为空，无需处理","PrjDeliveryHelper_10",MODULE_NAME), 0, 0, Collections.emptyList());
        }
        return null;
    }

    /**
     * The query selects entry fields, so it yields one row per outbill entry with the bill's
     * header values repeated on each row.
     */
    private static List<OutbillEntryRow> loadOutbills(String entityNumber, List<Long> billIds) {
        List<OutbillEntryRow> rows = new ArrayList<>();
        String selectFields = "id,billno,biztype,ischargeoff,billentry.id,billentry.baseqty,billentry.srcbillid,billentry.srcbillentryid";
        QFilter idFilter = new QFilter("id", "in", billIds);
        // Only bills whose business type is one of the entity's two ids are returned; other bills
        // are silently absent.
        QFilter biztypeFilter = buildBiztypeFilter(entityNumber);

        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PrjDeliveryHelper_loadOutbills", entityNumber, selectFields,
                new QFilter[]{idFilter, biztypeFilter}, "")) {
            for (Row row : dataSet) {
                Long billId = row.getLong("id");
                String billNo = row.getString("billno");
                long biztypeId = row.getLong("biztype");
                // Only a Boolean TRUE marks a charge-off entry; null or any other value counts as
                // a normal entry.
                boolean isChargeOff = Boolean.TRUE.equals(row.get("ischargeoff"));
                Long entryId = row.getLong("billentry.id");
                BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
                Object srcBillIdObj = row.get("billentry.srcbillid");
                Object srcEntryIdObj = row.get("billentry.srcbillentryid");
                // Source ids that are null or not numeric become null, which later stops the entry
                // from being treated as a charge-off.
                Long srcBillId = srcBillIdObj instanceof Number ? ((Number) srcBillIdObj).longValue() : null;
                Long srcBillEntryId = srcEntryIdObj instanceof Number ? ((Number) srcEntryIdObj).longValue() : null;
                rows.add(new OutbillEntryRow(billId, billNo, biztypeId, entryId, baseqty, isChargeOff, srcBillId, srcBillEntryId));
            }
        }
        return rows;
    }

    /**
     * Any entity other than the sales outbill gets the material-issue pair; validation has already
     * limited it to those two.
     */
    private static QFilter buildBiztypeFilter(String entityNumber) {
        List<Long> biztypes;
        if (ENTITY_SAL_OUTBILL.equals(entityNumber)) {
            biztypes = Arrays.asList(BIZTYPE_SAL_PROJECT, BIZTYPE_SAL_PROJECT_RETURN);
        } else {
            biztypes = Arrays.asList(BIZTYPE_MAT_PROJECT_PICK, BIZTYPE_MAT_PROJECT_RETURN);
        }
        return new QFilter("biztype", "in", biztypes);
    }

    /**
     * Single pass over entry rows. It counts bills by kind and records, per kept entry, its
     * quantity, sign and bill number. It also records the charge-off links to source entries and
     * the parallel bill/entry id lists the tracers walk.
     */
    private static EntryClassification classifyOutbillEntries(String entityNumber, List<OutbillEntryRow> entryRows, boolean isAudit) {
        EntryClassification result = new EntryClassification();
        // One set serves both the skip count and the normal/return counts, so each bill is counted
        // once in exactly one bucket.
        Set<Long> countedBills = new HashSet<>();

        for (OutbillEntryRow row : entryRows) {
            int signFactor = determineSignFactor(entityNumber, row.biztypeId, isAudit);
            // Zero means the row's business type is neither of the entity's two ids; the whole
            // bill is logged and counted as skipped once.
            if (signFactor == 0) {
                if (countedBills.add(row.billId)) {
                    logger.warn(String.format("updateActualQtyByOutbill >> skip bill[%d] billNo=%s, unrecognized biztype=%d",
                            row.billId, row.billNo, row.biztypeId));
                    result.skippedCount++;
                }
                continue;
            }

            // bills are counted once, although each entry is a separate row
            if (countedBills.add(row.billId)) {
                // This split only feeds the counts in the log; it has no effect on the sign or the
                // delta.
                if (isNormalBiztype(entityNumber, row.biztypeId)) {
                    result.normalCount++;
                } else {
                    result.returnCount++;
                }
            }

            // Entries without an id, or with a null or zero quantity, are left out of every map.
            // They are never traced and cannot produce a zero-delta update, though their bill is
            // still counted.
            if (row.entryId != null && row.baseqty != null && row.baseqty.compareTo(BigDecimal.ZERO) != 0) {
                result.entryBaseQtyMap.put(row.entryId, row.baseqty);
                result.entrySignMap.put(row.entryId, signFactor);
                result.entryBillNoMap.put(row.entryId, row.billNo);

                // charge-off (red) entries are traced through the entry they reverse
                if (row.isChargeOff && row.srcBillEntryId != null && row.srcBillId != null) {
                    // Both maps are filled together, so every source entry reachable from
                    // redEntryToSrcEntryMap also has its bill in srcEntryToBillMap.
                    result.redEntryToSrcEntryMap.put(row.entryId, row.srcBillEntryId);
                    result.srcEntryToBillMap.put(row.srcBillEntryId, row.srcBillId);
                    logger.info(String.format("[PrjDelivery] chargeoff entry: redEntryId=%d -> srcBillId=%d, srcEntryId=%d",
                            row.entryId, row.srcBillId, row.srcBillEntryId));
                }

                // The two lists stay aligned: index i holds an entry id and its own bill id, and
                // the tracers read them in pairs.
                result.traceBillIds.add(row.billId);
                result.traceEntryIds.add(row.entryId);
                logger.info(String.format("[PrjDelivery] classify >> entryId=%d, billNo=%s, biztype=%d, isAudit=%s, baseqty=%s, signFactor=%d",
                        row.entryId, row.billNo, row.biztypeId, !isAudit ? "unaudit" : "audit",
                        row.baseqty.toPlainString(), signFactor));
            }
        }
        return result;
    }

    /**
     * For all four recognized business types the sign depends only on the operation: +1 on audit,
     * -1 on unaudit. A baseqty of 10 gives +10 when audited and -10 when unaudited. Any other type
     * gives 0, the skip marker.
     */
    private static int determineSignFactor(String entityNumber, long biztypeId, boolean isAudit) {
        if (ENTITY_SAL_OUTBILL.equals(entityNumber)) {
            if (biztypeId == BIZTYPE_SAL_PROJECT) {
                return isAudit ? 1 : -1;
            } else if (biztypeId == BIZTYPE_SAL_PROJECT_RETURN) {
                return isAudit ? 1 : -1;
            }
        } else {
            if (biztypeId == BIZTYPE_MAT_PROJECT_PICK) {
                return isAudit ? 1 : -1;
            } else if (biztypeId == BIZTYPE_MAT_PROJECT_RETURN) {
                return isAudit ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Returns true only for the first id of the entity's pair; classifyOutbillEntries counts
     * everything else as return.
     */
    private static boolean isNormalBiztype(String entityNumber, long biztypeId) {
        if (ENTITY_SAL_OUTBILL.equals(entityNumber)) {
            return biztypeId == BIZTYPE_SAL_PROJECT;
        }
        return biztypeId == BIZTYPE_MAT_PROJECT_PICK;
    }


    /**
     * Sales outbills trace to a contract or order entry and then look up the list by source entry;
     * material-issue outbills find the list bill directly in the link tree.
     */
    private static Map<Long, Long> traceToMrl(String entityNumber, EntryClassification classification) {
        if (ENTITY_SAL_OUTBILL.equals(entityNumber)) {
            return traceSaleOutbillToMrl(classification);
        } else {
            return traceMatIssueOutbillToMrl(classification);
        }
    }

    /**
     * Logs each entry that failed to trace, with its bill number, plus a summary of total, traced
     * and failed entries; it changes no state.
     */
    private static void logTraceResult(Map<Long, BigDecimal> entryBaseQtyMap, Map<Long, Long> entryToMrlMap,
                                       Map<Long, String> entryBillNoMap) {
        int failedTraceCount = 0;
        for (Long entryId : entryBaseQtyMap.keySet()) {
            if (!entryToMrlMap.containsKey(entryId)) {
                failedTraceCount++;
                logger.warn(String.format("updateActualQtyByOutbill >> trace failed: entryId=%d, billNo=%s",
                        entryId, entryBillNoMap.get(entryId)));
            }
        }
        logger.info(String.format("updateActualQtyByOutbill >> traced: totalEntries=%d, successEntries=%d, failedEntries=%d",
                entryBaseQtyMap.size(), entryToMrlMap.size(), failedTraceCount));
    }

    /**
     * Folds traced entries into one update item per list. Example: entries with baseqty 5 and 3 on
     * list 9, both unaudited, give deltaQty -8 for list 9, and their bill numbers are joined with
     * commas as sourceBillNo.
     */
    private static List<Map<String, Object>> buildMrlUpdateItems(String entityNumber, String operateKey,
                                                                  Map<Long, Long> entryToMrlMap, EntryClassification classification) {
        Map<Long, BigDecimal> mrlDeltaMap = new LinkedHashMap<>();
        Map<Long, Set<String>> mrlBillNosMap = new HashMap<>();

        for (Map.Entry<Long, Long> mapping : entryToMrlMap.entrySet()) {
            Long entryId = mapping.getKey();
            Long mrlId = mapping.getValue();
            BigDecimal baseqty = classification.entryBaseQtyMap.get(entryId);
            Integer sign = classification.entrySignMap.get(entryId);

            // An entry without a recorded quantity or sign contributes nothing, although it
            // traced.
            if (baseqty != null && sign != null) {
                BigDecimal delta = sign > 0 ? baseqty : baseqty.negate();
                mrlDeltaMap.merge(mrlId, delta, BigDecimal::add);
                // The per-list set keeps bill numbers in first-seen order and drops duplicates, so
                // a bill with several entries on the same list appears once.
                mrlBillNosMap.computeIfAbsent(mrlId, k -> new LinkedHashSet<>()).add(classification.entryBillNoMap.get(entryId));
            }
        }
        logger.info(String.format("updateActualQtyByOutbill >> merged: mrlCount=%d, mrlDeltaMap=%s", mrlDeltaMap.size(), mrlDeltaMap));

        // The remark is the localized outbill kind followed by the localized audit or unaudit
        // label, and is the same for every item of one call.
        String remarkPrefix = ENTITY_SAL_OUTBILL.equals(entityNumber) ?
                ResManager.loadKDString("销售出库单","PrjDeliveryHelper_14",MODULE_NAME) :
                ResManager.loadKDString("领料出库单","PrjDeliveryHelper_15",MODULE_NAME);
        String remarkSuffix = OPERATE_KEY_AUDIT.equals(operateKey) ?
                ResManager.loadKDString("审核回写","PrjDeliveryHelper_16",MODULE_NAME) :
                ResManager.loadKDString("反审核回写","PrjDeliveryHelper_17",MODULE_NAME);

        List<Map<String, Object>> updateItems = new ArrayList<>(mrlDeltaMap.size());
        for (Map.Entry<Long, BigDecimal> entry : mrlDeltaMap.entrySet()) {
            Long mrlId = entry.getKey();
            BigDecimal deltaQty = entry.getValue();
            Set<String> billNos = mrlBillNosMap.get(mrlId);
            String sourceBillNo = billNos != null ? String.join(",", billNos) : "";

            Map<String, Object> item = new HashMap<>(8);
            item.put("mrlId", mrlId);
            item.put("deltaQty", deltaQty);
            item.put("sourceBillNo", sourceBillNo);
            item.put("remark", remarkPrefix + remarkSuffix);
            updateItems.add(item);
        }
        return updateItems;
    }


    /**
     * Maps sales outbill entry ids to list ids. Charge-off entries are swapped for the entry they
     * reverse before tracing. Each traced node is searched upstream for a contract or order entry,
     * and lists are loaded by source entry id and type. Results are keyed back to the entry that
     * carries the quantity and sign.
     */
    private static Map<Long, Long> traceSaleOutbillToMrl(EntryClassification classification) {
        Map<Long, Long> entryToMrlMap = new HashMap<>();
        if (classification.traceEntryIds.isEmpty()) {
            return entryToMrlMap;
        }

        // Link-tree rows identify their bill type by main table id, so these ids are what
        // findContractOrOrderEntry compares against.
        Long contractMainTableId = EntityMetadataCache.loadMainTableDefine("conm_salcontract").getTableId();
        Long orderMainTableId = EntityMetadataCache.loadMainTableDefine("sm_salorder").getTableId();

        Map<Long, Long> redEntryToSrcEntryMap = classification.redEntryToSrcEntryMap;
        Map<Long, Long> srcEntryToBillMap = classification.srcEntryToBillMap;

        List<Long> effectiveBillIds = new ArrayList<>();
        List<Long> effectiveEntryIds = new ArrayList<>();
        Map<Long, Long> srcEntryToRedEntryMap = new HashMap<>();

        // red entries are replaced by their source entries for tracing; the mapping back is kept
        for (int i = 0; i < classification.traceEntryIds.size(); i++) {
            Long entryId = classification.traceEntryIds.get(i);
            Long billId = classification.traceBillIds.get(i);

            // Example: red entry 50 reversing source entry 20 of bill 2 is traced as (2, 20), and
            // 20 -> 50 is remembered so the result lands on entry 50.
            Long srcEntryId = redEntryToSrcEntryMap.get(entryId);
            if (srcEntryId != null) {
                Long srcBillId = srcEntryToBillMap.get(srcEntryId);
                if (srcBillId != null) {
                    effectiveEntryIds.add(srcEntryId);
                    effectiveBillIds.add(srcBillId);
                    srcEntryToRedEntryMap.put(srcEntryId, entryId);
                    logger.info(String.format("[PrjDelivery] chargeoff replace: redEntryId=%d -> srcBillId=%d, srcEntryId=%d",
                            entryId, srcBillId, srcEntryId));
                } else {
                    effectiveEntryIds.add(entryId);
                    effectiveBillIds.add(billId);
                    logger.warn(String.format("[PrjDelivery] chargeoff: srcEntryId=%d has no srcBillId, fallback to redEntry", srcEntryId));
                }
            } else {
                effectiveEntryIds.add(entryId);
                effectiveBillIds.add(billId);
            }
        }

        // One upstream link node comes back per traced entry; its row id carries the effective
        // entry id used below.
        List<BFRowLinkUpNode> linkUpNodes = loadLinkUpNodes(ENTITY_SAL_OUTBILL, effectiveBillIds, effectiveEntryIds);

        if (linkUpNodes == null || linkUpNodes.isEmpty()) {
            logger.warn(String.format("traceSaleOutbillToMrl >> loadLinkUpNodes returned empty, billIds=%s, entryIds=%s",
                    effectiveBillIds, effectiveEntryIds));
            return entryToMrlMap;
        }

        Map<Long, SourceEntryResult> entryToSourceMap = new HashMap<>();
        Set<Long> contractEntryIds = new HashSet<>();
        Set<Long> orderEntryIds = new HashSet<>();

        for (BFRowLinkUpNode node : linkUpNodes) {
            Long effectiveEntryId = node.getRowId().getEntryId();
            // The first contract or order entry found upstream decides the source; entries with
            // neither are logged and left untraced.
            SourceEntryResult result = findContractOrOrderEntry(node, contractMainTableId, orderMainTableId);
            if (result != null) {
                entryToSourceMap.put(effectiveEntryId, result);
                if (SOURCETYPE_CONTRACT.equals(result.sourceType)) {
                    contractEntryIds.add(result.entryId);
                } else {
                    orderEntryIds.add(result.entryId);
                }
            } else {
                logger.warn(String.format(ResManager.loadKDString("traceSaleOutbillToMrl >> outbillEntryId=%d → 未找到合同/订单节点","PrjDeliveryHelper_19",MODULE_NAME), effectiveEntryId));
            }
        }

        if (contractEntryIds.isEmpty() && orderEntryIds.isEmpty()) {
            logger.warn("traceSaleOutbillToMrl >> no contract/order entries found in trace tree");
            return entryToMrlMap;
        }

        // key: source type + "_" + source entry id
        Map<String, Long> sourceKeyToMrlMap = new HashMap<>();
        // Contract and order lists are loaded in separate queries because the same source entry id
        // can occur under both types.
        if (!contractEntryIds.isEmpty()) {
            Map<Long, Long> contractMrlMap = loadMrlBySourceEntryIds(contractEntryIds, SOURCETYPE_CONTRACT);
            for (Map.Entry<Long, Long> e : contractMrlMap.entrySet()) {
                // Keys look like "A_123" for contract entry 123 and "B_123" for order entry 123,
                // so the two never overwrite each other.
                sourceKeyToMrlMap.put(SOURCETYPE_CONTRACT + "_" + e.getKey(), e.getValue());
            }
        }
        if (!orderEntryIds.isEmpty()) {
            Map<Long, Long> orderMrlMap = loadMrlBySourceEntryIds(orderEntryIds, SOURCETYPE_ORDER);
            for (Map.Entry<Long, Long> e : orderMrlMap.entrySet()) {
                sourceKeyToMrlMap.put(SOURCETYPE_ORDER + "_" + e.getKey(), e.getValue());
            }
        }

        for (Map.Entry<Long, SourceEntryResult> entry : entryToSourceMap.entrySet()) {
            Long effectiveEntryId = entry.getKey();
            SourceEntryResult src = entry.getValue();
            String srcTypeLabel = SOURCETYPE_CONTRACT.equals(src.sourceType) ?
                    ResManager.loadKDString("合同","PrjDeliveryHelper_20",MODULE_NAME) :
                    ResManager.loadKDString("订单","PrjDeliveryHelper_21",MODULE_NAME);
            Long mrlId = sourceKeyToMrlMap.get(src.sourceType + "_" + src.entryId);

            // Swaps a substituted source entry back to the red entry, so the delta uses the red
            // entry's own quantity and sign rather than the original's.
            Long targetEntryId = srcEntryToRedEntryMap.containsKey(effectiveEntryId)
                    ? srcEntryToRedEntryMap.get(effectiveEntryId) : effectiveEntryId;

            // Read only for the log line; the quantity itself is applied later in
            // buildMrlUpdateItems.
            BigDecimal outbillBaseQty = classification.entryBaseQtyMap.get(targetEntryId);
            if (mrlId != null) {
                logger.info(String.format(ResManager.loadKDString("traceSaleOutbillToMrl >> 出库单分录[%1$d] 数量[%4$s] → %2$s分录[%3$d] → MRL[%5$d]","PrjDeliveryHelper_22",MODULE_NAME),
                        targetEntryId, srcTypeLabel, src.entryId,
                        outbillBaseQty == null ? "null" : outbillBaseQty.toPlainString(), mrlId));
                entryToMrlMap.put(targetEntryId, mrlId);
            } else {
                logger.warn(String.format(ResManager.loadKDString("traceSaleOutbillToMrl >> 出库单分录[%1$d] 数量[%4$s] → %2$s分录[%3$d] → 未匹配到MRL","PrjDeliveryHelper_23",MODULE_NAME),
                        targetEntryId, srcTypeLabel, src.entryId,
                        outbillBaseQty == null ? "null" : outbillBaseQty.toPlainString()));
            }
        }
        return entryToMrlMap;
    }

    /**
     * Maps material-issue outbill entry ids to list ids. It uses the same charge-off substitution
     * as the sales path, but takes the list bill id straight from the upstream link tree, with no
     * source-entry lookup.
     */
    private static Map<Long, Long> traceMatIssueOutbillToMrl(EntryClassification classification) {
        Map<Long, Long> entryToMrlMap = new HashMap<>();
        if (classification.traceEntryIds.isEmpty()) {
            return entryToMrlMap;
        }

        // Link-tree nodes whose row belongs to this main table are requirement-list rows.
        Long mrlMainTableId = EntityMetadataCache.loadMainTableDefine(MRL_ENTITY).getTableId();

        Map<Long, Long> redEntryToSrcEntryMap = classification.redEntryToSrcEntryMap;
        Map<Long, Long> srcEntryToBillMap = classification.srcEntryToBillMap;

        List<Long> effectiveBillIds = new ArrayList<>();
        List<Long> effectiveEntryIds = new ArrayList<>();
        Map<Long, Long> srcEntryToRedEntryMap = new HashMap<>();

        for (int i = 0; i < classification.traceEntryIds.size(); i++) {
            Long entryId = classification.traceEntryIds.get(i);
            Long billId = classification.traceBillIds.get(i);

            Long srcEntryId = redEntryToSrcEntryMap.get(entryId);
            if (srcEntryId != null) {
                Long srcBillId = srcEntryToBillMap.get(srcEntryId);
                if (srcBillId != null) {
                    effectiveEntryIds.add(srcEntryId);
                    effectiveBillIds.add(srcBillId);
                    srcEntryToRedEntryMap.put(srcEntryId, entryId);
                    logger.info(String.format("[PrjDelivery] chargeoff replace(mat): redEntryId=%d -> srcBillId=%d, srcEntryId=%d",
                            entryId, srcBillId, srcEntryId));
                } else {
                    effectiveEntryIds.add(entryId);
                    effectiveBillIds.add(billId);
                    logger.warn(String.format("[PrjDelivery] chargeoff(mat): srcEntryId=%d has no srcBillId, fallback to redEntry", srcEntryId));
                }
            } else {
                effectiveEntryIds.add(entryId);
                effectiveBillIds.add(billId);
            }
        }

        List<BFRowLinkUpNode> linkUpNodes = loadLinkUpNodes(ENTITY_MAT_ISSUE_OUTBILL, effectiveBillIds, effectiveEntryIds);

        if (linkUpNodes == null || linkUpNodes.isEmpty()) {
            logger.warn(String.format("traceMatIssueOutbillToMrl >> loadLinkUpNodes returned empty, billIds=%s, entryIds=%s",
                    effectiveBillIds, effectiveEntryIds));
            return entryToMrlMap;
        }

        for (BFRowLinkUpNode node : linkUpNodes) {
            Long effectiveEntryId = node.getRowId().getEntryId();
            // Returns the list's bill id, which is the id batchUpdateActualQty expects.
            Long mrlId = findMrlBillId(node, mrlMainTableId);

            Long targetEntryId = srcEntryToRedEntryMap.containsKey(effectiveEntryId)
                    ? srcEntryToRedEntryMap.get(effectiveEntryId) : effectiveEntryId;

            if (mrlId != null) {
                logger.info(String.format(ResManager.loadKDString("traceMatIssueOutbillToMrl >> 出库单分录[%1$d] → MRL[%2$d]","PrjDeliveryHelper_24",MODULE_NAME), targetEntryId, mrlId));
                entryToMrlMap.put(targetEntryId, mrlId);
            } else {
                logger.warn(String.format(ResManager.loadKDString("traceMatIssueOutbillToMrl >> 出库单分录[%d] → 未找到MRL","PrjDeliveryHelper_25",MODULE_NAME), targetEntryId));
            }
        }
        return entryToMrlMap;
    }

    /**
     * The two arrays must stay index-aligned: position i is an entry and the bill that owns it.
     */
    private static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, List<Long> billIds, List<Long> entryIds) {
        Long[] billIdArr = billIds.toArray(new Long[0]);
        Long[] entryIdArr = entryIds.toArray(new Long[0]);

        return BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, ENTRY_KEY_BILLENTRY, billIdArr, entryIdArr, null);
    }

    /**
     * Finds lists by the contract or order entry they were built from. If several lists share one
     * source entry id, the one loaded last wins the map slot.
     */
    private static Map<Long, Long> loadMrlBySourceEntryIds(Set<Long> sourceEntryIds, String sourceType) {
        Map<Long, Long> sourceEntryToMrlMap = new HashMap<>();
        QFilter entryFilter = new QFilter("sourceentryid", "in", sourceEntryIds);
        QFilter typeFilter = new QFilter("sourcetype", "=", sourceType);

        DynamicObject[] mrlRecords = BusinessDataServiceHelper.load(MRL_ENTITY, "id,sourceentryid", new QFilter[]{entryFilter, typeFilter});

        if (mrlRecords == null || mrlRecords.length == 0) {
            logger.warn(String.format("loadMrlBySourceEntryIds >> no MRL found for sourcetype=%s, sourceentryids=%s",
                    sourceType, sourceEntryIds));
            return sourceEntryToMrlMap;
        }

        for (DynamicObject mrl : mrlRecords) {
            Long mrlId = (Long) mrl.getPkValue();
            Object sourceEntryIdObj = mrl.get("sourceentryid");
            // A null or non-numeric source entry id cannot be matched and is skipped.
            Long sourceEntryId = sourceEntryIdObj instanceof Number ? ((Number) sourceEntryIdObj).longValue() : null;
            if (sourceEntryId != null) {
                sourceEntryToMrlMap.put(sourceEntryId, mrlId);
            }
        }
        return sourceEntryToMrlMap;
    }

    /**
     * Searches the upstream tree level by level; on the first level with a match the first
     * order or contract node wins, otherwise the search goes on in each source node.
     */
    private static SourceEntryResult findContractOrOrderEntry(BFRowLinkUpNode node, Long contractMainTableId, Long orderMainTableId) {
        // A node without upstream rows ends this branch of the search.
        Map<BFRowId, BFRowLinkUpNode> sNodes = node.getSNodes();
        if (sNodes == null || sNodes.isEmpty()) {
            return null;
        }

        SourceEntryResult firstMatch = null;
        int matchCount = 0;
        List<String> matchDetails = new ArrayList<>();

        for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
            BFRowId srcRowId = entry.getKey();
            Long srcMainTableId = srcRowId.getMainTableId();

            // Order is tested before contract, but a row has one main table id, so the test order
            // only matters for labelling.
            if (orderMainTableId.equals(srcMainTableId)) {
                matchCount++;
                matchDetails.add("order=" + srcRowId.getEntryId());
                if (firstMatch == null) {
                    firstMatch = new SourceEntryResult(srcRowId.getEntryId(), SOURCETYPE_ORDER);
                }
            } else if (contractMainTableId.equals(srcMainTableId)) {
                matchCount++;
                matchDetails.add("contract=" + srcRowId.getEntryId());
                if (firstMatch == null) {
                    firstMatch = new SourceEntryResult(srcRowId.getEntryId(), SOURCETYPE_CONTRACT);
                }
            }
        }

        // Several candidates on one level are logged, and the first met in the map's iteration
        // order is kept.
        if (matchCount > 1 && firstMatch != null) {
            logger.warn(String.format(ResManager.loadKDString("findContractOrOrderEntry >> 当前层发现%1$d个候选来源节点[%2$s]，优先使用：%3$s[%4$d]","PrjDeliveryHelper_26",MODULE_NAME),
                    matchCount, String.join(",", matchDetails), firstMatch.sourceType, firstMatch.entryId));
        }

        if (firstMatch != null) {
            return firstMatch;
        }

        // Nothing matched on this level, so each upstream node is searched in turn, and its whole
        // subtree is explored before the next sibling is tried.
        for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
            SourceEntryResult found = findContractOrOrderEntry(entry.getValue(), contractMainTableId, orderMainTableId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Same search shape as findContractOrOrderEntry, but it looks for requirement-list rows and
     * returns their bill id. A direct source wins over anything deeper.
     */
    private static Long findMrlBillId(BFRowLinkUpNode node, Long mrlMainTableId) {
        Map<BFRowId, BFRowLinkUpNode> sNodes = node.getSNodes();
        if (sNodes == null || sNodes.isEmpty()) {
            return null;
        }

        Long firstMatch = null;
        int matchCount = 0;
        List<Long> matchBillIds = new ArrayList<>();

        for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
            BFRowId srcRowId = entry.getKey();
            if (mrlMainTableId.equals(srcRowId.getMainTableId())) {
                matchCount++;
                matchBillIds.add(srcRowId.getBillId());
                if (firstMatch == null) {
                    firstMatch = srcRowId.getBillId();
                }
            }
        }

        // Several list candidates on one level are logged, and the first in iteration order is
        // used.
        if (matchCount > 1) {
            logger.warn(String.format(ResManager.loadKDString("findMrlBillId >> 当前层发现%1$d个MRL候选节点[%2$s]，优先使用：%3$d","PrjDeliveryHelper_27",MODULE_NAME),
                    matchCount, matchBillIds, firstMatch));
        }

        if (firstMatch != null) {
            return firstMatch;
        }

        // Depth-first into each source node; the first subtree that yields a list id stops the
        // search.
        for (Map.Entry<BFRowId, BFRowLinkUpNode> entry : sNodes.entrySet()) {
            Long found = findMrlBillId(entry.getValue(), mrlMainTableId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void diagnoseBotpUpstream(String entityNumber, List<Long> billIds, List<Long> entryIds,
                                             Long contractMainTableId, Long orderMainTableId) {
        Long[] billIdArr = billIds.toArray(new Long[0]);
        Long[] entryIdArr = entryIds.toArray(new Long[0]);

        try {
            Map<Long, List<BFRow>> dirtSourceMap = BFTrackerServiceHelper.findDirtSourceBills(entityNumber, billIdArr);
            if (dirtSourceMap == null || dirtSourceMap.isEmpty()) {
                logger.warn("diagnoseBotpUpstream >> findDirtSourceBills returned empty");
            } else {
                logger.warn(String.format("diagnoseBotpUpstream >> findDirtSourceBills returned %d bills:", dirtSourceMap.size()));
                for (Map.Entry<Long, List<BFRow>> entry : dirtSourceMap.entrySet()) {
                    for (BFRow row : entry.getValue()) {
                        logger.warn(String.format("  billId=%d, row=%s", entry.getKey(), row));
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("diagnoseBotpUpstream >> findDirtSourceBills exception: " + e.getMessage());
        }

        try {
            List<BFRow> sourceRows = BFTrackerServiceHelper.loadSourceRowIds(entityNumber, ENTRY_KEY_BILLENTRY, billIdArr, entryIdArr, null);
            if (sourceRows == null || sourceRows.isEmpty()) {
                logger.warn("diagnoseBotpUpstream >> loadSourceRowIds returned empty");
            } else {
                logger.warn(String.format("diagnoseBotpUpstream >> loadSourceRowIds returned %d rows:", sourceRows.size()));
                for (BFRow row : sourceRows) {
                    logger.warn(String.format("  row=%s", row));
                }
            }
        } catch (Exception e) {
            logger.warn("diagnoseBotpUpstream >> loadSourceRowIds exception: " + e.getMessage());
        }

        try {
            Map<Long, List<BFRow>> dirtTargetMap = BFTrackerServiceHelper.findDirtTargetBills(entityNumber, billIdArr);
            if (dirtTargetMap == null || dirtTargetMap.isEmpty()) {
                logger.warn("diagnoseBotpUpstream >> findDirtTargetBills returned empty");
            } else {
                logger.warn(String.format("diagnoseBotpUpstream >> findDirtTargetBills returned %d bills:", dirtTargetMap.size()));
                for (Map.Entry<Long, List<BFRow>> entry : dirtTargetMap.entrySet()) {
                    for (BFRow row : entry.getValue()) {
                        logger.warn(String.format("  billId=%d, row=%s", entry.getKey(), row));
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("diagnoseBotpUpstream >> findDirtTargetBills exception: " + e.getMessage());
        }

        try {
            DataSet ds = QueryServiceHelper.queryDataSet("PrjDeliveryHelper_diagnose",
                    entityNumber,
                    "id,billentry.id,billentry.fsrcbillid,billentry.fsrcbillentryid",
                    new QFilter[]{new QFilter("id", "in", billIds)},
                    "");
            if (ds != null && ds.hasNext()) {
                logger.warn("diagnoseBotpUpstream >> fsrcbillid/fsrcbillentryid from entries:");
                while (ds.hasNext()) {
                    Row r = ds.next();
                    logger.warn(String.format("  id=%s, entryId=%s, fsrcbillid=%s, fsrcbillentryid=%s",
                            r.get(0), r.get(1), r.get(2), r.get(3)));
                }
            } else {
                logger.warn("diagnoseBotpUpstream >> fsrcbillid/fsrcbillentryid query returned empty");
            }
        } catch (Exception e) {
            logger.warn("diagnoseBotpUpstream >> fsrcbillid query exception: " + e.getMessage());
        }
    }

    /**
     * Copies the new actual and remaining quantities onto every batch-list entry that references
     * an updated list. Batch bills are saved only when at least one entry changed.
     */
    private static void syncToMrlBatch(Set<Long> updatedMrlIds, DynamicObject[] mrlBills) {
        // The filter on an entry field returns whole batch bills that have any matching entry;
        // updateBatchEntries skips their other entries.
        QFilter batFilter = new QFilter("entryentity.singlebill", "in", updatedMrlIds);
        DynamicObject[] batBills = BusinessDataServiceHelper.load(MRL_BAT_ENTITY,
                "id,entryentity.id,entryentity.singlebill,entryentity.actualqty,entryentity.remainqty",
                new QFilter[]{batFilter});

        if (batBills == null || batBills.length == 0) {
            logger.info("syncToMrlBatch >> no related batch bills found, skip");
            return;
        }

        // Values come from the in-memory list bills, which already hold the quantities
        // executeMrlUpdate just set.
        Map<Long, BigDecimal[]> mrlQtyMap = buildMrlQtyMap(updatedMrlIds, mrlBills);
        int syncCount = updateBatchEntries(batBills, mrlQtyMap);

        if (syncCount > 0) {
            SaveServiceHelper.update(batBills);
            logger.info(String.format("syncToMrlBatch >> synced: batBillCount=%d, batEntryCount=%d", batBills.length, syncCount));
        } else {
            logger.info("syncToMrlBatch >> no batch entries matched, skip save");
        }
    }

    /**
     * Maps each updated list id to {actualqty, remainqty}.
     */
    private static Map<Long, BigDecimal[]> buildMrlQtyMap(Set<Long> updatedMrlIds, DynamicObject[] mrlBills) {
        Map<Long, BigDecimal[]> mrlQtyMap = new HashMap<>(updatedMrlIds.size());
        for (DynamicObject mrl : mrlBills) {
            Long mrlId = (Long) mrl.getPkValue();
            if (updatedMrlIds.contains(mrlId)) {
                BigDecimal actualQty = mrl.getBigDecimal("actualqty");
                BigDecimal remainQty = mrl.getBigDecimal("remainqty");
                // Null quantities are stored as zero, so batch entries never receive null.
                mrlQtyMap.put(mrlId, new BigDecimal[]{actualQty != null ? actualQty : BigDecimal.ZERO, remainQty != null ? remainQty : BigDecimal.ZERO});
            }
        }
        return mrlQtyMap;
    }

    /**
     * Entries without a referenced list, with a non-numeric key, or pointing at a list not updated
     * in this call are left untouched. Returns the number of entries changed.
     */
    private static int updateBatchEntries(DynamicObject[] batBills, Map<Long, BigDecimal[]> mrlQtyMap) {
        int syncCount = 0;
        for (DynamicObject batBill : batBills) {
            DynamicObjectCollection batEntries = batBill.getDynamicObjectCollection("entryentity");
            if (batEntries == null) {
                continue;
            }
            for (DynamicObject batEntry : batEntries) {
                DynamicObject singlebill = batEntry.getDynamicObject("singlebill");
                if (singlebill == null) {
                    continue;
                }
                Object singlebillPk = singlebill.getPkValue();
                Long mrlId = singlebillPk instanceof Number ? ((Number) singlebillPk).longValue() : null;
                if (mrlId == null) {
                    continue;
                }
                BigDecimal[] qtyPair = mrlQtyMap.get(mrlId);
                if (qtyPair == null) {
                    continue;
                }
                batEntry.set("actualqty", qtyPair[0]);
                batEntry.set("remainqty", qtyPair[1]);
                syncCount++;
            }
        }
        return syncCount;
    }

    /**
     * Common result shape for both entry points: success flag, message, totalCount, successCount
     * and a list of failure maps, each with mrlId and reason.
     */
    static Map<String, Object> buildResult(boolean success, String message, int totalCount,
                                   int successCount, List<Map<String, Object>> failItems) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("message", message);
        result.put("totalCount", totalCount);
        result.put("successCount", successCount);
        result.put("failItems", failItems);
        return result;
    }

    /**
     * Reads one property of a referenced object for logging. A missing reference, a missing value
     * or any exception yields an empty string.
     */
    private static String getRefFieldStr(DynamicObject obj, String refField, String property) {
        try {
            Object ref = obj.get(refField);
            if (!(ref instanceof DynamicObject)) {
                return "";
            }
            Object val = ((DynamicObject) ref).get(property);
            return val != null ? val.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A Long is returned as is; other values are parsed from their text. Integer 5 gives 5, while
     * "1.0" or "x" give null.
     */
    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        try {
            return Long.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null or unparsable value gives zero instead of failing. Integer 3 gives 3, and "x" gives
     * 0.
     */
    static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * One flattened outbill entry row with its bill's header values, as read by loadOutbills.
     */
    private static class OutbillEntryRow {
        final Long billId;
        final String billNo;
        final long biztypeId;
        final Long entryId;
        final BigDecimal baseqty;
        final boolean isChargeOff;
        final Long srcBillId;
        final Long srcBillEntryId;

        OutbillEntryRow(Long billId, String billNo, long biztypeId, Long entryId, BigDecimal baseqty,
                        boolean isChargeOff, Long srcBillId, Long srcBillEntryId) {
            this.billId = billId;
            this.billNo = billNo;
            this.biztypeId = biztypeId;
            this.entryId = entryId;
            this.baseqty = baseqty;
            this.isChargeOff = isChargeOff;
            this.srcBillId = srcBillId;
            this.srcBillEntryId = srcBillEntryId;
        }
    }

    private static class EntryClassification {
        /**
         * Entry id to base quantity. Insertion order follows the query, so logTraceResult reports
         * entries in load order.
         */
        final Map<Long, BigDecimal> entryBaseQtyMap = new LinkedHashMap<>();
        /**
         * Entry id to +1 or -1 from determineSignFactor; buildMrlUpdateItems negates the quantity
         * when the sign is not positive.
         */
        final Map<Long, Integer> entrySignMap = new HashMap<>();
        final Map<Long, String> entryBillNoMap = new HashMap<>();
        /**
         * Parallel lists: index i holds an entry to trace and its own bill id.
         */
        final List<Long> traceBillIds = new ArrayList<>();
        final List<Long> traceEntryIds = new ArrayList<>();
        /**
         * Red entry id to the source entry it reverses, and that source entry id to its bill. The
         * two maps are filled together.
         */
        final Map<Long, Long> redEntryToSrcEntryMap = new HashMap<>();
        final Map<Long, Long> srcEntryToBillMap = new HashMap<>();
        /**
         * Counts are per bill, not per entry, and each bill lands in exactly one of the three.
         */
        int normalCount;
        int returnCount;
        int skippedCount;
    }

    /**
     * Upstream match for a sales entry: the contract or order entry id, and "A" or "B" telling
     * which.
     */
    private static class SourceEntryResult {
        final Long entryId;
        final String sourceType;

        SourceEntryResult(Long entryId, String sourceType) {
            this.entryId = entryId;
            this.sourceType = sourceType;
        }
    }
}
