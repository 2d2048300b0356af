/*
 * Keeps each parent row's planrevenue equal to the sum of its direct children's planrevenue in
 * pmts_planrevenue_e, matching rows by their id and pid fields. rollupFromEntry works on a live
 * IDataModel after one row changes: it climbs the pid chain and rewrites each ancestor in turn,
 * guarded by a depth cap and a visited set. rollupAll works on a whole bill, indexes its rows once
 * and re-sums every parent over repeated rounds. Both read the children's current values, so leaf
 * revenue must be set first.
 */
package kd.pmc.pmts.business.planrevenue.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 父节点自底向上汇总服务
 *
 * 触发时机：子节点收入/金额变更后，向上追加父节点累计值
 */
public class RevenueRollupService {

    private final Log logger = LogFactory.getLog(RevenueRollupService.class);

    /** 最大递归深度，防止异常数据导致无限递归 */
    private static final int MAX_ROLLUP_DEPTH = 4;

    /**
     * 从指定分录行开始，沿 parent 链向上汇总父节点的收入金额。
     *
     * @param model 表单 IDataModel
     * @param changedRowIndex 变更的子分录行索引
     */
    public void rollupFromEntry(IDataModel model, int changedRowIndex) {
        // The public entry starts at depth 0 with a fresh visited set, so each call does its own
        // cycle detection.
        rollupFromEntry(model, changedRowIndex, 0, new HashSet<Long>());
    }

    /**
     * 向上汇总（带深度和去重保护）
     */
    private void rollupFromEntry(IDataModel model, int changedRowIndex, int depth, Set<Long> visitedIds) {
        // 深度保护：防止异常数据导致无限递归
        if (depth >= MAX_ROLLUP_DEPTH) {
            // Depth 0 rewrites the changed row's parent and each recursion adds one, so at most
            // four ancestor levels are rewritten. The fifth call logs this warning before it looks
            // at pid.
            logger.warn("RevenueRollupService.rollupFromEntry 达到最大递归深度 {}，终止，changedRowIndex={}", MAX_ROLLUP_DEPTH, changedRowIndex);
            return;
        }
        // 行索引边界保护
        if (changedRowIndex < 0 || changedRowIndex >= model.getEntryRowCount("pmts_planrevenue_e")) {
            logger.warn("RevenueRollupService.rollupFromEntry 行索引越界，终止 | changedRowIndex={}, entrySize={}", changedRowIndex, model.getEntryRowCount("pmts_planrevenue_e"));
            return;
        }

        DynamicObject changedRow = model.getEntryRowEntity("pmts_planrevenue_e", changedRowIndex);
        if (changedRow == null) {
            logger.warn("RevenueRollupService.rollupFromEntry 获取分录行为 null，终止 | changedRowIndex={}", changedRowIndex);
            return;
        }
        // A pid of 0 marks a top-level row and ends the climb without logging.
        long parentId = changedRow.getLong("pid");
        if (parentId == 0) {
            return; // 已到顶层
        }

        // 环形引用保护
        if (visitedIds.contains(Long.valueOf(parentId))) {
            logger.warn("RevenueRollupService.rollupFromEntry 检测到环形引用，终止递归 | parentId={}, changedRowIndex={}", parentId, changedRowIndex);
            return;
        }

        // 找到父节点在 DataModel 中的索引
        int rowCount = model.getEntryRowCount("pmts_planrevenue_e");
        // Scans linearly for the row whose id equals pid, skipping rows whose id is null or 0. If
        // no row matches, the climb ends silently.
        for (int i = 0; i < rowCount; i++) {
            Object rowIdObj = model.getValue("pmts_planrevenue_e.id", i);
            if (rowIdObj != null && (Long) rowIdObj != 0) {
                long rowId = (Long) rowIdObj;
                if (rowId == parentId) {
                    // 找到父节点，汇总该父节点的所有子节点收入
                    visitedIds.add(Long.valueOf(rowId));
                    // The parent id is recorded just before summing. A pid chain that loops back
                    // to an already rewritten row therefore stops at the cycle check.
                    sumChildrenRevenueInModel(model, i, rowId);
                    // 继续向上递归（传递 visitedIds）
                    rollupFromEntry(model, i, depth + 1, visitedIds);
                    return;
                }
            }
        }
        // parentId 不在 DataModel 中，停止递归
        return;
    }

    /**
     * 汇总指定父节点的所有子节点收入金额（DataModel 模式）
     *
     * @param model 表单 IDataModel
     * @param parentRowIndex 父节点分录行索引
     * @param parentRowId 父节点 row 的 id（字段值）
     */
    private void sumChildrenRevenueInModel(IDataModel model, int parentRowIndex, long parentRowId) {
        int rowCount = model.getEntryRowCount("pmts_planrevenue_e");
        BigDecimal sum = BigDecimal.ZERO;
        int childCount = 0;
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = model.getEntryRowEntity("pmts_planrevenue_e", i);
            long pid = row.getLong("pid");
            // Only direct children match. A child with a null planrevenue still counts in
            // childCount but adds nothing to the sum.
            if (pid == parentRowId) {
                BigDecimal revenue = row.getBigDecimal("planrevenue");
                childCount++;
                logger.debug("sumChildren: childRow={}, planrevenue={}", i, revenue);
                if (revenue != null) {
                    sum = sum.add(revenue);
                }
            }
        }
        logger.debug("sumChildrenRevenue: parentRowIndex={}, parentRowId={}, childCount={}, sum={}", parentRowIndex, parentRowId, childCount, sum);
        // The parent's old value is replaced, not added to, so running the rollup again gives the
        // same result.
        model.setValue("planrevenue", sum, parentRowIndex);
    }

    /**
     * 全量汇总（供审核等操作调用）
     * 多轮汇总所有父节点的收入金额，轮数不超过最大深度
     *
     * @param bill 表单数据包
     */
    public void rollupAll(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // 构建 id→row 索引（O(1) 查找）
        Map<Long, DynamicObject> entryById = new HashMap<>(entries.size() * 2);
        // 构建 parent→children 索引
        Map<Long, List<DynamicObject>> childrenByParent = new HashMap<>();

        // Rows with id 0 can never be found as parents, and rows with pid 0 are not registered as
        // anyone's child.
        for (DynamicObject entry : entries) {
            long entryId = entry.getLong("id");
            if (entryId != 0) {
                entryById.put(entryId, entry);
            }
            long parentId = entry.getLong("pid");
            if (parentId != 0) {
                childrenByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(entry);
            }
        }

        // 逐轮向上汇总（迭代而非递归）
        for (int round = 0; round < MAX_ROLLUP_DEPTH; round++) {
            // Neither map changes inside the loop, so parentIds is the same every round. The loop
            // either stops at once or runs all four rounds.
            Set<Long> parentIds = collectParentIds(childrenByParent, entryById);
            if (parentIds.isEmpty()) {
                break;
            }
            // Parents are visited in hash order, so a grandparent may be summed from its child's
            // stale value; a later round corrects it. For leaf L (10) under B under A, B is 10
            // after round one and A is 10 by round two.
            for (Long parentId : parentIds) {
                BigDecimal sum = BigDecimal.ZERO;
                List<DynamicObject> children = childrenByParent.get(parentId);
                if (children != null) {
                    for (DynamicObject child : children) {
                        BigDecimal revenue = child.getBigDecimal("planrevenue");
                        if (revenue != null) {
                            sum = sum.add(revenue);
                        }
                    }
                }
                DynamicObject parentEntry = entryById.get(parentId);
                if (parentEntry != null) {
                    parentEntry.set("planrevenue", sum);
                }
            }
        }
    }

    /**
     * 收集需要汇总的父节点 ID 集合（所有有子节点的节点）
     */
    private Set<Long> collectParentIds(Map<Long, List<DynamicObject>> childrenByParent,
                                        Map<Long, DynamicObject> entryById) {
        Set<Long> parentIds = new LinkedHashSet<>();
        for (Long parentId : childrenByParent.keySet()) {
            // A pid that points outside the bill's rows is dropped here, so those children's
            // revenue is summed nowhere.
            if (entryById.containsKey(parentId)) {
                parentIds.add(parentId);
            }
        }
        return parentIds;
    }
}
