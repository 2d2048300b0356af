/*
 * Records project ship and return operations as log rows so that the same source entry cannot be
 * processed twice while an earlier run is still open. A caller first builds one draft log per
 * detail row with buildPreLogs and checks hasOngoingOperations against stored logs that have not
 * ended. After the business step, the caller sets each log's status and result by index range, by
 * source-bill group, or for all logs. It then persists them with batchSaveLogs in a separate
 * transaction. ensureLogsEnded closes any log still left open.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目发货/退货幂等日志辅助工具。
 * <p>
 * 提供"先写日志再执行业务"的分阶段模式：
 * <ul>
 *   <li>阶段1：{@link #buildPreLogs} 构建日志草稿 + {@link #hasOngoingOperations} 全局重复校验</li>
 *   <li>阶段2：根据业务（下推/保存/金额计算）结果
 *       通过 {@link #markLogsFailed} / {@link #markAllLogsFailed} / {@link #completeLogsWithTarget} /
 *       {@link #completeAllLogs} / {@link #markPartialFailureLogs} 更新日志状态</li>
 *   <li>阶段3：{@link #batchSaveLogs} 在独立事务中保存日志；
 *       {@link #ensureLogsEnded} 作为安全网，防止日志一直 opstatus==start</li>
 * </ul>
 */
public class PrjShipLogHelper {

    private static final Log logger = LogFactory.getLog(PrjShipLogHelper.class);

    /** 发货操作类型常量 */
    public static final String OPERATE_SHIP = "ship";
    /** 退货操作类型常量 */
    public static final String OPERATE_RETURN = "return";

    /**
     * 失败环节名称，配合 {@link #wrapStep} 使用。
     */
    public static String stepPush() {
        // Step names are localized strings. Pass them as the step argument of wrapStep so the
        // failure reason shows which stage failed.
        return ResManager.loadKDString("下推", "PrjShipLogHelper_2", "mmc-pmts-business", new Object[0]);
    }

    public static String stepSave() {
        return ResManager.loadKDString("保存", "PrjShipLogHelper_3", "mmc-pmts-business", new Object[0]);
    }

    public static String stepCalc() {
        return ResManager.loadKDString("金额计算", "PrjShipLogHelper_4", "mmc-pmts-business", new Object[0]);
    }

    private PrjShipLogHelper() {
    }

    // ==================== 环节信息包装 ====================

    /**
     * 将环节名称包装为【步骤环节】信息前缀。
     * 格式：[环节名] 错误信息
     *
     * @param step        环节名称
     * @param failReason 失败原因
     * @return 格式化后的完整信息
     */
    public static String wrapStep(String step, String failReason) {
        // For example, wrapStep("Save", "qty short") gives "[Save] qty short", while a null or
        // empty reason gives just "[Save]".
        if (failReason != null && !failReason.isEmpty()) {
            return "[" + step + "] " + failReason;
        }
        return "[" + step + "]";
    }

    // ==================== 阶段1：准备 ====================

    /**
     * 阶段1：构建日志草稿。
     * <p>
     * 为每条明细行构建一条日志 DynamicObject，状态设为 start，结果为空。
     *
     * @param operateType     操作类型（ship/return）
     * @param entryDetails    每条明细的参数 Map 列表（projectId/wbsId/materialId/operateQty/srcBillId 等）
     * @return 日志 DynamicObject 列表，与 entryDetails 索引一一对应；空输入返回空列表
     */
    public static List<DynamicObject> buildPreLogs(String operateType, List<Map<String, Object>> entryDetails) {
        // An empty result keeps the caller's index alignment valid, because the log list always
        // has the same length as the detail list.
        if (entryDetails == null || entryDetails.isEmpty()) {
            return new ArrayList<>(0);
        }

        // The trace id, user name and timestamp are read once and shared by every log in the
        // batch, so all rows from one call can be grouped together.
        String traceId = getTraceId();
        String userName = getUserName();
        Date opDate = new Date();

        List<DynamicObject> logs = new ArrayList<>(entryDetails.size());
        for (Map<String, Object> detail : entryDetails) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pmts_prjship_log");

            log.set("username", userName);
            log.set("opname", operateType);
            log.set("opdesc", getOpDesc(operateType));
            log.set("opdate", opDate);
            log.set("traceid", traceId);
            // Logs start as "start" with an empty result. ensureLogsEnded treats an empty result
            // as a failure if nothing updates the log later.
            log.set("opstatus", "start");
            log.set("operateresult", "");

            // 业务参数冗余
            log.set("projectid", toLong(detail.get("projectId")));
            log.set("projectnumber", toStr(detail.get("projectNumber")));
            log.set("projectname", toStr(detail.get("projectName")));
            log.set("wbsid", toLong(detail.get("wbsId")));
            log.set("wbsnumber", toStr(detail.get("wbsNumber")));
            log.set("wbsname", toStr(detail.get("wbsName")));
            log.set("materialid", toLong(detail.get("materialId")));
            log.set("materialnumber", toStr(detail.get("materialNumber")));
            log.set("materialname", toStr(detail.get("materialName")));
            log.set("mrlbillno", toStr(detail.get("mrlBillNo")));
            log.set("operateqty", detail.get("operateQty"));

            // 源单信息
            log.set("srcbilltype", toStr(detail.get("srcBillType")));
            log.set("srcbillno", toStr(detail.get("srcBillNo")));
            log.set("srcbillid", toLong(detail.get("srcBillId")));
            log.set("srcentryseq", toLong(detail.get("srcEntrySeq")));
            log.set("srcentryid", toLong(detail.get("srcEntryId")));

            logs.add(log);
        }
        return logs;
    }

    /**
     * 校验是否有未结束的同操作类型日志（关键幂等检查）。
     * <p>
     * 查询日志表中是否存在 opname == operateType 且 opstatus != end 的记录，
     * 并与传入的明细集合做交集匹配。若交集非空，说明该源单上有正在进行的操作，
     * 不允许本次重复执行。匹配维度为源单三元组（srcbilltype + srcbillid + srcentryid）。
     * <p>
     * 注：使用 operateType 而非 opdesc，因为 opdesc 来源于 ResManager.loadKDString，与语言相关。
     *
     * @param operateType     操作类型（ship/return，来自 {@link #OPERATE_SHIP}/{@link #OPERATE_RETURN}）
     * @param allEntryDetails 全部明细 Map 列表（比较 srcBillType+srcBillId+srcEntryId）
     * @return true 表示存在未结束日志，应拒绝执行
     */
    public static boolean hasOngoingOperations(String operateType, List<Map<String, Object>> allEntryDetails) {
        // Nothing to compare means there is no conflict. This path also skips the database query.
        if (allEntryDetails == null || allEntryDetails.isEmpty()) {
            return false;
        }

        // 查询未结束的同类型日志的源单三元组集合
        QFilter opFilter = new QFilter("opname", "=", operateType);
        // Any status other than "end" counts as ongoing, which includes "start".
        QFilter statusFilter = new QFilter("opstatus", "!=", "end");
        String selectFields = "srcbilltype,srcbillid,srcentryid";

        Set<String> ongoingKeys = new HashSet<>();
        // The try-with-resources block closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(PrjShipLogHelper.class.getSimpleName(),
                "pmts_prjship_log", selectFields, new QFilter[]{opFilter, statusFilter}, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // Keys are compared by their string form, so a stored Long 100 and a detail value
                // "100" match. For example, a row with type "X", id 100 and entry 0 gives
                // "X|100|0", which a detail with type "X", id 100 and a null entry id also
                // produces.
                String key = coalesceKey(
                        row.get("srcbilltype"),
                        row.get("srcbillid"),
                        row.get("srcentryid")
                );
                ongoingKeys.add(key);
            }
        }

        // No open logs of this type means no detail can overlap, so the per-detail loop is
        // skipped.
        if (ongoingKeys.isEmpty()) {
            return false;
        }

        // 逐条检查本次明细是否与未结束日志的源单三元组重叠
        for (Map<String, Object> detail : allEntryDetails) {
            // The type is taken as buildPreLogs stores it, so a null type matches its stored "".
            String key = coalesceKey(
                    toStr(detail.get("srcBillType")),
                    detail.get("srcBillId"),
                    detail.get("srcEntryId")
            );
            // The method returns on the first overlapping detail. One conflict is enough to reject
            // the whole batch.
            if (ongoingKeys.contains(key)) {
                return true;
            }
        }

        return false;
    }

    // ==================== 阶段2：更新日志 ====================

    /**
     * 阶段2：标记指定索引范围的日志为失败状态。
     * <p>
     * 标记 entryfailreason / opstatus=end / operateresult=0。
     *
     * @param logs        日志列表
     * @param startIdx    起始索引（含）
     * @param endIdx      结束索引（不含）
     * @param failReason  失败原因
     */
    public static void markLogsFailed(List<DynamicObject> logs, int startIdx, int endIdx, String failReason) {
        if (logs == null) {
            return;
        }
        // The range runs from startIdx inclusive to endIdx exclusive, and the upper bound is
        // clamped to the list size. If startIdx is greater than or equal to endIdx, nothing
        // changes.
        for (int i = startIdx; i < endIdx && i < logs.size(); i++) {
            DynamicObject log = logs.get(i);
            log.set("entryfailreason", failReason);
            log.set("opstatus", "end");
            // "0" marks failure, matching the "1" that completeLogsWithTarget writes on success.
            log.set("operateresult", "0");
        }
    }

    /**
     * 阶段2：标记所有日志为失败状态。
     */
    public static void markAllLogsFailed(List<DynamicObject> logs, String failReason) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        markLogsFailed(logs, 0, logs.size(), failReason);
    }

    /**
     * 阶段2：为指定索引范围的日志写入目标单据信息（下推成功后调用）。
     * <p>
     * 按日志的 srcentryid（为 0 时用 srcbillid）匹配目标单据分录中的
     * srcbillentryid / srcbillid 来定位目标单据信息。如果匹配失败，使用第一条目标单据兜底。
     *
     * @param logs            日志列表
     * @param startIdx        起始索引（含）
     * @param endIdx          结束索引（不含）
     * @param targetBills     下推生成的目标单据（含明细）
     * @param tgtBillType     目标单据类型标识
     */
    public static void completeLogsWithTarget(List<DynamicObject> logs, int startIdx, int endIdx,
                                              List<DynamicObject> targetBills, String tgtBillType) {
        // When there are no target bills, the logs stay at "start" and are left for
        // ensureLogsEnded or a failure marker.
        if (logs == null || targetBills == null || targetBills.isEmpty()) {
            return;
        }

        // 按源单 entryId / billId 建立目标单据映射（用于精确匹配）
        Map<Long, Object[]> srcEntryToTarget = new HashMap<>(16);
        for (DynamicObject tgtBill : targetBills) {
            Object tgtBillId = tgtBill.getPkValue();
            String tgtBillNo = tgtBill.getString("billno");
            DynamicObjectCollection tgtEntries = tgtBill.getDynamicObjectCollection("billentry");
            if (tgtEntries != null) {
                for (DynamicObject tgtEntry : tgtEntries) {
                    long srcEntryId = tgtEntry.getLong("srcbillentryid");
                    long matchKey = srcEntryId != 0 ? srcEntryId : tgtEntry.getLong("srcbillid");
                    if (matchKey != 0) {
                        srcEntryToTarget.put(matchKey, new Object[]{
                                tgtBillNo, tgtBillId,
                                tgtEntry.get("seq"), tgtEntry.getPkValue()
                        });
                    }
                }
            }
        }

        // 兜底：第一条目标单据
        DynamicObject firstBill = targetBills.get(0);
        String fallbackBillNo = firstBill.getString("billno");
        Object fallbackBillId = firstBill.getPkValue();

        for (int i = startIdx; i < endIdx && i < logs.size(); i++) {
            DynamicObject log = logs.get(i);
            log.set("tgtbilltype", tgtBillType);

            long srcEntryId = toLong(log.get("srcentryid"));
            // A log with srcentryid 0 never hits the map, because 0 is never stored as a key. It
            // falls through to the srcbillid lookup below.
            Object[] targetInfo = srcEntryToTarget.get(srcEntryId);
            if (targetInfo == null && srcEntryId == 0) {
                // 源分录主键为 0 时回退到源单主键匹配
                long srcBillId = toLong(log.get("srcbillid"));
                if (srcBillId != 0) {
                    targetInfo = srcEntryToTarget.get(srcBillId);
                }
            }

            if (targetInfo != null) {
                log.set("tgtbillno", targetInfo[0]);
                log.set("tgtbillid", targetInfo[1]);
                log.set("tgtentryseq", targetInfo[2]);
                log.set("tgtentryid", targetInfo[3]);
            } else {
                // 兜底
                log.set("tgtbillno", fallbackBillNo);
                log.set("tgtbillid", fallbackBillId);
            }

            // Every log in the range is marked successful, whether it was matched exactly or
            // through the fallback.
            log.set("opstatus", "end");
            log.set("operateresult", "1");
        }
    }

    /**
     * 阶段2：标记所有日志为下推成功，并填入目标单据信息。
     */
    public static void completeAllLogs(List<DynamicObject> logs, List<DynamicObject> targetBills, String tgtBillType) {
        if (logs == null || logs.isEmpty()) {
            return;
        }
        completeLogsWithTarget(logs, 0, logs.size(), targetBills, tgtBillType);
    }

    /**
     * 阶段2：部分失败时，根据按源单分组的执行结果更新相应日志。
     * <p>
     * 失败组标记各自的失败原因，其他组标记回滚提示；无法定位分组时全部标记整体失败原因。
     *
     * @param allLogs             全部日志列表
     * @param groupIndexRanges    按源单分组的索引范围
     * @param failedSrcBillMsgs   失败源单ID -> 失败原因
     * @param srcBillIdToGroupKey 源单ID -> 分组key 映射
     * @param overallError        组执行整体失败时的通用失败原因
     * @param rollbackMsg         同批次其他源单失败导致全组回滚的提示
     */
    public static void markPartialFailureLogs(List<DynamicObject> allLogs,
            Map<String, int[]> groupIndexRanges,
            Map<Long, String> failedSrcBillMsgs,
            Map<Long, String> srcBillIdToGroupKey,
            String overallError,
            String rollbackMsg) {

        // Without per-bill failure details, no group can be singled out, so every log gets the
        // overall error.
        if (failedSrcBillMsgs == null || failedSrcBillMsgs.isEmpty()) {
            // 无部分失败信息，全部标记为整体失败
            markAllLogsFailed(allLogs, overallError);
            return;
        }

        // 确定哪些分组有源单失败
        Set<String> failedGroupKeys = new HashSet<>();
        // The LinkedHashMap merge joins several reasons for one group. For example, failed bills
        // 11 ("A") and 12 ("B") that both map to group g1 give "A; B", in the iteration order of
        // failedSrcBillMsgs.
        Map<String, String> groupReasons = new LinkedHashMap<>();
        for (Map.Entry<Long, String> fEntry : failedSrcBillMsgs.entrySet()) {
            // Failed bill ids that have no group mapping are ignored. srcBillIdToGroupKey must be
            // non-null on this path.
            String gk = srcBillIdToGroupKey.get(fEntry.getKey());
            if (gk != null) {
                failedGroupKeys.add(gk);
                groupReasons.merge(gk, fEntry.getValue(),
                        (a, b) -> a + "; " + b);
            }
        }

        if (failedGroupKeys.isEmpty()) {
            // 无法定位具体分组，将所有日志标记为整体失败
            markAllLogsFailed(allLogs, overallError);
        } else {
            // 按分组标记
            for (Map.Entry<String, int[]> rangeEntry : groupIndexRanges.entrySet()) {
                String gk = rangeEntry.getKey();
                int[] range = rangeEntry.getValue();
                if (failedGroupKeys.contains(gk)) {
                    markLogsFailed(allLogs, range[0], range[1], groupReasons.get(gk));
                } else {
                    markLogsFailed(allLogs, range[0], range[1], rollbackMsg);
                }
            }
        }
    }

    // ==================== 阶段3：终结保证 ====================

    /**
     * 阶段3：终结保证。确保日志最终状态不是 opstatus==start。
     * <p>
     * 如果发现未结束的日志，将其标记为 end，未设置结果的标记为失败，并保存日志。
     */
    public static void ensureLogsEnded(List<DynamicObject> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }

        boolean needSave = false;
        for (DynamicObject log : logs) {
            String opstatus = log.getString("opstatus");
            // Only logs that are not yet "end" are touched. A result already set to "1" or "0" is
            // kept.
            if (!"end".equals(opstatus)) {
                log.set("opstatus", "end");
                // 未设置过结果时视为失败
                String result = log.getString("operateresult");
                if (result == null || result.isEmpty()) {
                    log.set("operateresult", "0");
                }
                needSave = true;
            }
        }

        // The save runs only if at least one log was changed here, which avoids a redundant write
        // after normal completion.
        if (needSave) {
            batchSaveLogs(logs);
        }
    }

    // ==================== 保存 ====================

    /**
     * 批量保存日志（独立事务）。
     * <p>
     * 使用 TX.requiresNew() 确保日志保存不受主事务回滚影响。
     * 保存失败仅记录 error 日志不抛异常。
     */
    public static void batchSaveLogs(List<DynamicObject> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }

        // A new transaction keeps the log rows independent of the caller's transaction. A save
        // failure rolls back only this inner transaction and is logged, not rethrown, so the
        // business flow continues.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                h.markRollback();
                logger.error("批量保存发货日志失败", ex);
            }
        }
    }

    // ==================== 内部辅助方法 ====================

    private static String getTraceId() {
        // Any failure to read the request context yields "", so log building never fails on a
        // missing context.
        try {
            RequestContext context = RequestContext.get();
            if (context == null) {
                return "";
            }
            String traceId = context.getTraceId();
            return traceId != null ? traceId : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String getUserName() {
        try {
            RequestContext context = RequestContext.get();
            if (context == null) {
                return "";
            }
            String userName = context.getUserName();
            return userName != null ? userName : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 构建用于重复校验比较的源单三元组复合键。
     * 使用类型 + ID + 分录 ID 组合，避免不同单据类型的相同 ID 误匹配。
     */
    private static String coalesceKey(Object srcBillType, Object srcBillId, Object srcEntryId) {
        // Nulls become "0". For example, type "B", id 5 and a null entry id give "B|5|0".
        return Objects.toString(srcBillType, "0")
                + "|" + Objects.toString(srcBillId, "0")
                + "|" + Objects.toString(srcEntryId, "0");
    }

    private static String getOpDesc(String operateType) {
        if (OPERATE_SHIP.equals(operateType)) {
            return ResManager.loadKDString("发货", "PrjShipLogHelper_6", "mmc-pmts-business", new Object[0]);
        }
        if (OPERATE_RETURN.equals(operateType)) {
            return ResManager.loadKDString("退货", "PrjShipLogHelper_5", "mmc-pmts-business", new Object[0]);
        }
        // Unknown operation types use the raw type string as the description.
        return operateType;
    }

    /**
     * Conversion examples: 42L gives 42, " 42 " gives 42, "abc" or "" gives 0, and a DynamicObject
     * gives its numeric primary key, or 0 if that key is not numeric.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        try {
            String str = value.toString().trim();
            if (str.isEmpty()) {
                return 0L;
            }
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String toStr(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

}
