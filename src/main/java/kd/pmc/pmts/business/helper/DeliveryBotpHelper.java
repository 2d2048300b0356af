/*
 * Runs BOTP conversions from a source bill type to a target bill type and, depending on the entry
 * point, carries the generated bills through save, submit and audit, reporting every outcome as a
 * PushResult rather than an exception. Every push goes through pushBills, which first deletes
 * unaudited targets already derived from the same source bills, then converts with a report that
 * loadTargetBills and buildDetailedFailResult read. Operations run in the fixed order save,
 * submit, audit on one shared array. The pushOnly variants persist nothing but clear stored
 * records with colliding IDs, leaving saving to saveForDtxWithResult in its own transaction.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 项目-交货通知BOTP下推公共工具类
 *
 * <p>封装BOTP下推的核心操作：下推→保存→提交→审核</p>
 */
public class DeliveryBotpHelper {

    private static final Log logger = LogFactory.getLog(DeliveryBotpHelper.class);

    // ======================== 实体编码常量 ========================

    /** 交货通知实体编码 */
    public static final String ENTITY_DELIVER_NOTICE = "sm_delivernotice";

    /** 销售退货申请实体编码 */
    public static final String ENTITY_SAL_RETURN_REQ = "sm_returnapply";

    /** 销售出库单实体编码 */
    public static final String ENTITY_SAL_OUTBILL = "im_saloutbill";

    /** 领料出库单实体编码 */
    public static final String ENTITY_MAT_ISSUEBILL = "im_materialreqoutbill";

    /** 领料申请单实体编码 */
    public static final String ENTITY_MAT_REQBILL = "im_materialreqbill";

    /** 销售合同实体编码 */
    public static final String ENTITY_SAL_CONTRACT = "conm_salcontract";

    /** 销售订单实体编码 */
    public static final String ENTITY_SAL_ORDER = "sm_salorder";

    /** 物料需求清单实体编码 */
    public static final String ENTITY_MAT_REQ_LIST = "pmts_materialreqlist";

    // ======================== BOTP规则ID常量 ========================

    /** 销售合同→交货通知 规则ID */
    public static final String RULE_SALCONTRACT_TO_DELIVERNOTICE = "2458847701144480768";

    /** 销售合同→销售退货申请 规则ID */
    public static final String RULE_SALCONTRACT_TO_RETURNREQ = "2458908632578785280";

    /** 销售订单→交货通知 规则ID */
    public static final String RULE_SALORDER_TO_DELIVERNOTICE = "2479031935192559616";

    /** 销售订单→销售退货申请 规则ID */
    public static final String RULE_SALORDER_TO_RETURNREQ = "2479050358387666944";

    /** 物料需求清单→领料申请单 规则ID */
    public static final String RULE_MATREQLIST_TO_MATREQBILL = "2454547680156825600";

    /** 领料出库单→领料出库单 规则ID */
    public static final String RULE_ISSUEBILL_TO_ISSUEBILL = "716501354859765760";

    /** 销售出库单→销售出库单 规则ID */
    public static final String RULE_SALOUTBILL_TO_SALOUTBILL = "705622291240812544";

    // ======================== 操作参数Key ========================

    /** 项目单据间推送标识 */
    public static final String OPTION_FROM_PRJ_DELIVERY = "from_prj_delivery";


    /**
     * Holds only static members and a nested result type, so it is never instantiated.
     */
    private DeliveryBotpHelper() {
    }

    // ======================== 公共方法 ========================

    /**
     * 下推结果载体
     *
     * <ul>
     *     <li>成功：{@code success=true}</li>
     *     <li>整单失败：{@code success=false}，{@code targetBills=[]}</li>
     *     <li>部分成功：{@code success=false}，{@code targetBills} 含已生成的目标单据</li>
     * </ul>
     */
    public static class PushResult {
        /**
         * True only when created through ok; both fail factories set it to false.
         */
        private final boolean success;
        /**
         * Empty string on success; on failure a localized message, or the exception text when one
         * was caught.
         */
        private final String errorMessage;
        /** 已生成的目标单据（部分成功时非空，整单失败时为空列表） */
        private final List<DynamicObject> targetBills;
        /** 失败源单据ID → 错误信息 */
        private final Map<Long, String> failedSrcBillMessages;

        /**
         * Private so results come only from ok and fail; null collections are swapped for
         * immutable empty ones, so getters never return null and callers must not add to the
         * returned defaults.
         */
        private PushResult(boolean success, String errorMessage,
                List<DynamicObject> targetBills, Map<Long, String> failedSrcBillMessages) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.targetBills = targetBills != null ? targetBills : Collections.emptyList();
            this.failedSrcBillMessages =
                    failedSrcBillMessages != null ? failedSrcBillMessages : Collections.emptyMap();
        }

        public boolean isSuccess() {
            return success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public List<DynamicObject> getTargetBills() {
            return targetBills;
        }

        public Map<Long, String> getFailedSrcBillMessages() {
            return failedSrcBillMessages;
        }

        /** 是否部分成功（失败但 targetBills 非空） */
        public boolean isPartialFailure() {
            // Example: a push where two of three source bills converted yields success=false with
            // two target bills, so this returns true; fail(String) always has an empty list and
            // returns false.
            return !success && !targetBills.isEmpty();
        }

        /** 整单失败 */
        static PushResult fail(String errorMessage) {
            // Used when no targets are carried at all, such as an empty selection, a failed save,
            // submit or audit, or a caught exception.
            return new PushResult(false, errorMessage, null, null);
        }

        /** 失败但保留已生成的部分目标单据 */
        static PushResult fail(String errorMessage,
                List<DynamicObject> partialTargetBills,
                Map<Long, String> failedSrcBillMessages) {
            // Only buildDetailedFailResult calls this, passing whatever targets the conversion
            // still produced and the failure message per source bill ID.
            return new PushResult(false, errorMessage, partialTargetBills,
                    failedSrcBillMessages);
        }

        static PushResult ok(List<DynamicObject> targetBills) {
            // No failed-source map is kept; a successful result always reports an empty one.
            return new PushResult(true, "", targetBills, null);
        }
    }

    /**
     * 通用BOTP下推（单据级）
     *
     * @param sourceEntity  源单实体编码
     * @param targetEntity  目标单实体编码
     * @param sourcePkIds   源单据ID集合
     * @param ruleId        BOTP规则ID（可为空）
     * @return 下推操作结果，源单据ID为空时返回null
     */
    public static ConvertOperationResult pushBills(String sourceEntity, String targetEntity,
            Collection<Long> sourcePkIds, String ruleId) {
        // A null return, not an empty result, is how the push wrappers recognise an empty
        // selection and turn it into the generic push-failure message.
        if (sourcePkIds == null || sourcePkIds.isEmpty()) {
            return null;
        }
        logger.info(String.format(
                "[PrjDelivery] pushBills(bill-level): %s → %s, srcIds=%s, ruleId=%s",
                sourceEntity, targetEntity, sourcePkIds, ruleId));

        // Cleanup precedes the push so unaudited target bills left from earlier runs on the same
        // sources are removed before new ones are generated; it never throws, so a failed cleanup
        // does not stop the push.
        cleanOrphanBeforePush(targetEntity, sourcePkIds);

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        // A null or empty ruleId leaves the rule unset on PushArgs rather than passing a blank ID.
        if (ruleId != null && !ruleId.isEmpty()) {
            pushArgs.setRuleId(ruleId);
        }
        // 生成转换报告
        pushArgs.setBuildConvReport(true);

        // 构造ListSelectedRow
        List<ListSelectedRow> rows = new ArrayList<>(sourcePkIds.size());
        // The conversion report requested above is what buildErrorMessage and
        // buildDetailedFailResult read through getBillReports. Each source ID becomes a whole-bill
        // ListSelectedRow, so every entry of those bills takes part.
        for (Long pkId : sourcePkIds) {
            rows.add(new ListSelectedRow(pkId));
        }
        pushArgs.setSelectedRows(rows);

        // Exceptions from the platform are not caught here; each push wrapper catches them and
        // returns PushResult.fail.
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * 通用BOTP下推（分录级）
     *
     * @param sourceEntity  源单实体编码
     * @param targetEntity  目标单实体编码
     * @param selectedRows  选中的分录行
     * @param ruleId        BOTP规则ID（可为空）
     * @return 下推操作结果，选中行为空时返回null
     */
    public static ConvertOperationResult pushBills(String sourceEntity, String targetEntity,
            List<ListSelectedRow> selectedRows, String ruleId) {
        // Same null contract as the bill-level overload.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return null;
        }
        // Collects distinct bill IDs, in first-seen order, for cleanup and logging only: rows from
        // entries 1 and 2 of bill 101 and entry 1 of bill 102 give {101, 102}. Rows without a
        // primary key are skipped.
        Set<Object> sourceBillIds = new LinkedHashSet<>();
        for (ListSelectedRow row : selectedRows) {
            Object billId = row.getPrimaryKeyValue();
            if (billId != null) {
                sourceBillIds.add(billId);
            }
        }
        logger.info(String.format(
                "[PrjDelivery] pushBills(entry-level): %s → %s, ruleId=%s, selectedRows=%d, sourceBillIds=%s",
                sourceEntity, targetEntity, ruleId,
                selectedRows.size(), sourceBillIds));

        // Cleanup is keyed by bill, not entry, so unaudited targets from any entry of these source
        // bills are removed, including entries not selected now.
        cleanOrphanBeforePush(targetEntity, sourceBillIds);

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        if (ruleId != null && !ruleId.isEmpty()) {
            pushArgs.setRuleId(ruleId);
        }
        // 生成转换报告
        pushArgs.setBuildConvReport(true);
        // The caller's rows go through unchanged, so the entry-level selection decides which
        // entries are converted.
        pushArgs.setSelectedRows(selectedRows);

        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * 推送并执行保存+提交+审核（分录级）
     *
     * @param sourceEntity 源单实体编码
     * @param targetEntity 目标单实体编码
     * @param selectedRows 选中的分录行
     * @param ruleId       BOTP规则ID
     * @return 推送结果
     */
    public static PushResult pushAndAudit(String sourceEntity, String targetEntity,
            List<ListSelectedRow> selectedRows, String ruleId) {
        // Every failure, including exceptions from the push or any operation, comes back as
        // PushResult.fail; nothing propagates to the caller.
        try {
            // 1. 下推
            ConvertOperationResult pushResult = pushBills(sourceEntity, targetEntity,
                    selectedRows, ruleId);
            // Null means the selection was empty and gets a generic message; a failed conversion
            // instead gets the detailed result with any partial targets and per-source messages.
            if (pushResult == null || !pushResult.isSuccess()) {
                return pushResult != null
                        ? buildDetailedFailResult(pushResult, targetEntity)
                        : PushResult.fail(ResManager.loadKDString("单据下推失败", "DeliveryBotpHelper_0", "mmc-pmts-business", new Object[0]));
            }
            // 2. 保存、提交、审核
            List<DynamicObject> targetBillObjs = loadTargetBills(pushResult, targetEntity);
            // When the conversion produced no target bills, no operation runs and an ok result
            // with an empty list is returned.
            if (!targetBillObjs.isEmpty()) {
                // One array is shared by all three steps; save comes first because submit and
                // audit act on the bills' primary keys read via getPkValue.
                DynamicObject[] billArray = targetBillObjs.toArray(new DynamicObject[0]);


                // Save returns null only for an empty array, which the check above excludes; a
                // failure returns right away with the joined operation messages and no target
                // bills in the result.
                OperationResult saveResult = saveBills(targetEntity, billArray);
                if (saveResult != null && !saveResult.isSuccess()) {
                    return PushResult.fail(String.format(ResManager.loadKDString("保存失败: %s", "DeliveryBotpHelper_2", "mmc-pmts-business", new Object[0]),
                            buildOperateDetailMessage(saveResult)));
                }

                // Runs only after save succeeded; like the save branch, a failure here returns
                // fail(String) with an empty target list.
                OperationResult submitResult = submitBills(targetEntity, billArray);
                if (submitResult != null && !submitResult.isSuccess()) {
                    return PushResult.fail(String.format(ResManager.loadKDString("提交失败: %s", "DeliveryBotpHelper_3", "mmc-pmts-business", new Object[0]),
                            buildOperateDetailMessage(submitResult)));
                }

                // Last step; only when save, submit and audit all succeed is ok returned.
                OperationResult auditResult = auditBills(targetEntity, billArray);
                if (auditResult != null && !auditResult.isSuccess()) {
                    return PushResult.fail(String.format(ResManager.loadKDString("审核失败: %s", "DeliveryBotpHelper_4", "mmc-pmts-business", new Object[0]),
                            buildOperateDetailMessage(auditResult)));
                }
            }

            // The list handed back holds the same objects that went through save, submit and
            // audit.
            return PushResult.ok(targetBillObjs);

        } catch (Exception ex) {
            // The exception message becomes the error text; when it is null the localized generic
            // push-exception text is used instead.
            logger.error(String.format("BOTP pushAndAudit(entry-level) exception: %s → %s",
                    sourceEntity, targetEntity), ex);
            return PushResult.fail(ex.getMessage() != null
                    ? ex.getMessage()
                    : ResManager.loadKDString("单据下推异常", "DeliveryBotpHelper_1", "mmc-pmts-business", new Object[0]));
        }
    }

    /**
     * 审核单据
     */
    public static OperationResult auditBills(String targetEntity, DynamicObject[] bills) {
        // Null for an empty or missing array, which the callers' null checks treat as nothing to
        // report.
        if (bills == null || bills.length == 0) {
            return null;
        }
        // Audit takes primary keys rather than the objects, so each bill's key is read here; in
        // this class it runs only after a successful save.
        Object[] pkIds = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pkIds[i] = bills[i].getPkValue();
        }
        logger.info(String.format(
                "[PrjDelivery] auditBills: entity=%s, count=%d, pkIds=%s",
                targetEntity, bills.length, Arrays.toString(pkIds)));
        // Save, submit and audit all set these same two variables; the cleanup and delete paths
        // set only ishasright.
        OperateOption option = OperateOption.create();
        // 跳过权限校验
        option.setVariableValue("ishasright", "true");
        // 标识来源为项目模块
        option.setVariableValue(OPTION_FROM_PRJ_DELIVERY, "true");
        OperationResult result = OperationServiceHelper.executeOperate(
                "audit", targetEntity, pkIds, option);
        // Logged after the call with the platform's summary message; the detailed text is built by
        // buildOperateDetailMessage only in the callers.
        logger.info(String.format(
                "[PrjDelivery] auditBills AFTER: entity=%s, success=%s, message=%s",
                targetEntity, result.isSuccess(), result.getMessage()));
        return result;
    }

    /**
     * 提交单据
     */
    public static OperationResult submitBills(String targetEntity, DynamicObject[] bills) {
        // Mirrors auditBills except for the operation name; empty input gives null.
        if (bills == null || bills.length == 0) {
            return null;
        }
        // Submit also takes primary keys, read from bills the push wrappers have already passed
        // through saveBills.
        Object[] pkIds = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pkIds[i] = bills[i].getPkValue();
        }
        logger.info(String.format(
                "[PrjDelivery] submitBills: entity=%s, count=%d, pkIds=%s",
                targetEntity, bills.length, Arrays.toString(pkIds)));
        OperateOption option = OperateOption.create();
        // 跳过权限校验
        option.setVariableValue("ishasright", "true");
        // 标识来源为项目模块
        option.setVariableValue(OPTION_FROM_PRJ_DELIVERY, "true");
        OperationResult result = OperationServiceHelper.executeOperate(
                "submit", targetEntity, pkIds, option);
        logger.info(String.format(
                "[PrjDelivery] submitBills AFTER: entity=%s, success=%s, message=%s",
                targetEntity, result.isSuccess(), result.getMessage()));
        return result;
    }

    /** 提取 OperationResult 中所有错误/校验信息的详细描述 */
    public static String buildOperateDetailMessage(OperationResult result) {
        // Null input gives an empty string so callers can format it without a check.
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Joins every non-empty error or validation message with "; ": messages "A", empty, "B"
        // give "A; B".
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String msg = info.getMessage();
            if (msg != null && !msg.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(msg);
            }
        }
        // Only when no detail message exists does the operation's summary message stand in, and an
        // empty string if that is null too.
        return sb.length() > 0 ? sb.toString() : (result.getMessage() != null ? result.getMessage() : "");
    }

    /** 加载 BOTP 转换生成的目标单据对象 */
    private static List<DynamicObject> loadTargetBills(
            ConvertOperationResult pushResult, String targetEntity) {
        // Target metadata is looked up by entity number so the conversion output can be built as
        // objects of that type.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntity);
        // BusinessDataReader::loadRefence is passed as the loader for referenced data on the
        // targets; this also runs on failed conversions, from buildDetailedFailResult.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(
                BusinessDataReader::loadRefence, targetMainType);
        // A null list from the platform becomes an immutable empty list, so callers' isEmpty
        // checks and toArray never see null.
        return targetBillObjs != null
                ? targetBillObjs
                : Collections.emptyList();
    }

    /**
     * 推送并执行保存+提交+审核（单据级）
     *
     * @param sourceEntity 源单实体编码
     * @param targetEntity 目标单实体编码
     * @param sourcePkIds  源单据ID集合
     * @param ruleId       BOTP规则ID
     * @return 推送结果
     */
    public static PushResult pushAndAudit(String sourceEntity, String targetEntity,
            Collection<Long> sourcePkIds, String ruleId) {
        // Same flow as the entry-level overload, starting from whole source bills given by ID.
        try {
            // 1. 下推
            ConvertOperationResult pushResult = pushBills(sourceEntity, targetEntity,
                    sourcePkIds, ruleId);
            // An empty or null ID collection makes pushBills return null, which becomes the
            // generic push-failure message.
            if (pushResult == null || !pushResult.isSuccess()) {
                return pushResult != null
                        ? buildDetailedFailResult(pushResult, targetEntity)
                        : PushResult.fail(ResManager.loadKDString("单据下推失败", "DeliveryBotpHelper_0", "mmc-pmts-business", new Object[0]));
            }

            // 2. 保存
            List<DynamicObject> targetBillObjs = loadTargetBills(pushResult, targetEntity);
            // Skipped entirely when no target was produced, returning ok with an empty list.
            if (!targetBillObjs.isEmpty()) {
                DynamicObject[] billArray = targetBillObjs.toArray(new DynamicObject[0]);


                // Save runs before submit and audit, since those two act on the bills' primary
                // keys.
                OperationResult saveResult = saveBills(targetEntity, billArray);
                if (saveResult != null && !saveResult.isSuccess()) {
                    return PushResult.fail(String.format(ResManager.loadKDString("保存失败: %s", "DeliveryBotpHelper_2", "mmc-pmts-business", new Object[0]),
                            buildOperateDetailMessage(saveResult)));
                }

                // 3. 提交
                OperationResult submitResult = submitBills(targetEntity, billArray);
                // A submit failure returns immediately; audit is not attempted.
                if (submitResult != null && !submitResult.isSuccess()) {
                    return PushResult.fail(String.format(ResManager.loadKDString("提交失败: %s", "DeliveryBotpHelper_3", "mmc-pmts-business", new Object[0]),
                            buildOperateDetailMessage(submitResult)));
                }

                // 4. 审核
                OperationResult auditResult = auditBills(targetEntity, billArray);
                // Reached only after submit succeeded.
                if (auditResult != null && !auditResult.isSuccess()) {
                    return PushResult.fail(String.format(ResManager.loadKDString("审核失败: %s", "DeliveryBotpHelper_4", "mmc-pmts-business", new Object[0]),
                            buildOperateDetailMessage(auditResult)));
                }

            }

            // Success only when every step succeeded or there was nothing to process.
            return PushResult.ok(targetBillObjs);

        } catch (Exception ex) {
            // Exceptions from conversion, loading or any operation all end here.
            logger.error(String.format("BOTP pushAndAudit exception: %s → %s",
                    sourceEntity, targetEntity), ex);
            return PushResult.fail(ex.getMessage() != null
                    ? ex.getMessage()
                    : ResManager.loadKDString("单据下推异常", "DeliveryBotpHelper_1", "mmc-pmts-business", new Object[0]));
        }
    }

    /**
     * 推送并执行保存（不提交不审核）
     *
     * @param sourceEntity 源单实体编码
     * @param targetEntity 目标单实体编码
     * @param selectedRows 选中的分录行
     * @param ruleId       BOTP规则ID
     * @return 推送结果
     */
    public static PushResult pushAndSave(String sourceEntity, String targetEntity,
            List<ListSelectedRow> selectedRows, String ruleId) {
        // Like pushAndAudit but stops after save, leaving the targets saved and not yet submitted.
        try {
            // 1. 下推
            ConvertOperationResult pushResult = pushBills(sourceEntity, targetEntity,
                    selectedRows, ruleId);
            if (pushResult == null || !pushResult.isSuccess()) {
                return pushResult != null
                        ? buildDetailedFailResult(pushResult, targetEntity)
                        : PushResult.fail(ResManager.loadKDString("单据下推失败", "DeliveryBotpHelper_0", "mmc-pmts-business", new Object[0]));
            }

            // 2. 仅保存，不提交不审核
            List<DynamicObject> targetBillObjs = loadTargetBills(pushResult, targetEntity);
            if (!targetBillObjs.isEmpty()) {
                DynamicObject[] billArray = targetBillObjs.toArray(new DynamicObject[0]);
                // saveBills sets the ishasright and project-flag variables; a failure result here
                // carries no target bills.
                OperationResult saveResult = saveBills(targetEntity, billArray);
                if (saveResult != null && !saveResult.isSuccess()) {
                    return PushResult.fail(String.format(ResManager.loadKDString("保存失败: %s", "DeliveryBotpHelper_2", "mmc-pmts-business", new Object[0]),
                            buildOperateDetailMessage(saveResult)));
                }
            }

            // On success the list holds the saved objects.
            return PushResult.ok(targetBillObjs);

        } catch (Exception ex) {
            logger.error(String.format("BOTP pushAndSave(entry-level) exception: %s → %s",
                    sourceEntity, targetEntity), ex);
            return PushResult.fail(ex.getMessage() != null
                    ? ex.getMessage()
                    : ResManager.loadKDString("单据下推异常", "DeliveryBotpHelper_1", "mmc-pmts-business", new Object[0]));
        }
    }

    /**
     * 仅下推，不保存、不提交、不审核（分录级）
     *
     * @param sourceEntity 源单实体编码
     * @param targetEntity 目标单实体编码
     * @param selectedRows 选中的分录行
     * @param ruleId BOTP规则ID
     * @return 推送结果（含加载的目标单据）
     */
    public static PushResult pushOnly(String sourceEntity, String targetEntity,
            List<ListSelectedRow> selectedRows, String ruleId) {
        // Converts and loads the targets without storing them, so the caller decides how and when
        // to save.
        try {
            ConvertOperationResult pushResult = pushBills(sourceEntity, targetEntity,
                    selectedRows, ruleId);
            // Null from pushBills means the selected rows were empty.
            if (pushResult == null || !pushResult.isSuccess()) {
                return pushResult != null
                        ? buildDetailedFailResult(pushResult, targetEntity)
                        : PushResult.fail(ResManager.loadKDString("单据下推失败", "DeliveryBotpHelper_0", "mmc-pmts-business", new Object[0]));
            }

            // 转换成功后返回加载的目标对象（不保存）
            List<DynamicObject> targetBillObjs = loadTargetBills(pushResult, targetEntity);

            // 清理库中已存在的同id记录
            cleanConflictingFids(targetEntity, targetBillObjs);

            // Before returning, stored records sharing an ID with a new target have been removed
            // by cleanConflictingFids, so those IDs no longer exist in storage when the caller
            // saves, unless that cleanup failed, which is only logged.
            return PushResult.ok(targetBillObjs);

        } catch (Exception ex) {
            logger.error(String.format("BOTP pushOnly(entry-level) exception: %s → %s",
                    sourceEntity, targetEntity), ex);
            return PushResult.fail(ex.getMessage() != null
                    ? ex.getMessage()
                    : ResManager.loadKDString("单据下推异常", "DeliveryBotpHelper_1", "mmc-pmts-business", new Object[0]));
        }
    }

    /**
     * 保存目标单据
     */
    public static OperationResult saveBills(String targetEntity, DynamicObject[] bills) {
        // Unlike submit and audit, save receives the objects themselves, so converted bills not
        // yet stored can be saved.
        if (bills == null || bills.length == 0) {
            return null;
        }
        OperateOption option = OperateOption.create();
        // 跳过权限校验
        option.setVariableValue("ishasright", "true");
        // 标识来源为项目模块
        option.setVariableValue(OPTION_FROM_PRJ_DELIVERY, "true");
        OperationResult result = OperationServiceHelper.executeOperate(
                "save", targetEntity, bills, option);
        // A failure is logged with the full detail here; the caller still gets the result and
        // decides what to do.
        if (!result.isSuccess()) {
            logger.error(String.format("[PrjDelivery] saveBills FAILED: entity=%s, detail=%s",
                    targetEntity, buildOperateDetailMessage(result)));
        }
        return result;
    }

    /**
     * 在独立事务中保存目标单据，失败时抛出 KDBizException
     */
    public static void saveForDtx(String targetEntity, DynamicObject[] billArray) {
        // The transactional save runs first, and a failed result becomes a KDBizException carrying
        // the joined detail messages; a null result from empty input is ignored.
        OperationResult result = saveForDtxWithResult(targetEntity, billArray);
        if (result != null && !result.isSuccess()) {
            String detail = buildOperateDetailMessage(result);
            throw new KDBizException(detail);
        }
    }

    /**
     * 在独立事务（TX.requiresNew）中保存目标单据，并回填主键与单号
     *
     * <p>保存失败时返回 OperationResult，不抛异常。</p>
     */
    public static OperationResult saveForDtxWithResult(String targetEntity, DynamicObject[] billArray) {
        // Empty input returns null before any transaction is opened.
        if (billArray == null || billArray.length == 0) {
            return null;
        }
        // Fallback numbers are assigned before the transaction so bills of an entity without a
        // code rule reach save with a number.
        assignBillNumbersIfNoRule(targetEntity, billArray);

        // TX.requiresNew gives the save its own transaction, committed or rolled back apart from
        // any caller transaction; the handle is closed when this block exits.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue(OPTION_FROM_PRJ_DELIVERY, "true");
                OperationResult result = OperationServiceHelper.executeOperate(
                        "save", targetEntity, billArray, option);
                // A failed save marks the new transaction for rollback and returns the result
                // without throwing, leaving saveForDtx to turn it into an exception.
                if (!result.isSuccess()) {
                    tx.markRollback();
                    logger.error(String.format("[PrjDelivery] saveForDtx FAILED: entity=%s, detail=%s",
                            targetEntity, buildOperateDetailMessage(result)));
                    return result;
                }
                // After a successful save the stored IDs and bill numbers are written back onto
                // the caller's objects.
                List<Object> successPkIds = result.getSuccessPkIds();
                if (successPkIds != null && !successPkIds.isEmpty()) {
                    // IDs are applied by position: successPkIds index i goes to billArray[i]. The
                    // loop stops at the shorter of the two, so with three bills and two IDs the
                    // third bill keeps its previous id.
                    for (int i = 0; i < billArray.length && i < successPkIds.size(); i++) {
                        Object pkId = successPkIds.get(i);
                        if (pkId != null) {
                            billArray[i].set("id", pkId);
                        }
                    }
                    // Bill numbers are read back from storage for the saved IDs, which picks up
                    // numbers assigned during the save.
                    DynamicObjectCollection loadedRows = QueryServiceHelper.query(targetEntity, "id,billno",
                            new QFilter[] { new QFilter("id", "in", successPkIds) });
                    if (loadedRows != null && !loadedRows.isEmpty()) {
                        // Keyed by primary key so each bill finds its number through the id just
                        // written; bills with no match keep their current billno.
                        Map<Object, String> billNoMap = new HashMap<>(loadedRows.size());
                        for (DynamicObject loadedRow : loadedRows) {
                            billNoMap.put(loadedRow.getPkValue(), loadedRow.getString("billno"));
                        }
                        for (DynamicObject bill : billArray) {
                            String billNo = billNoMap.get(bill.getPkValue());
                            if (billNo != null) {
                                bill.set("billno", billNo);
                            }
                        }
                    }
                }
                // Logged before commit, so this line also appears if the commit then fails.
                logger.info(String.format("[PrjDelivery] saveForDtx: save操作成功(新事务), entity=%s, count=%d",
                        targetEntity, billArray.length));
                // Commit happens only on this success path.
                tx.commit();
                return result;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** 目标实体无编码规则时，为空单号的单据分配兜底编号 */
    private static void assignBillNumbersIfNoRule(String targetEntity, DynamicObject[] billArray) {
        // Positions of bills with an empty billno are recorded so only those receive a fallback
        // number.
        List<Integer> needNumberIndexes = new ArrayList<>(billArray.length);
        for (int i = 0; i < billArray.length; i++) {
            String billno = billArray[i].getString("billno");
            if (StringUtils.isEmpty(billno)) {
                needNumberIndexes.add(i);
            }
        }
        // If every bill already has a number, the code rule is not checked at all.
        if (needNumberIndexes.isEmpty()) {
            return;
        }

        // An empty object of the target type is built only to ask CodeRuleServiceHelper whether a
        // numbering rule exists for the entity.
        DynamicObject templateObj = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
        boolean ruleExist = CodeRuleServiceHelper.isExist(
                targetEntity, templateObj, "0");

        // When a rule exists, numbering is left to the save and the empty billnos stay empty here.
        if (ruleExist) {
            return;
        }
        // All fallback numbers of one call share one millisecond timestamp and differ by a 1-based
        // counter: bills at positions 0 and 2 get AUTO-<ms>-1 and AUTO-<ms>-2.
        long timestamp = System.currentTimeMillis();
        for (int i = 0; i < needNumberIndexes.size(); i++) {
            String fallbackNo = "AUTO-" + timestamp + "-" + (i + 1);
            billArray[needNumberIndexes.get(i)].set("billno", fallbackNo);
        }
        logger.info(String.format(
                "[PrjDelivery] assignBillNumbersIfNoRule: 无编码规则, 使用兜底编号 %d 个, entity=%s",
                needNumberIndexes.size(), targetEntity));
    }

    /**
     * 仅下推，不保存（单据级）
     *
     * @param sourceEntity 源单实体编码
     * @param targetEntity 目标单实体编码
     * @param sourcePkIds  源单据ID集合
     * @param ruleId       BOTP规则ID
     * @return 推送结果（含加载的目标单据）
     */
    public static PushResult pushOnly(String sourceEntity, String targetEntity,
            Collection<Long> sourcePkIds, String ruleId) {
        // Bill-level twin of the entry-level pushOnly: converts, loads and clears conflicting IDs,
        // but saves nothing.
        try {
            // 1. 下推
            ConvertOperationResult pushResult = pushBills(sourceEntity, targetEntity,
                    sourcePkIds, ruleId);
            if (pushResult == null || !pushResult.isSuccess()) {
                return pushResult != null
                        ? buildDetailedFailResult(pushResult, targetEntity)
                        : PushResult.fail(ResManager.loadKDString("单据下推失败", "DeliveryBotpHelper_0", "mmc-pmts-business", new Object[0]));
            }

            // 2. 转换成功后返回加载的目标对象
            List<DynamicObject> targetBillObjs = loadTargetBills(pushResult, targetEntity);

            // 清理库中已存在的同id记录
            cleanConflictingFids(targetEntity, targetBillObjs);

            // Conflict cleanup has run by this point, logging rather than reporting any failure.
            return PushResult.ok(targetBillObjs);

        } catch (Exception ex) {
            logger.error(String.format("BOTP pushOnly exception: %s → %s",
                    sourceEntity, targetEntity), ex);
            return PushResult.fail(ex.getMessage() != null
                    ? ex.getMessage()
                    : ResManager.loadKDString("单据下推异常", "DeliveryBotpHelper_1", "mmc-pmts-business", new Object[0]));
        }
    }

    /**
     * 将目标单据按源单归组
     *
     * <p>取每张目标单据首个 billentry 的 srcbillid，按 srcBillId → groupKey 映射归入对应分组；
     * 无分录或无映射的目标单据被忽略。</p>
     *
     * @param targetBills         目标单据列表
     * @param srcBillIdToGroupKey srcBillId → groupKey 映射
     * @return groupKey → 该组的目标单据列表
     */
    public static Map<String, List<DynamicObject>> matchTargetBillsToGroups(
            List<DynamicObject> targetBills,
            Map<Long, String> srcBillIdToGroupKey) {
        // Always returns a mutable map, empty when there are no targets or no mapping.
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        if (targetBills == null || srcBillIdToGroupKey.isEmpty()) {
            return result;
        }
        for (DynamicObject tgtBill : targetBills) {
            // Targets without billentry rows cannot be traced to a source and are skipped.
            DynamicObjectCollection entries = tgtBill.getDynamicObjectCollection("billentry");
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            // Only the first entry decides the group, so a target whose entries come from several
            // source bills is filed under the first one's source.
            long srcBillId = entries.get(0).getLong("srcbillid");
            // Example: with mapping {101 → G1}, a target whose first entry has srcbillid 101 joins
            // G1, and one with 202 is left out.
            String groupKey = srcBillIdToGroupKey.get(srcBillId);
            if (groupKey == null) {
                continue;
            }
            // Groups are created on first use; order within a group follows the input list.
            result.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(tgtBill);
        }
        return result;
    }

    /**
     * 按源分录将目标单据归组
     *
     * <p>遍历目标单据的全部 billentry，按 srcbillentryid → groupKey 映射归组；
     * 一张目标单据命中多个 groupKey 时归入每个命中的分组，同一分组只归入一次。</p>
     */
    public static Map<String, List<DynamicObject>> matchTargetBillsToGroupsByEntry(
            List<DynamicObject> targetBills,
            Map<Long, String> srcEntryIdToGroupKey) {
        // Empty mutable map when there are no targets or no entry mapping.
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        if (targetBills == null || srcEntryIdToGroupKey.isEmpty()) {
            return result;
        }
        for (DynamicObject tgtBill : targetBills) {
            // Tracks the groups this target already joined, so it is added to each group at most
            // once.
            Set<String> matchedGroups = new HashSet<>();
            DynamicObjectCollection entries = tgtBill.getDynamicObjectCollection("billentry");
            if (entries == null) {
                continue;
            }
            // Every entry is checked: entries with srcbillentryid 11 and 12 mapped to G1 and 13
            // mapped to G2 put the bill once in G1 and once in G2.
            for (DynamicObject entry : entries) {
                long srcEntryId = entry.getLong("srcbillentryid");
                String groupKey = srcEntryIdToGroupKey.get(srcEntryId);
                if (groupKey != null && matchedGroups.add(groupKey)) {
                    result.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(tgtBill);
                }
            }
        }
        return result;
    }

    /**
     * 校验源→目标的分录转换结果是否完整，返回未在目标单中找到对应分录的源描述
     *
     * @param targetBills 目标单据加载结果
     * @param expectedSourceDescriptions 期望每条源分录的描述（按 srcbillid 或 srcbillentryid 索引）
     * @param matchByEntryId true 表示按 srcbillentryid 匹配，false 表示按 srcbillid 匹配
     * @return 未匹配的源分录描述列表（空列表表示完整无遗漏）
     */
    public static List<String> findMissingSourceEntries(
            List<DynamicObject> targetBills,
            Map<Long, String> expectedSourceDescriptions,
            boolean matchByEntryId) {
        // No expectations means nothing can be missing, so an immutable empty list comes back.
        if (expectedSourceDescriptions == null || expectedSourceDescriptions.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> matchedIds = new HashSet<>(expectedSourceDescriptions.size());
        // The mode selects which source link on each target entry is compared with the keys of the
        // expected map.
        String fieldName = matchByEntryId ? "srcbillentryid" : "srcbillid";
        // A null target list is treated as no targets, so every expected source is reported
        // missing.
        if (targetBills != null) {
            for (DynamicObject targetBill : targetBills) {
                DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("billentry");
                if (entries == null) {
                    continue;
                }
                for (DynamicObject entry : entries) {
                    long id = entry.getLong(fieldName);
                    // Zero is skipped, so an expected key of 0 is always reported missing.
                    if (id != 0) {
                        matchedIds.add(id);
                    }
                }
            }
        }
        List<String> missingDescriptions = new ArrayList<>();
        // Example: expected {5 → "row A", 6 → "row B"} and target entries linked only to 5 give
        // ["row B"]; output follows the map's iteration order.
        for (Map.Entry<Long, String> expected : expectedSourceDescriptions.entrySet()) {
            if (!matchedIds.contains(expected.getKey())) {
                missingDescriptions.add(expected.getValue());
            }
        }
        if (!missingDescriptions.isEmpty()) {
            // The warning lists the missing IDs comma-separated, recomputing the same filter for
            // logging.
            logger.warn(String.format(
                    "[PrjDelivery] findMissingSourceEntries: expected=%d, matched=%d, missing=%d, missingIds=%s",
                    expectedSourceDescriptions.size(), matchedIds.size(), missingDescriptions.size(),
                    expectedSourceDescriptions.entrySet().stream()
                            .filter(e -> !matchedIds.contains(e.getKey()))
                            .map(e -> String.valueOf(e.getKey()))
                            .reduce((a, b) -> a + "," + b).orElse("")));
        }
        return missingDescriptions;
    }

    /**
     * 根据缺失分录列表构造面向用户的提示消息，超过10条时只列出前10条
     *
     * @param missingDescriptions 缺失分录描述列表，空表示无遗漏
     * @return 用户提示消息，空串表示无遗漏
     */
    public static String buildMissingEntriesMessage(List<String> missingDescriptions) {
        // Empty string doubles as the no-gap signal for callers.
        if (missingDescriptions == null || missingDescriptions.isEmpty()) {
            return "";
        }
        // The separator is itself a localized resource, so joined lists follow the current
        // language.
        String separator = ResManager.loadKDString("、", "DeliveryBotpHelper_8", "mmc-pmts-business", new Object[0]);
        String joined;
        // Above ten entries only the first ten are listed with the total: with 12 descriptions the
        // text shows ten of them and the count 12.
        if (missingDescriptions.size() > 10) {
            List<String> first10 = missingDescriptions.subList(0, 10);
            joined = String.format(ResManager.loadKDString("%1$s...等共%2$s行", "DeliveryBotpHelper_9", "mmc-pmts-business", new Object[0]), String.join(separator, first10), missingDescriptions.size());
        } else {
            joined = String.join(separator, missingDescriptions);
        }
        // The joined list is placed into the localized incomplete-result message.
        return String.format(ResManager.loadKDString("BOTP下推结果不完整，以下来源行在目标单据中未生成对应分录：%s", "DeliveryBotpHelper_7", "mmc-pmts-business", new Object[0]), joined);
    }

    // ======================== 内部工具方法 ========================

    /**
     * 构建包含完整错误信息、部分已生成目标单据及失败源单信息的 PushResult
     */
    private static PushResult buildDetailedFailResult(ConvertOperationResult pushResult,
                                                      String targetEntity) {
        // The error text combines the overall message with each failed source bill's reason.
        String errorMessage = buildErrorMessage(pushResult);

        List<DynamicObject> partialTargetBills = Collections.emptyList();
        try {
            // Targets are loaded even though the conversion failed, so sources that did convert
            // still show up as partial output; a loading error only leaves the list empty.
            partialTargetBills = loadTargetBills(pushResult, targetEntity);
        } catch (Exception ex) {
            // 加载失败不阻断主流程
            logger.warn("加载部分成功的目标单据失败(可忽略)", ex);
        }

        // LinkedHashMap keeps the report order of failed bills for later messages.
        Map<Long, String> failedSrcBillMessages = new LinkedHashMap<>();
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                Object srcBillId = billReport.getBillId();
                // Only numeric bill IDs are kept; other ID types and zero are dropped, so the map
                // can lack some failed sources.
                long id = (srcBillId instanceof Number) ? ((Number) srcBillId).longValue() : 0L;
                if (id != 0L) {
                    failedSrcBillMessages.put(id, billReport.getFailMessage());
                }
            }
        }

        // The result is always a failure; isPartialFailure is true whenever at least one target
        // loaded.
        return PushResult.fail(errorMessage, partialTargetBills, failedSrcBillMessages);
    }

    /**
     * 构建详细错误消息：整单消息后拼接各失败源单的失败原因
     */
    private static String buildErrorMessage(ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder();
        // The overall message goes first, followed directly by each failed bill's reason with no
        // separator between them.
        if (pushResult.getMessage() != null) {
            errMessage.append(pushResult.getMessage());
        }
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                errMessage.append(billReport.getFailMessage());
            }
        }
        // Example: overall message X and reasons Y and Z give the push-failed text with XYZ; with
        // nothing at all the plain push-failed text is returned.
        if (errMessage.length() > 0) {
            return String.format(ResManager.loadKDString("单据下推失败: %s", "DeliveryBotpHelper_5", "mmc-pmts-business", new Object[0]), errMessage);
        }
        return ResManager.loadKDString("单据下推失败", "DeliveryBotpHelper_0", "mmc-pmts-business", new Object[0]);
    }

    /**
     * 静默删除目标单据
     *
     * <p>删除失败仅记录日志，不抛出异常。</p>
     *
     * @param targetEntity 目标单实体名
     * @param targetBills  需删除的目标单据列表
     */
    public static void deleteBillsSilently(String targetEntity, List<DynamicObject> targetBills) {
        // Nothing to delete for null or empty input.
        if (targetBills == null || targetBills.isEmpty()) {
            return;
        }
        try {
            DynamicObject[] billArray = targetBills.toArray(new DynamicObject[0]);
            logger.info(String.format(
                    "[PrjDelivery] deleteBillsSilently: entity=%s, count=%d",
                    targetEntity, billArray.length));
            OperateOption option = OperateOption.create();
            // Delete sets only the permission variable, not the project flag used by save, submit
            // and audit.
            option.setVariableValue("ishasright", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate(
                    "delete", targetEntity, billArray, option);
            // A failed delete is logged as a warning and otherwise ignored, so callers cannot tell
            // whether the bills are gone.
            if (!deleteResult.isSuccess()) {
                logger.warn(String.format(
                        "[PrjDelivery] deleteBillsSilently: entity=%s, success=false, message=%s",
                        targetEntity, deleteResult.getMessage()));
            }
        } catch (Exception ex) {
            // Exceptions are also swallowed; only the message is logged, without the stack trace.
            logger.warn(String.format(
                    "[PrjDelivery] deleteBillsSilently异常(可忽略): entity=%s, error=%s",
                    targetEntity, ex.getMessage()));
        }
    }

    /**
     * 从分录行获取物料编码（用于错误消息描述）
     *
     * @param row 分录行
     * @return 物料编码，获取失败时返回空字符串
     */
    public static String getMaterialNumber(DynamicObject row) {
        // Any exception while reading the field turns into an empty string, so message building
        // does not stop on a bad row.
        try {
            Object material = row.get(MATERIALID);
            // A missing or non-object material value yields an empty string.
            if (!(material instanceof DynamicObject)) {
                return "";
            }
            return ((DynamicObject) material).getString("number");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 生成关联行描述（用于用户提示）
     *
     * <p>每行输出一条，有物料编码时显示物料编码。</p>
     *
     * @param rows 关联行
     * @return 描述串，rows 为空时返回空串
     */
    public static String describeRows(Collection<DynamicObject> rows) {
        // Null or empty input gives an empty string, so it can be appended unconditionally.
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Output starts on a new line with a localized heading, then one line per row.
        sb.append("\n").append(ResManager.loadKDString("涉及行：", "DeliveryBotpHelper_row_0", "mmc-pmts-business", new Object[0]));
        for (DynamicObject row : rows) {
            String materialNumber = getMaterialNumber(row);
            Object seqObj = row.get(SEQ);
            sb.append("\n - ");
            // Rows without a material number still get a bullet line but no material text.
            if (materialNumber != null && !materialNumber.isEmpty()) {
                sb.append(String.format(ResManager.loadKDString("物料[%s]", "DeliveryBotpHelper_row_1", "mmc-pmts-business", new Object[0]), materialNumber));
            }
        }
        return sb.toString();
    }

    /**
     * 收集失败分组的源行
     *
     * <p>通过 srcBillId → groupKey 映射找出失败源单所在分组，返回这些分组的全部行；
     * 无失败源单信息时返回所有分组的全部行。</p>
     *
     * @param failedSrcBillMessages 失败的 srcBillId → 错误信息
     * @param srcBillIdToGroupKey  srcBillId → groupKey
     * @param groups           groupKey → 该组的源行列表
     * @return 失败分组的源行列表
     */
    public static List<DynamicObject> collectFailedGroupRows(
            Map<Long, String> failedSrcBillMessages,
            Map<Long, String> srcBillIdToGroupKey,
            Map<String, List<DynamicObject>> groups) {
        // Without per-source failure information every row of every group is returned, treating
        // the whole push as failed.
        if (failedSrcBillMessages == null || failedSrcBillMessages.isEmpty()) {
            // 无失败源单信息：返回全部
            List<DynamicObject> allRows = new ArrayList<>();
            for (List<DynamicObject> groupRows : groups.values()) {
                allRows.addAll(groupRows);
            }
            return allRows;
        }
        // A LinkedHashSet collapses failed sources that share a group: failed bills 101 and 102
        // both mapped to G1 yield G1's rows once.
        Set<String> failedGroupKeys = new LinkedHashSet<>();
        for (Long srcBillId : failedSrcBillMessages.keySet()) {
            String groupKey = srcBillIdToGroupKey.get(srcBillId);
            // Failed sources with no group mapping contribute nothing.
            if (groupKey != null) {
                failedGroupKeys.add(groupKey);
            }
        }
        List<DynamicObject> failedRows = new ArrayList<>();
        // Rows come out group by group in the order failures were listed; a key absent from groups
        // is skipped.
        for (String groupKey : failedGroupKeys) {
            List<DynamicObject> groupRows = groups.get(groupKey);
            if (groupRows != null) {
                failedRows.addAll(groupRows);
            }
        }
        return failedRows;
    }

    /** 物料字段编码 */
    private static final String MATERIALID = "materialid";
    /** 行号字段编码 */
    private static final String SEQ = "seq";

    /**
     * 下推前清理同源的未审核目标单据
     *
     * <p>查询来源于指定源单且状态非已审核的目标单据，依次尝试反审核、撤销提交后删除；
     * 清理失败仅记录日志，不阻断后续下推。</p>
     *
     * @param targetEntity 目标单实体编码
     * @param sourceBillIds 源单据ID集合
     */
    private static void cleanOrphanBeforePush(String targetEntity, Collection<?> sourceBillIds) {
        // Nothing to clean for an empty source set.
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return;
        }
        try {
            // 查询同源的非审核状态单据
            QFilter srcFilter = new QFilter("billentry.srcbillid", "in", sourceBillIds);
            // Only bills whose status differs from C are picked, which the inline note calls not
            // audited; bills in status C are never removed here.
            QFilter statusFilter = new QFilter("billstatus", "!=", "C"); // 非审核状态
            // Any target with at least one entry linked to one of these source bills matches.
            DynamicObjectCollection existing = QueryServiceHelper.query(
                    targetEntity, "id,billno,billstatus", new QFilter[]{srcFilter, statusFilter});
            if (existing == null || existing.isEmpty()) {
                return;
            }

            // IDs are collected along with a readable summary for the log before loading.
            Object[] orphanIds = new Object[existing.size()];
            StringBuilder detail = new StringBuilder();
            int i = 0;
            for (DynamicObject row : existing) {
                orphanIds[i++] = row.getPkValue();
                if (detail.length() > 0) detail.append(", ");
                detail.append(String.format("fid=%s/billno=%s/status=%s",
                        row.getPkValue(), row.getString("billno"), row.getString("billstatus")));
            }

            logger.info(String.format(
                    "[PrjDelivery] cleanOrphanBeforePush: 发现%d张orphan, entity=%s, orphans=[%s], srcBillIds=%s",
                    orphanIds.length, targetEntity, detail, sourceBillIds));

            // 加载成DynamicObject并删除
            QFilter idFilter = new QFilter("id", "in", Arrays.asList(orphanIds));
            // Bills are loaded with only the id field because the operations below take objects,
            // not raw query rows.
            DynamicObject[] orphanBills = BusinessDataServiceHelper.load(
                    targetEntity, "id", new QFilter[]{idFilter});
            if (orphanBills != null && orphanBills.length > 0) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                try {
                    // Unaudit and unsubmit are tried in turn, each with its exception swallowed
                    // and its result discarded, so delete is attempted whatever state the bills
                    // are in.
                    OperationServiceHelper.executeOperate("unaudit", targetEntity, orphanBills, option);
                } catch (Exception e) { /* 忽略 */ }
                try {
                    OperationServiceHelper.executeOperate("unsubmit", targetEntity, orphanBills, option);
                } catch (Exception e) { /* 忽略 */ }
                // Deletion goes through deleteBillsSilently, which also never throws.
                deleteBillsSilently(targetEntity, Arrays.asList(orphanBills));
            }
        } catch (Exception ex) {
            // Any failure in the query or load only logs a warning, so the push proceeds.
            logger.warn(String.format(
                    "[PrjDelivery] cleanOrphanBeforePush异常(不阻塞后续流程): entity=%s, error=%s",
                    targetEntity, ex.getMessage()));
        }
    }

    /**
     * 清理库中与下推生成的目标单据主键相同的已有记录
     *
     * <p>按目标单据主键查询已存在的记录，依次尝试反审核、撤销提交后删除；
     * 异常仅记录日志，不阻断后续流程。</p>
     */
    private static void cleanConflictingFids(String targetEntity, List<DynamicObject> targetBills) {
        // Nothing to check for an empty target list.
        if (targetBills == null || targetBills.isEmpty()) {
            return;
        }
        try {
            // A set removes duplicate IDs; targets without a primary key value are ignored.
            Set<Object> fids = new HashSet<>();
            for (DynamicObject bill : targetBills) {
                Object fid = bill.getPkValue();
                if (fid != null) {
                    fids.add(fid);
                }
            }
            if (fids.isEmpty()) {
                return;
            }
            logger.info(String.format(
                    "[PrjDelivery] cleanConflictingFids: entity=%s, fids=%s", targetEntity, fids));

            QFilter fidFilter = new QFilter("id", "in", fids);
            // Only IDs already stored count as conflicts; if none is stored the method ends here.
            DynamicObjectCollection existing = QueryServiceHelper.query(
                    targetEntity, "id,billno,billstatus", fidFilter.toArray());
            if (existing == null || existing.isEmpty()) {
                return;
            }
            List<Object> conflictFids = new ArrayList<>();
            StringBuilder detail = new StringBuilder();
            for (DynamicObject row : existing) {
                conflictFids.add(row.getPkValue());
                if (detail.length() > 0) detail.append(", ");
                detail.append(String.format("fid=%s/billno=%s/status=%s",
                        row.getPkValue(), row.getString("billno"), row.getString("billstatus")));
            }
            // Logged as a warning because finding a conflict means stored records are about to be
            // deleted.
            logger.warn(String.format(
                    "[PrjDelivery] cleanConflictingFids: 发现%d张同fid冲突记录, entity=%s, conflicts=[%s]",
                    conflictFids.size(), targetEntity, detail));

            // 加载冲突记录并删除（先尝试反审核、撤销提交）
            QFilter idFilter = new QFilter("id", "in", conflictFids);
            // Loaded as objects with just the id field for the operations below.
            DynamicObject[] conflictBills = BusinessDataServiceHelper.load(
                    targetEntity, "id", new QFilter[]{idFilter});
            if (conflictBills == null || conflictBills.length == 0) {
                return;
            }
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            try {
                // Same order as the orphan cleanup: unaudit, then unsubmit, each failure ignored,
                // then delete, here with its result checked.
                OperationServiceHelper.executeOperate("unaudit", targetEntity, conflictBills, option);
            } catch (Exception e) { /* 忽略 */ }
            try {
                OperationServiceHelper.executeOperate("unsubmit", targetEntity, conflictBills, option);
            } catch (Exception e) { /* 忽略 */ }
            // 删除旧记录
            OperationResult deleteResult = OperationServiceHelper.executeOperate(
                    "delete", targetEntity, conflictBills, option);
            // Only the delete outcome is logged; nothing is returned, so pushOnly reports success
            // either way.
            if (deleteResult != null && deleteResult.isSuccess()) {
                logger.info(String.format(
                        "[PrjDelivery] cleanConflictingFids: 成功清理%d张冲突记录", conflictBills.length));
            } else {
                logger.error(String.format(
                        "[PrjDelivery] cleanConflictingFids: 删除冲突记录未成功, entity=%s, message=%s",
                        targetEntity, deleteResult != null ? deleteResult.getMessage() : "null"));
            }
        } catch (Exception ex) {
            // Outer exceptions are also only logged, keeping the push result independent of this
            // cleanup.
            logger.warn(String.format(
                    "[PrjDelivery] cleanConflictingFids异常(不阻塞后续流程): entity=%s, error=%s",
                    targetEntity, ex.getMessage()));
        }
    }
}
