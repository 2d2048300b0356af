/*
 * Aligns a planning-revenue bill's entry tree with the current state of its sources. Rows in the
 * "pmts_planrevenue_e" collection are W (WBS), C or S (contract or direct-demand) and M (material)
 * nodes. Each row links to its parent row through "pid" and to its source record through "reid".
 * Both refresh modes first append missing rows layer by layer: W, then C/S under every W row, then
 * M under every C/S row with caltype "M". Each layer re-reads the collection because the previous
 * layer may have appended rows. Full refresh then removes obsolete rows, overwrites source-derived
 * fields on existing rows and reruns the rollup. All per-call state lives on the bill object.
 */
package kd.pmc.pmts.business.planrevenue;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.planrevenue.calc.RevenueRollupService;

/**
 * 树结构差异刷新服务
 * <p>
 * 核心业务：刷新按钮触发时，对比 WBS/合同/物料数据的变更，实现增量对齐。<br>
 * 支持两种模式：差异刷新（仅新增缺失行）和全量刷新（另外删除失效节点并更新已有节点的来源字段）。
 * </p>
 *
 * @see WbsQueryService
 * @see ProjectRequirementQueryService
 * @see ProjectMaterialReqQueryService
 * @see RevenueRollupService
 */
public class TreeDiffRefreshService {

    /**
     * Only toLong writes to this logger, at debug level, when a string cannot be parsed.
     */
    private static final Log logger = LogFactory.getLog(TreeDiffRefreshService.class);
    /**
     * Calculation type given to every C/S row appended by the contract layer. Because it is "M",
     * those rows qualify for the material layer in the same refresh, which runs afterwards.
     */
    private static final String DEFAULT_CALTYPE = "M";

    /**
     * The query services are created once per instance and hold no per-bill data here, so one
     * instance can refresh several bills one after another.
     */
    private final WbsQueryService wbsQueryService = new WbsQueryService();
    private final ProjectRequirementQueryService reqQueryService = new ProjectRequirementQueryService();
    private final ProjectMaterialReqQueryService materialQueryService = new ProjectMaterialReqQueryService();
    private final RevenueRollupService rollupService = new RevenueRollupService();

    /**
     * 执行差异刷新（增量对齐，不删除失效节点）。
     *
     * @param bill 规划收入单据
     */
    public void diffRefresh(DynamicObject bill) {
        // Row insertion must finish before the rollup so that the totals include the rows just
        // appended.
        diffRefreshWithoutRollup(bill);
        // Runs even when the bill has no project: the insertion step returns early in that case,
        // but the rollup still runs on the existing rows.
        rollupService.rollupAll(bill);
    }

    /**
     * 执行全量刷新（增量补齐，删除失效节点，更新已有节点，重新汇总）。
     *
     * @param bill 规划收入单据
     */
    public void fullRefresh(DynamicObject bill) {
        // Additions run before removal, so C/S rows that were just appended under an obsolete WBS
        // row are also dropped by the cascade in removeObsoleteNodes.
        diffRefreshWithoutRollup(bill);
        // 删除已不存在的失效节点（仅全量刷新）
        DynamicObject project = (DynamicObject) bill.get("projectid");
        // Without a project there is nothing to compare against, so no rows are removed.
        // updateExistingSourceFields makes the same null check and returns without changes.
        if (project != null) {
            Object projectId = project.getPkValue();
            // Node removal must precede material removal: removeObsoleteNodes already drops M rows
            // whose parent C/S row goes away, so removeObsoleteMaterials only judges materials
            // under surviving parents.
            removeObsoleteNodes(bill, projectId);
            // Material removal re-reads the collection, so it sees the tree after node removal.
            removeObsoleteMaterials(bill);
        }
        // 全量刷新：更新已存在节点的来源字段（从源单读取最新值）
        updateExistingSourceFields(bill);
        // The rollup is last, so it aggregates the overwritten quantities, prices and limits
        // instead of stale ones.
        rollupService.rollupAll(bill);
    }

    /**
     * 差异刷新（不含汇总）：
     * 先查当前单据已有的 W/C/S/M 节点，再与源数据对比，只新增新节点。
     *
     * @param bill 规划收入单据
     */
    private void diffRefreshWithoutRollup(DynamicObject bill) {
        // "projectid" holds a project reference object, and its primary key drives all source
        // queries below.
        DynamicObject project = (DynamicObject) bill.get("projectid");
        if (project == null) {
            return;
        }
        // The primary key is passed to the query services as an untyped Object, exactly as stored.
        Object projectId = project.getPkValue();

        // This snapshot is handed to the WBS layer. The later layers ignore their entries argument
        // and fetch the collection again after earlier appends.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");

        // 1. WBS 差异刷新
        refreshWbsLayer(bill, entries, projectId);

        // 2. 合同/直接需求差异刷新
        refreshContractLayer(bill, entries, projectId);

        // 3. 物料需求差异刷新
        refreshMaterialLayer(bill, entries);
    }

    /**
     * WBS 层差异刷新：对比已有 WBS 行与最新查询结果，仅新增缺失行。
     */
    private void refreshWbsLayer(DynamicObject bill, DynamicObjectCollection entries, Object projectId) {
        // Each returned WBS object's "id" is compared against the "reid" stored on existing W
        // rows.
        List<DynamicObject> latestWbsList = wbsQueryService.queryBillableWbs(projectId);

        // 已存在的 WBS 节点 reid
        Set<String> existingWbsRefIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            // Only W rows with a non-zero reid count as existing. A W row with reid 0 never
            // suppresses an insert.
            if ("W".equals(entry.getString("nodetype"))) {
                long reid = entry.getLong("reid");
                if (reid != 0L) {
                    // IDs are compared as decimal strings, so the long 42 on a row and the long 42
                    // from the query both become "42".
                    existingWbsRefIds.add(String.valueOf(reid));
                }
            }
        }

        // 批量预生成新 WBS 行 ID
        String idGenKey = "pmts_planrevenue.pmts_planrevenue_e";
        // At most one row is appended per query result, so the result count is an upper bound for
        // the IDs needed. Unused IDs are simply not consumed.
        int maxNewWbs = latestWbsList.size();
        // genLongIds is called only when there is at least one result, so an empty query makes no
        // ID-generation call.
        long[] pregenIds = maxNewWbs > 0
                ? ORM.create().genLongIds(idGenKey, maxNewWbs)
                : new long[0];
        int idIdx = 0;
        int addedCount = 0;

        // Capacity of twice the list size leaves room so the set does not rehash under the default
        // load factor.
        Set<String> latestWbsIds = new HashSet<>(latestWbsList.size() * 2);
        for (DynamicObject wbs : latestWbsList) {
            long id = wbs.getLong("id");
            String wbsId = String.valueOf(id);
            latestWbsIds.add(wbsId);
            // Example: existing reids {"10"} and query ids 10 and 11 give a single appended W row
            // for 11, which consumes pregenIds[0].
            if (!existingWbsRefIds.contains(wbsId)) {
                // 新增 WBS 行
                appendEntryRow(bill, "W",
                        id, wbs.getString("number"), wbs.getString("name"),
                        0L, null, pregenIds[idIdx++]);
                addedCount++;
            }
        }

        // 已不存在的 WBS 节点在差异刷新中保留，不删除
        for (String existingRefId : existingWbsRefIds) {
            // W rows whose source disappeared are deliberately kept in difference mode; only
            // fullRefresh removes them.
            if (!latestWbsIds.contains(existingRefId)) {
            }
        }
    }

    /**
     * 合同层差异刷新：对比已有合同行与最新查询结果，仅新增缺失行。
     */
    private void refreshContractLayer(DynamicObject bill, DynamicObjectCollection entries, Object projectId) {
        // 重新获取 entries（refreshWbsLayer 可能已添加新行）
        DynamicObjectCollection latestEntries = bill.getDynamicObjectCollection("pmts_planrevenue_e");

        // 查询最新的需求来源
        List<DynamicObject> latestReqSources = reqQueryService.queryRequirementSources(projectId);

        // 最新需求来源中的合同引用
        Set<String> latestContractRefIds = new HashSet<>();
        // A zero "demandsourcebillid" means no source bill, so such sources are neither counted
        // nor inserted.
        for (DynamicObject src : latestReqSources) {
            long sourceBillId = src.getLong("demandsourcebillid");
            if (sourceBillId != 0L) {
                latestContractRefIds.add(String.valueOf(sourceBillId));
            }
        }

        // 从现有单据中收集：WBS→已有合同 映射 + 所有已有合同 ID
        Set<String> allExistingContractRefIds = new HashSet<>();
        // The mapping is built from the refreshed collection, so W rows appended by the WBS layer
        // appear as keys with empty sets and receive every current source.
        LinkedHashMap<Long, Set<String>> contractsByWbs = buildContractWbsMapping(latestEntries, allExistingContractRefIds);

        // 预批量查询合同收入限额
        Map<Long, BigDecimal> incomelimitCache = new HashMap<>(latestReqSources.size());
        // Each distinct source bill's income limit is fetched once, before the nested loop.
        // Otherwise the query would repeat once per WBS row.
        for (DynamicObject src : latestReqSources) {
            long sourceBillIdLong = src.getLong("demandsourcebillid");
            // If the same bill id appears twice with different demandsourcetype values, only the
            // first type's limit is cached.
            if (sourceBillIdLong != 0L && !incomelimitCache.containsKey(sourceBillIdLong)) {
                String sourceType = src.getString("demandsourcetype");
                incomelimitCache.put(sourceBillIdLong,
                        SalesDocumentQueryService.queryIncomelimit(sourceType, sourceBillIdLong));
            }
        }

        // 批量预生成行 ID（按最大可能新增数）
        String idGenKey = "pmts_planrevenue.pmts_planrevenue_e";
        // Every source may be added under every WBS key. For example, 2 WBS keys and 3 sources
        // need at most 6 IDs, which is the worst case when nothing exists yet.
        int maxNewContracts = contractsByWbs.size() * latestReqSources.size();
        long[] pregenIds = maxNewContracts > 0
                ? ORM.create().genLongIds(idGenKey, maxNewContracts)
                : new long[0];
        int idIdx = 0;
        int addedCount = 0;

        // 对每个已有 WBS 节点，检查是否有新合同需要添加
        for (Map.Entry<Long, Set<String>> wbsEntry : contractsByWbs.entrySet()) {
            long wbsRowId = wbsEntry.getKey();
            // This set is the map's own value, so the add below also guards later duplicates of
            // the same bill id within this WBS.
            Set<String> existingReids = wbsEntry.getValue();

            for (DynamicObject src : latestReqSources) {
                long sourceBillIdLong = src.getLong("demandsourcebillid");
                if (sourceBillIdLong == 0L) {
                    continue;
                }
                String sourceRefIdStr = String.valueOf(sourceBillIdLong);
                String sourceType = src.getString("demandsourcetype");
                // Demand source type "B" becomes an S node; every other type becomes C. The
                // material layer reverses this, treating S as "B" and C as "A".
                String nodeType = "B".equals(sourceType) ? "S" : "C";

                // 同一 WBS 下检查合同是否已存在
                if (!existingReids.contains(sourceRefIdStr)) {
                    // 新增合同行（使用预生成的 ID）
                    long newRowId = appendEntryRow(bill, nodeType,
                            sourceBillIdLong, src.getString("demandbillno"), src.getString("demandbillname"),
                            wbsRowId, DEFAULT_CALTYPE, pregenIds[idIdx++]);

                    // A bill missing from the cache, or one whose limit is not positive, leaves
                    // the default 0 that appendEntryRow wrote.
                    BigDecimal incomelimit = incomelimitCache.getOrDefault(sourceBillIdLong, BigDecimal.ZERO);
                    if (incomelimit.compareTo(BigDecimal.ZERO) > 0) {
                        // 重新获取 entries，定位新增行并写入收入限额
                        DynamicObjectCollection freshEntries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
                        // The row is found again by its ID in a fresh read of the collection, and
                        // the limit is set on that instance. The scan stops at the first match.
                        for (DynamicObject e : freshEntries) {
                            if (e.getLong("id") == newRowId) {
                                e.set("incomelimit", incomelimit);
                                break;
                            }
                        }
                    }

                    // Recording the bill here means a second occurrence of the same bill id in
                    // latestReqSources is not appended twice under this WBS.
                    existingReids.add(sourceRefIdStr);
                    addedCount++;
                }
            }
        }

        // 已不存在的合同节点在差异刷新中保留，不删除
        for (String existingRefId : allExistingContractRefIds) {
            // Contract rows whose source vanished are kept in difference mode; removal happens
            // only in fullRefresh.
            if (!latestContractRefIds.contains(existingRefId)) {
            }
        }
    }

    /**
     * 从已有分录中构建 WBS→已有合同 reid 映射。
     * 同时收集所有合同 reid（跨 WBS），供失效合同检测使用。
     *
     * @param latestEntries  最新的单据分录
     * @param allExistingContractRefIds 输出参数：收集所有已有合同 reid
     * @return WBS rowId -> 已有合同 reid 字符串集合
     */
    private LinkedHashMap<Long, Set<String>> buildContractWbsMapping(
            DynamicObjectCollection latestEntries, Set<String> allExistingContractRefIds) {
        // Insertion order follows the collection, so contracts are appended grouped WBS row by WBS
        // row in tree order.
        LinkedHashMap<Long, Set<String>> contractsByWbs = new LinkedHashMap<>();

        for (DynamicObject entry : latestEntries) {
            String nodeType = entry.getString("nodetype");
            if ("W".equals(nodeType)) {
                long wbsRowId = entry.getLong("id");
                if (wbsRowId != 0L) {
                    // putIfAbsent keeps a set that was already created when a C/S row listing this
                    // WBS appeared earlier in the collection.
                    contractsByWbs.putIfAbsent(wbsRowId, new HashSet<>());
                }
            } else if ("C".equals(nodeType)
                    || "S".equals(nodeType)) {
                // Zero reid rows are ignored, both for the global set and for the per-parent sets.
                long reid = entry.getLong("reid");
                long pid = entry.getLong("pid");
                if (reid != 0L) {
                    allExistingContractRefIds.add(String.valueOf(reid));
                    if (pid != 0L) {
                        // Any non-zero pid on a C/S row becomes a key, even when no W row with
                        // that ID was seen. Such a key also receives new contracts in the contract
                        // layer.
                        contractsByWbs.computeIfAbsent(pid, k -> new HashSet<>()).add(String.valueOf(reid));
                    }
                }
            }
        }
        return contractsByWbs;
    }

    /**
     * 物料需求层差异刷新：对比已有物料行与最新查询结果，仅新增缺失行。
     * <p>
     * 以已有 C/S 节点（nodetype='C'/'S', caltype='M'）的 reid、pid 为依据查询最新物料，
     * 已存在的物料行保持不变，只添加新增的物料行。
     * </p>
     */
    private void refreshMaterialLayer(DynamicObject bill, DynamicObjectCollection entries) {
        // 重新获取 entries（前面的层级可能已添加新行）
        DynamicObjectCollection latestEntries = bill.getDynamicObjectCollection("pmts_planrevenue_e");

        // 已存在的物料行：parent_contract_rowid -> 已有物料 reid 集合
        Map<Long, Set<String>> existingMatByParent = buildExistingMaterialMap(latestEntries);

        // WBS 行 ID → reid
        Map<Long, Long> wbsRowIdToReid = new HashMap<>();
        // The material query is keyed by the WBS source id, not the row id. This map translates a
        // C/S row's pid to that source id.
        for (DynamicObject entry : latestEntries) {
            if ("W".equals(entry.getString("nodetype"))) {
                long rowId = entry.getLong("id");
                long reid = entry.getLong("reid");
                if (rowId != 0L) {
                    // A W row with reid 0 is still mapped. Contracts under it are then skipped in
                    // insertNewMaterialRows because wbsReid is 0.
                    wbsRowIdToReid.put(rowId, reid);
                }
            }
        }

        // 查询所有 C/S 节点的最新物料并新增缺失行
        insertNewMaterialRows(bill, latestEntries, existingMatByParent, wbsRowIdToReid);
    }

    /**
     * 构建已有物料行映射：parent_contract_rowid -> 已有物料 reid 集合
     */
    private Map<Long, Set<String>> buildExistingMaterialMap(DynamicObjectCollection latestEntries) {
        // Keys are parent C/S row IDs. Values hold material reids as strings, including "0" for M
        // rows with no reid.
        Map<Long, Set<String>> existingMatByParent = new HashMap<>();
        for (DynamicObject entry : latestEntries) {
            if ("M".equals(entry.getString("nodetype"))) {
                long pid = entry.getLong("pid");
                long srcEntryId = entry.getLong("reid");
                // M rows with pid 0 belong to no contract and are left out, so they never block
                // inserts.
                if (pid != 0L) {
                    existingMatByParent.computeIfAbsent(pid, k -> new HashSet<>()).add(String.valueOf(srcEntryId));
                }
            }
        }
        return existingMatByParent;
    }

    /**
     * 遍历所有 C/S 节点，复用已有节点数据查询新增物料。
     */
    private void insertNewMaterialRows(DynamicObject bill, DynamicObjectCollection latestEntries,
                                        Map<Long, Set<String>> existingMatByParent,
                                        Map<Long, Long> wbsRowIdToReid) {
        // Counts inserted rows across all contracts. Like addedForContract, it does not affect
        // which rows are inserted.
        int totalAdded = 0;

        // 遍历分录快照，追加新行不影响本次迭代
        List<DynamicObject> snapshot = new ArrayList<>(latestEntries);
        for (DynamicObject entry : snapshot) {
            String nodeType = entry.getString("nodetype");
            if (!"C".equals(nodeType)
                    && !"S".equals(nodeType)) {
                continue;
            }
            String calType = entry.getString("caltype");
            if (!"M".equals(calType)) {
                // Other calculation types are skipped, so only C/S rows with caltype "M" ever
                // receive material rows from a refresh.
                continue;  // 只处理"量纲单价法"的合同/直接需求节点
            }

            // 提取合同/直接需求的基本信息
            long contractRowId = entry.getLong("id");
            long sourceBillId = entry.getLong("reid");
            long wbsParentRowId = entry.getLong("pid");
            // A parent that is not a mapped W row yields 0, and the row is skipped below.
            long wbsReid = wbsRowIdToReid.getOrDefault(wbsParentRowId, 0L);

            // All three IDs are required: the contract row ID becomes the new rows' pid, and the
            // source bill ID and WBS source ID select the material query.
            if (contractRowId == 0L
                    || sourceBillId == 0L
                    || wbsReid == 0L) {
                continue;  // 缺少必要字段，跳过
            }

            // 判断 sourceType：C→A（合同），S→B（直接需求）
            String sourceType = "S".equals(nodeType) ? "B" : "A";

            // 查询该合同/直接需求的最新物料列表
            List<Map<String, Object>> latestMatRows = materialQueryService.queryMaterialRows(
                    wbsReid, sourceType, sourceBillId, calType);
            // Returning early on an empty list also avoids calling genLongIds with a zero count.
            if (latestMatRows.isEmpty()) {
                continue;  // 该节点无物料，跳过
            }

            // 预批量查询基础价格（传递给 appendMaterialEntryRow）
            Map<Long, BigDecimal> basePriceMap = SalesDocumentQueryService.queryEntryIncomeLimitUnitPrices(
                    sourceType, sourceBillId);
            // 预批量查询分录价税合计（按物料分组）
            Map<Long, BigDecimal> entryAmountMap = SalesDocumentQueryService
                    .queryEntryAmountAndTax(sourceType, sourceBillId);

            // 获取该合同已有的物料 ID
            Set<String> existingEntryIds = existingMatByParent.getOrDefault(contractRowId, new HashSet<>());

            // 预生成行 ID
            String idGenKey = "pmts_planrevenue.pmts_planrevenue_e";
            // One ID per returned material row is enough, because each row is appended at most
            // once.
            long[] matPregenIds = ORM.create().genLongIds(idGenKey, latestMatRows.size());
            int matIdIdx = 0;
            int addedForContract = 0;

            // 遍历每行物料，仅新增缺失的物料
            for (Map<String, Object> matRow : latestMatRows) {
                // A missing "materialId" becomes 0, so the first such row is appended with reid 0
                // and later ones are skipped as duplicates of "0".
                Object srcEntryIdObj = matRow.getOrDefault("materialId", 0L);
                long srcEntryIdLong = toLong(srcEntryIdObj);
                String srcEntryIdStr = String.valueOf(srcEntryIdLong);

                // 检查该物料是否已存在
                if (existingEntryIds.contains(srcEntryIdStr)) {
                    continue;  // 已存在，跳过
                }

                // 新物料：添加到单据
                Object materialIdObj = matRow.get("materialId");
                long materialIdLong = toLong(materialIdObj);
                String materialNumber = (String) matRow.get("materialNumber");
                String materialName = (String) matRow.get("materialName");
                // Non-numeric or absent quantities fall back to 0 through toBigDecimal.
                BigDecimal qty = toBigDecimal(matRow.getOrDefault("qty", BigDecimal.ZERO));

                // 从预查询的 map 中获取基础价格
                BigDecimal baseUnitPrice = basePriceMap.getOrDefault(materialIdLong, BigDecimal.ZERO);
                BigDecimal entryAmountAndTax = entryAmountMap.getOrDefault(materialIdLong, BigDecimal.ZERO);

                // The new row's pid is the contract row ID, and srcbillid is the source bill,
                // which the removal step uses to find its parent.
                appendMaterialEntryRow(bill, materialIdLong, materialNumber, materialName,
                        contractRowId, sourceBillId, qty, baseUnitPrice, entryAmountAndTax,
                        matPregenIds[matIdIdx++]);

                // 记录到 existingMatByParent，防止重复添加
                existingEntryIds.add(srcEntryIdStr);
                existingMatByParent.put(contractRowId, existingEntryIds);
                addedForContract++;
                totalAdded++;
            }

        }
    }

    /**
     * 全量刷新专用：删除源数据中已不存在的 WBS/C/S 节点。
     * <p>
     * 差异刷新不删除节点，仅新增。
     * 全量刷新需要清理源数据已删除的失效节点，确保单据结构与最新数据一致。
     * </p>
     *
     * @param bill      规划收入单据
     * @param projectId 项目ID
     */
    private void removeObsoleteNodes(DynamicObject bill, Object projectId) {
        // Called after the difference insert, so the collection already contains this refresh's
        // appended rows.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // 查询最新的 WBS 和需求来源
        List<DynamicObject> latestWbsList = wbsQueryService.queryBillableWbs(projectId);
        // Source IDs are kept as Long here, unlike the string sets of the difference layers,
        // because they are compared directly with getLong values.
        Set<Long> latestWbsIds = new HashSet<>(latestWbsList.size() * 2);
        for (DynamicObject wbs : latestWbsList) {
            long id = wbs.getLong("id");
            if (id != 0L) {
                latestWbsIds.add(id);
            }
        }

        // Queries the sources again rather than reusing the contract layer's result, so removal
        // judges against a fresh read.
        List<DynamicObject> latestReqSources = reqQueryService.queryRequirementSources(projectId);
        Set<Long> latestContractIds = new HashSet<>(latestReqSources.size() * 2);
        for (DynamicObject src : latestReqSources) {
            long bid = src.getLong("demandsourcebillid");
            if (bid != 0L) {
                latestContractIds.add(bid);
            }
        }

        // 删除已不存在的 WBS 节点（按 reid 匹配）
        // 移除前先收集要删除的 WBS rowid，以便级联清理 C/S 节点
        Set<Long> removedWbsRowIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            if ("W".equals(entry.getString("nodetype"))) {
                long reid = entry.getLong("reid");
                // W rows with reid 0 are never removed, because there is no source id to test.
                if (reid != 0L && !latestWbsIds.contains(reid)) {
                    // Row IDs are collected, not reids, because children refer to their parent
                    // through pid, which holds the parent's row ID.
                    removedWbsRowIds.add(entry.getLong("id"));
                }
            }
        }

        // 删除已不存在的合同节点（按 reid 匹配）
        Set<Long> removedContractRowIds = new HashSet<>();
        for (DynamicObject entry : entries) {
            String nt = entry.getString("nodetype");
            if (!"C".equals(nt)
                    && !"S".equals(nt)) {
                continue;
            }
            long rowId = entry.getLong("id");
            long pid = entry.getLong("pid");
            long reid = entry.getLong("reid");
            // 如果父 WBS 已被移除，该合同也随之移除
            if (removedWbsRowIds.contains(pid)
                    || (reid != 0L && !latestContractIds.contains(reid))) {
                removedContractRowIds.add(rowId);
            }
        }

        // Skips the index scan when nothing is obsolete.
        if (removedWbsRowIds.isEmpty() && removedContractRowIds.isEmpty()) {
            return;
        }

        // 收集待删除索引，再从后往前删除，避免索引偏移
        List<Integer> indicesToRemove = new ArrayList<>();
        // Material rows are cascaded only through a removed C/S parent. An M row that sits
        // directly under a removed W row is not collected here.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String nt = entry.getString("nodetype");
            long rowId = entry.getLong("id");
            long pid = entry.getLong("pid");
            if ("W".equals(nt) && removedWbsRowIds.contains(rowId)) {
                indicesToRemove.add(i);
            } else if (("C".equals(nt) || "S".equals(nt))
                    && removedContractRowIds.contains(rowId)) {
                indicesToRemove.add(i);
            } else if ("M".equals(nt)
                    && removedContractRowIds.contains(pid)) {
                indicesToRemove.add(i);
            }
        }
        // Indices are collected in ascending order and removed from the highest down. Removing
        // indices 2 and 5 as 5 then 2 keeps index 2 pointing at the intended row.
        for (int i = indicesToRemove.size() - 1; i >= 0; i--) {
            entries.remove(indicesToRemove.get(i).intValue());
        }
    }

    /**
     * 全量刷新专用：删除源数据中已不存在的物料行。
     * <p>
     * 遍历所有 C/S 节点，取得它们的最新物料 ID 集合，
     * 然后遍历所有 M 节点（按 pid 找到父节点），检查 reid 是否仍存在于该集合中。
     * 若不存在，说明该物料在源数据中已删除，将其从单据中移除。
     * 差异刷新（diffRefresh）不执行此操作。
     * </p>
     *
     * @param bill 规划收入单据
     */
    private void removeObsoleteMaterials(DynamicObject bill) {
        // Runs after removeObsoleteNodes, so the rows scanned here reflect the cascade already
        // applied.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // WBS 行 ID → reid 映射
        Map<Long, Long> wbsRowIdToReid = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            if ("W".equals(entry.getString("nodetype"))) {
                long rowId = entry.getLong("id");
                long reid = entry.getLong("reid");
                if (rowId != 0L) {
                    wbsRowIdToReid.put(rowId, reid);
                }
            }
        }

        // 按所有 WBS reid 一次性批量查询物料，结果键为 "wbsReid:sourceType:sourceBillId"
        Map<String, Set<Long>> batchMatResult = materialQueryService.batchQueryMaterialIdsBySource(
                new HashSet<>(wbsRowIdToReid.values()));

        // 合同/直接需求行 ID → 全量最新物料 ID 集合（用于检查已有M节点是否仍有效）
        Map<Long, Set<Long>> latestMatByContract = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            String nt = entry.getString("nodetype");
            if (!"C".equals(nt)
                    && !"S".equals(nt)) {
                continue;
            }
            // Only contracts with caltype "M" get a latest set. M rows under other contracts keep
            // latestIds null and are never removed here.
            if (!"M".equals(entry.getString("caltype"))) {
                continue;
            }
            long contractRowId = entry.getLong("id");
            long sourceBillId = entry.getLong("reid");
            long wbsParentRowId = entry.getLong("pid");
            long wbsReid = wbsRowIdToReid.getOrDefault(wbsParentRowId, 0L);
            if (contractRowId == 0L
                    || sourceBillId == 0L || wbsReid == 0L) {
                continue;
            }
            String sourceType = "S".equals(nt) ? "B" : "A";
            // 从批量结果中提取，避免重复查询
            String batchKey = wbsReid + ":" + sourceType + ":" + sourceBillId;
            // A missing key yields an empty set, so every M row with a non-zero reid under that
            // contract will be removed.
            Set<Long> latestMatIds = batchMatResult.getOrDefault(batchKey, Collections.emptySet());
            latestMatByContract.put(contractRowId, latestMatIds);
        }

        // With no qualifying contract, no M row could be judged, so the scan is skipped.
        if (latestMatByContract.isEmpty()) {
            return;
        }

        // 收集待删除索引，再从后往前删除，避免索引偏移
        List<Integer> indicesToRemove = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            if ("M".equals(entry.getString("nodetype"))) {
                long pid = entry.getLong("pid");
                long reid = entry.getLong("reid");
                Set<Long> latestIds = latestMatByContract.get(pid);
                // latestIds 不包含该 reid，说明该物料已在源数据中删除，删除行
                if (latestIds != null && reid != 0L
                        && !latestIds.contains(reid)) {
                    indicesToRemove.add(i);
                }
            }
        }
        // Removal runs from the highest index down for the same reason as in removeObsoleteNodes:
        // lower indices stay valid.
        for (int i = indicesToRemove.size() - 1; i >= 0; i--) {
            entries.remove(indicesToRemove.get(i).intValue());
        }
    }

    // ==================== 全量刷新：更新已存在节点的来源字段 ====================

    /**
     * 全量刷新时，遍历所有已存在的节点，从源单重新读取最新字段值并更新。
     * <p>
     * 全量刷新的语义是"用源单最新数据覆盖单据字段"，因此已存在节点也需要更新。
     * 差异刷新只新增缺失行，不更新已存在行。
     * </p>
     *
     * @param bill 单据
     */
    private void updateExistingSourceFields(DynamicObject bill) {
        // This repeats fullRefresh's project check because the method does not receive the project
        // ID.
        DynamicObject project = (DynamicObject) bill.get("projectid");
        if (project == null) {
            return;
        }
        Object projectId = project.getPkValue();

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // 1. 更新 WBS 字段（按 reid 匹配，从 WBS 库重新读取）
        updateExistingWbsFields(entries, projectId);

        // 2. 更新 C/S 节点字段（从需求库重新读取最新来源单号/名称和收入限额）
        List<DynamicObject> latestReqSources = reqQueryService.queryRequirementSources(projectId);
        updateExistingContractFields(entries, latestReqSources);

        // 3. 更新 M 节点字段（从最新物料源重新查询）
        updateExistingMaterialFields(entries, latestReqSources);
    }

    /**
     * 更新已存在的 WBS 节点字段（entrybillno, entryname）。
     */
    private void updateExistingWbsFields(DynamicObjectCollection entries, Object projectId) {
        // WBS rows are matched by reid against the queried IDs. Rows without a match keep their
        // current number and name.
        List<DynamicObject> latestWbsList = wbsQueryService.queryBillableWbs(projectId);
        Map<Long, DynamicObject> wbsMap = new HashMap<>(latestWbsList.size());
        for (DynamicObject wbs : latestWbsList) {
            long id = wbs.getLong("id");
            if (id != 0L) {
                wbsMap.put(id, wbs);
            }
        }

        // Only the number and name are refreshed; pid, reid and caltype stay as they are.
        for (DynamicObject entry : entries) {
            if (!"W".equals(entry.getString("nodetype"))) {
                continue;
            }
            long reid = entry.getLong("reid");
            DynamicObject wbs = wbsMap.get(reid);
            if (wbs != null) {
                entry.set("entrybillno", wbs.getString("number"));
                entry.set("entryname", wbs.getString("name"));
            }
        }
    }

    /**
     * 更新已存在的 C/S 节点字段（entrybillno, entryname, incomelimit）。
     */
    private void updateExistingContractFields(DynamicObjectCollection entries,
                                               List<DynamicObject> latestReqSources) {
        // 需求来源 reid -> 重新读取的数据
        Map<Long, DynamicObject> srcMap = new HashMap<>(latestReqSources.size());
        // If a bill id repeats, the later source object wins for number and name.
        for (DynamicObject src : latestReqSources) {
            long bid = src.getLong("demandsourcebillid");
            if (bid != 0L) {
                srcMap.put(bid, src);
            }
        }

        // 预批量查询合同收入限额（按 reid 分组），避免循环内串行查询
        Map<Long, BigDecimal> incomelimitCache = new HashMap<>(latestReqSources.size());
        for (DynamicObject src : latestReqSources) {
            long bid = src.getLong("demandsourcebillid");
            if (bid != 0L && !incomelimitCache.containsKey(bid)) {
                String sourceType = src.getString("demandsourcetype");
                incomelimitCache.put(bid, SalesDocumentQueryService.queryIncomelimit(sourceType, bid));
            }
        }

        for (DynamicObject entry : entries) {
            String nodeType = entry.getString("nodetype");
            if (!"C".equals(nodeType)
                    && !"S".equals(nodeType)) {
                continue;
            }
            long reid = entry.getLong("reid");
            if (reid == 0L) {
                continue;
            }
            // A missing source leaves the number and name unchanged, but the limit below is still
            // overwritten.
            DynamicObject src = srcMap.get(reid);
            if (src != null) {
                entry.set("entrybillno", src.getString("demandbillno"));
                entry.set("entryname", src.getString("demandbillname"));
            }

            // 更新合同收入限额
            BigDecimal incomelimit = incomelimitCache.getOrDefault(reid, BigDecimal.ZERO);
            entry.set("incomelimit", incomelimit);

            // 按计算方式重置比例与编列收入
            String calType = entry.getString("caltype");
            // Rows with caltype "R" or "A" have rate, its text and planrevenue cleared. Rows with
            // "M" keep their planrevenue, which rollupAll later processes.
            if ("R".equals(calType)) {
                BigDecimal rate = BigDecimal.ZERO;
                entry.set("rate", rate);
                entry.set("ratestr", null);
                entry.set("planrevenue", BigDecimal.ZERO);
            } else if ("A".equals(calType)) {
                entry.set("rate", BigDecimal.ZERO);
                entry.set("ratestr", null);
                entry.set("planrevenue", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 更新已存在的 M 节点字段（qty, taxunitprice, incomelimit, planrevenue, entrybillno, entryname, masterid, unit）。
     */
    private void updateExistingMaterialFields(DynamicObjectCollection entries,
                                               List<DynamicObject> latestReqSources) {
        // WBS 行 ID → reid、合同行 ID → 合同行、合同行 ID → 其下物料行
        Map<Long, Long> wbsRowIdToReid = new HashMap<>();
        // Only rows with non-zero IDs are indexed, so M rows whose pid points to a zero-ID
        // contract find no parent and are skipped.
        Map<Long, DynamicObject> contractRowMap = new HashMap<>();
        Map<Long, List<DynamicObject>> matByParent = new HashMap<>();

        for (DynamicObject entry : entries) {
            String nt = entry.getString("nodetype");
            long rowId = entry.getLong("id");
            if ("W".equals(nt)) {
                if (rowId != 0L) {
                    wbsRowIdToReid.put(rowId, entry.getLong("reid"));
                }
            } else if ("C".equals(nt)
                    || "S".equals(nt)) {
                if (rowId != 0L) {
                    contractRowMap.put(rowId, entry);
                }
            } else if ("M".equals(nt)) {
                long pid = entry.getLong("pid");
                if (pid != 0L) {
                    // Groups M rows by parent row ID, so each contract's material sources are
                    // queried once for all of its rows.
                    matByParent.computeIfAbsent(pid, k -> new ArrayList<>()).add(entry);
                }
            }
        }

        // 遍历每个合同的物料行，更新字段
        for (Map.Entry<Long, List<DynamicObject>> matGroup : matByParent.entrySet()) {
            long contractRowId = matGroup.getKey();
            List<DynamicObject> matEntries = matGroup.getValue();
            DynamicObject contractEntry = contractRowMap.get(contractRowId);
            if (contractEntry == null) {
                continue;
            }

            String calType = contractEntry.getString("caltype");
            if (!"M".equals(calType)) {
                // The material query takes the contract's caltype, so only "M" parents are
                // refreshed, matching the insertion layer.
                continue;  // 非量纲单价法的 M 行暂不更新
            }

            long sourceBillId = contractEntry.getLong("reid");
            long wbsParentRowId = contractEntry.getLong("pid");
            long wbsReid = wbsRowIdToReid.getOrDefault(wbsParentRowId, 0L);
            // The same required-ID rule as insertNewMaterialRows applies, since both build an
            // identical query.
            if (sourceBillId == 0L || wbsReid == 0L) {
                continue;
            }

            String nodeType = contractEntry.getString("nodetype");
            String sourceType = "S".equals(nodeType) ? "B" : "A";

            // 查询该合同的最新物料源数据
            List<Map<String, Object>> latestMatRows = materialQueryService.queryMaterialRows(
                    wbsReid, sourceType, sourceBillId, calType);

            // 按物料 ID 分组最新物料源
            Map<Long, Map<String, Object>> matDataMap = new HashMap<>(latestMatRows.size());
            // If a materialId repeats, the later row wins. Rows without a material ID are dropped.
            for (Map<String, Object> matRow : latestMatRows) {
                long materialId = toLong(matRow.getOrDefault("materialId", 0L));
                if (materialId != 0L) {
                    matDataMap.put(materialId, matRow);
                }
            }

            // 预批量查询分录价税合计和基础价格（避免循环内串行查询）
            Map<Long, BigDecimal> basePriceMap = SalesDocumentQueryService.queryEntryIncomeLimitUnitPrices(
                    sourceType, sourceBillId);
            Map<Long, BigDecimal> entryAmountMap = SalesDocumentQueryService
                    .queryEntryAmountAndTax(sourceType, sourceBillId);

            // 预批量加载物料和单位对象
            // 注意：bd_material 使用 masterid 而非行 id 做引用，bd_measureunits 使用 id
            Set<Object> batchMasterIds = new HashSet<>();
            Set<Object> batchUnitIds = new HashSet<>();
            for (Map<String, Object> matRow : latestMatRows) {
                Object mid = matRow.get("masterid");
                Object uid = matRow.get("unitId");
                if (mid != null) {
                    batchMasterIds.add(mid);
                }
                if (uid != null) {
                    batchUnitIds.add(uid);
                }
            }
            Map<Object, DynamicObject> materialObjMap = batchLoadMaterialsByMasterId(batchMasterIds);
            Map<Object, DynamicObject> unitObjMap = batchLoadUnitsById(batchUnitIds);

            // 更新每个 M 行的字段
            for (DynamicObject matEntry : matEntries) {
                long materialId = matEntry.getLong("reid");
                if (materialId == 0L) {
                    continue;
                }
                Map<String, Object> matData = matDataMap.get(materialId);
                if (matData == null) {
                    continue;  // 源数据中已无该物料，跳过
                }

                BigDecimal qty = toBigDecimal(matData.getOrDefault("qty", BigDecimal.ZERO));
                String materialNumber = (String) matData.get("materialNumber");
                String materialName = (String) matData.get("materialName");

                // 从预批量查询的 map 中取基础单价和分录价税合计
                BigDecimal baseUnitPrice = basePriceMap.getOrDefault(materialId, BigDecimal.ZERO);
                BigDecimal entryAmount = entryAmountMap.getOrDefault(materialId, BigDecimal.ZERO);

                // 更新数量、单价、收入限额、编列收入
                matEntry.set("qty", qty);
                // The base quantity is reset to the same value as the quantity, matching the
                // values appendMaterialEntryRow writes on insert.
                matEntry.set("baseqty", qty);
                matEntry.set("taxunitprice", baseUnitPrice);
                BigDecimal incomelimit = entryAmount != null ? entryAmount : BigDecimal.ZERO;
                matEntry.set("incomelimit", incomelimit);
                // Example: qty 3 and price 10.50 give planrevenue 31.50. The incomelimit set above
                // does not cap this value here.
                BigDecimal planRevenue = (qty != null && baseUnitPrice != null)
                        ? qty.multiply(baseUnitPrice) : BigDecimal.ZERO;
                matEntry.set("planrevenue", planRevenue);
                matEntry.set("entrybillno", materialNumber);
                matEntry.set("entryname", materialName);

                // 从预加载的 map 中按 masterid 取物料引用
                Object masterid = matData.get("masterid");
                // The row's "masterid" reference changes only when the loaded map has an equal
                // key. Otherwise the current reference stays.
                if (masterid != null && materialObjMap.containsKey(masterid)) {
                    matEntry.set("masterid", materialObjMap.get(masterid));
                }

                Object unitId = matData.get("unitId");
                if (unitId != null && unitObjMap.containsKey(unitId)) {
                    matEntry.set("unit", unitObjMap.get(unitId));
                }
            }
        }
    }

    /**
     * 批量从 bd_material 按 masterid 加载物料。
     * 返回 masterid → 物料数据对象的映射。
     */
    private Map<Object, DynamicObject> batchLoadMaterialsByMasterId(Set<Object> masterIds) {
        // Returning early avoids running a load with an empty "in" filter.
        if (masterIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 按 masterid 过滤
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
                "id,masterid,number,name",
                new QFilter[]{new QFilter("masterid", "in", masterIds.toArray())});
        Map<Object, DynamicObject> result = new HashMap<>(materials.length);
        for (DynamicObject mat : materials) {
            // The map is keyed by the loaded masterid value, and the caller looks it up with the
            // object from the material query. If two materials share a masterid, the last one
            // loaded wins.
            result.put(mat.get("masterid"), mat);
        }
        return result;
    }

    /**
     * 批量从 bd_measureunits 获取 id→数据对象映射。
     */
    private Map<Object, DynamicObject> batchLoadUnitsById(Set<Object> unitIds) {
        // Same early return as the material loader; an empty ID set skips the load.
        if (unitIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject[] units = BusinessDataServiceHelper.load("bd_measureunits",
                "id,number,name,precision",
                new QFilter[]{new QFilter("id", "in", unitIds.toArray())});
        Map<Object, DynamicObject> result = new HashMap<>(units.length);
        for (DynamicObject unit : units) {
            // Keyed by primary key, because units are referenced by their own ID.
            result.put(unit.getPkValue(), unit);
        }
        return result;
    }

    // ==================== 收入限额计算 ====================

    /**
     * 计算物料单价法的收入限额。
     * <p>公式：IncomeLimit = 编列量(qty) × 收入限额单价(incomeLimitUnitPrice)</p>
     * <p>结果再依次以分录价税合计、合同整体收入限额为上限（各自为正时生效）。</p>
     *
     * @param qty                    编列量
     * @param incomeLimitUnitPrice   收入限额单价
     * @param entryAmountAndTax      合同分录价税合计（可为 null）
     * @param contractIncomelimit    合同整体收入限额（可为 null）
     * @return 该节点的收入限额
     */
    static BigDecimal calcMaterialIncomelimit(BigDecimal qty, BigDecimal incomeLimitUnitPrice,
                                               BigDecimal entryAmountAndTax, BigDecimal contractIncomelimit) {
        // A null unit price counts as 0, and a non-positive price gives a limit of 0 whatever the
        // quantity.
        BigDecimal effectiveILUnitPrice = (incomeLimitUnitPrice != null) ? incomeLimitUnitPrice : BigDecimal.ZERO;
        // 公式：qty × incomeLimitUnitPrice（收入限额单价）
        BigDecimal incomelimit = (qty != null && effectiveILUnitPrice.compareTo(BigDecimal.ZERO) > 0)
                ? qty.multiply(effectiveILUnitPrice) : BigDecimal.ZERO;
        BigDecimal effectiveEntryAmount = (entryAmountAndTax != null) ? entryAmountAndTax : BigDecimal.ZERO;
        // 以分录价税合计为上限
        if (effectiveEntryAmount.compareTo(BigDecimal.ZERO) > 0 && incomelimit.compareTo(effectiveEntryAmount) > 0) {
            incomelimit = effectiveEntryAmount;
        }
        // 再以合同整体收入限额为上限
        if (contractIncomelimit != null && contractIncomelimit.compareTo(BigDecimal.ZERO) > 0
                && incomelimit.compareTo(contractIncomelimit) > 0) {
            // A contract limit of zero or less is treated as no cap.
            incomelimit = contractIncomelimit;
        }
        return incomelimit;
    }

    /**
     * 计算物料单价法的编列收入。
     * <p>公式：PlanRevenue = 编列量(qty) × 含税单价(taxUnitPrice)，且不大于 INCOMELIMIT</p>
     *
     * @param qty            编列量
     * @param taxUnitPrice   含税单价
     * @param incomelimit    该节点已计算好的收入限额（将被用作上限）
     * @return 该节点的编列收入
     */
    static BigDecimal calcMaterialPlanRevenue(BigDecimal qty, BigDecimal taxUnitPrice,
                                               BigDecimal incomelimit) {
        // Null or non-positive prices give a revenue of 0 even for a positive quantity.
        BigDecimal effectiveTaxPrice = (taxUnitPrice != null)
                ? taxUnitPrice : BigDecimal.ZERO;
        // 公式：PLANREVENUE = qty × taxUnitPrice
        BigDecimal revenue = (qty != null && effectiveTaxPrice.compareTo(BigDecimal.ZERO) > 0)
                ? qty.multiply(effectiveTaxPrice) : BigDecimal.ZERO;
        // 约束：PLANREVENUE ≤ INCOMELIMIT
        if (incomelimit != null && incomelimit.compareTo(BigDecimal.ZERO) > 0
                && revenue.compareTo(incomelimit) > 0) {
            revenue = incomelimit;
        }
        return revenue;
    }

    // ==================== 增量追加单行 ====================

    /**
     * 追加一条物料分录行（增量模式中新增单个物料节点数据）。
     *
     * @param bill               规划收入单据
     * @param materialId         物料ID
     * @param materialNumber     物料编码
     * @param materialName       物料名称
     * @param parentContractRowId 父合同/直接需求节点行 ID
     * @param sourceBillId       来源单据ID
     * @param qty                编列量
     * @param baseUnitPrice      基础单价
     * @param entryAmountAndTax  分录价税合计（作为收入限额）
     * @param rowId              预生成的行 ID（由调用方批量预生成）
     */
    private void appendMaterialEntryRow(DynamicObject bill, long materialId,
                                         String materialNumber, String materialName,
                                         long parentContractRowId, long sourceBillId,
                                         BigDecimal qty, BigDecimal baseUnitPrice,
                                         BigDecimal entryAmountAndTax, long rowId) {
        // 收入限额取分录价税合计
        BigDecimal incomelimit = entryAmountAndTax != null ? entryAmountAndTax : BigDecimal.ZERO;
        // 编列收入 = 数量 × 基础单价
        BigDecimal planRevenue = (qty != null && baseUnitPrice != null)
                ? qty.multiply(baseUnitPrice) : BigDecimal.ZERO;

        // 将物料分录数据填入根单据分录
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        // The row is appended to the live collection, so callers that iterate the same collection
        // must work on a copy.
        DynamicObject newRow = entries.addNew();
        // The caller-supplied pre-generated ID is set explicitly, so parent links can refer to
        // this row before the bill is saved.
        newRow.set("id", rowId);
        newRow.set("nodetype", "M");
        newRow.set("reid", materialId);
        newRow.set("caltype", "M");
        newRow.set("planrevenue", planRevenue);
        newRow.set("pid", parentContractRowId);
        // srcbillid holds the parent contract's source bill, while reid holds the material, which
        // is what removal and update match on.
        newRow.set("srcbillid", sourceBillId);
        newRow.set("qty", qty);
        // A null quantity is stored as-is in qty, but as 0 in baseqty.
        newRow.set("baseqty", qty != null ? qty : BigDecimal.ZERO);
        newRow.set("taxunitprice", baseUnitPrice != null ? baseUnitPrice : BigDecimal.ZERO);
        newRow.set("incomelimit", incomelimit);
        newRow.set("entrybillno", materialNumber);
        newRow.set("entryname", materialName);
        newRow.set("type", "bd_material");
    }

    /**
     * 安全类型转换：将任意对象转为 long。
     * 处理 {@link Long}、{@link Number}（如 Integer、BigInteger）和 {@link String} 类型，其他类型返回 0。
     * 说明：{@link String} 会尝试 {@link Long#parseLong(String)} 解析，解析失败返回 0。
     *
     * @param val 待转换对象（可为 null、Long、Number、String 或其他类型）
     * @return 转换结果，类型不兼容或解析失败时返回 0
     */
    private long toLong(Object val) {
        // Long is checked first to avoid going through Number.longValue for the common case.
        if (val instanceof Long) {
            return (Long) val;
        }
        if (val instanceof Number) {
            // Other numbers are truncated by longValue. For example, a Double of 3.9 becomes 3.
            return ((Number) val).longValue();
        }
        if (val instanceof String) {
            try {
                // Only plain decimal digits with an optional sign parse. " 12" or "1.0" fall
                // through to the 0 return after a debug log.
                return Long.parseLong((String) val);
            } catch (NumberFormatException ex) {
                logger.debug("toLong: 无法解析字符串 '{}'", val);
                return 0L;
            }
        }
        // Null and every other type give 0, which callers treat as a missing ID.
        return 0L;
    }

    /**
     * 安全类型转换：将任意对象转为 BigDecimal。
     * 无法转换时返回 ZERO。
     */
    private BigDecimal toBigDecimal(Object val) {
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        if (val instanceof Number) {
            // Converting through toString keeps the printed value, so a Double 0.1 becomes 0.1
            // instead of its binary expansion.
            return new BigDecimal(val.toString());
        }
        // Null, strings and other types become 0, never an exception.
        return BigDecimal.ZERO;
    }

    // ==================== 辅助方法 ====================

    private Object findProjectRowId(DynamicObjectCollection entries) {
        // Returns the primary key of the first P row in collection order, or null when there is
        // none.
        for (DynamicObject entry : entries) {
            if ("P".equals(entry.getString("nodetype"))) {
                return entry.getPkValue();
            }
        }
        return null;
    }

    /**
     * Returns the primary key of the first W row in collection order, or null when there is no W
     * row.
     */
    private Object findFirstWbsRowId(DynamicObjectCollection entries) {
        for (DynamicObject entry : entries) {
            if ("W".equals(entry.getString("nodetype"))) {
                return entry.getPkValue();
            }
        }
        return null;
    }

    /**
     * 向单据分录追加一行。
     *
     * @param bill 规划收入单据
     * @param nodeType 节点类型
     * @param reidValue 引用实体业务ID
     * @param number 实体编号
     * @param name 实体名称
     * @param parentId 父节点行ID（可为null）
     * @param calType 计算方式
     * @param rowId    预生成的行 ID（由调用方批量预生成）
     * @return 新行的 ID
     */
    private long appendEntryRow(DynamicObject bill, String nodeType, long reidValue,
                                 String number, String name, Object parentId, String calType,
                                 long rowId) {
        // The row is appended to the bill's live collection, so callers must look it up again by
        // ID to modify it, as the contract layer does.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("pmts_planrevenue_e");
        DynamicObject newRow = entries.addNew();
        // Using the caller's pre-generated ID lets the contract layer use newRowId as a pid before
        // saving.
        newRow.set("id", rowId);
        newRow.set("nodetype", nodeType);
        newRow.set("reid", reidValue);
        // W rows receive a null calculation type, so they never match the "M" checks in the
        // material steps.
        newRow.set("caltype", calType);
        newRow.set("planrevenue", BigDecimal.ZERO);
        // 合同/销售订单节点的来源单据即自身，srcbillid = 自身ID
        if ("C".equals(nodeType)
                || "S".equals(nodeType)) {
            // For C/S rows the source bill is the referenced record itself, so srcbillid equals
            // reid.
            newRow.set("srcbillid", reidValue);
        }
        // A null parent leaves pid unset. The WBS layer passes 0L, which is written as 0.
        if (parentId != null) {
            newRow.set("pid", parentId);
        }
        newRow.set("entrybillno", number);
        newRow.set("entryname", name);
        // 初始化默认值
        newRow.set("incomelimit", BigDecimal.ZERO);
        newRow.set("qty", BigDecimal.ZERO);
        newRow.set("taxunitprice", BigDecimal.ZERO);

        // 设置 reid 关联的基础资料类型
        String typeNumber = getTypeEntityNumber(nodeType);
        // An unknown node type leaves "type" unset instead of writing null.
        if (typeNumber != null) {
            newRow.set("type", typeNumber);
        }
        return rowId;
    }

    private String getTypeEntityNumber(String nodeType) {
        // nodeType must be non-null, because switching on a null String throws
        // NullPointerException. Every caller passes a literal or a value chosen from literals.
        switch (nodeType) {
            case "W":
                return "pmts_wbs";
            case "C":
                return "conm_salcontract";
            case "S":
                return "sm_salorder";
            case "M":
                return "bd_material";
            default:
                return null;
        }
    }
}
