/*
 * Loads the invoiceable WBS rows of one project and keeps only those whose direct parent is not in
 * that same set. queryBillableWbs runs one query with four ANDed filters on the project id,
 * enable, isinvoice and version, sorted by createtime. It then hands the rows to
 * filterTopLevelOnly, which keeps their query order.
 */
package kd.pmc.pmts.business.planrevenue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * WBS 查询服务
 * 
 *   查询条件：
 *   1. enable = '1' (启用)
 *   2. isinvoice = '1' (是否可开票)
 *   3. version=0 (WBS主版本)
 *   4. 过滤掉父节点也在结果中的WBS（只保留顶层节点）
 */
public class WbsQueryService {

    private static final String ENTITY_WBS = "pmts_wbs";

    /**
     * 查询当前项目下所有可开票的WBS节点列表
     * 
     * 过滤条件 enable=1, isinvoice=1, version=0
     * 
     * @param projectId 项目ID
     * @return 可开票WBS列表，按 createtime asc 排序
     */
    public List<DynamicObject> queryBillableWbs(Object projectId) {
        // A null project gets a new, empty, mutable list rather than null. An empty query result
        // gets the same below.
        if (projectId == null) {
            return new ArrayList<>();
        }

        QFilter filterProject = new QFilter("projectnum.id", "=", projectId);
        QFilter filterEnable = new QFilter("enable", "=", "1");
        QFilter filterInvoice = new QFilter("isinvoice", "=", "1");
        QFilter filterNoVersion = new QFilter("version", "=", 0L);

        DynamicObjectCollection wbsColl = QueryServiceHelper.query(
                ENTITY_WBS,
                SELECT_FIELDS,
                new QFilter[] { filterProject, filterEnable, filterInvoice, filterNoVersion },
                "createtime asc");

        if (wbsColl == null || wbsColl.isEmpty()) {
            return new ArrayList<>();
        }

        // 过滤：只保留父节点不在列表中的节点
        return filterTopLevelOnly(wbsColl);
    }

    /**
     * 过滤：只保留顶层节点
     * 
     * 父节点为空或父节点不在列表中的节点保留，其余排除。
     * 
     * @param wbsColl 全量WBS列表（enable=1, isinvoice=1, version=0）
     * @return 仅顶层节点列表
     */
    private List<DynamicObject> filterTopLevelOnly(DynamicObjectCollection wbsColl) {
        // 构建 ID 集合
        Set<Long> idSet = new HashSet<>();
        for (DynamicObject wbs : wbsColl) {
            idSet.add(wbs.getLong("id"));
        }

        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject wbs : wbsColl) {
            long parentId = wbs.getLong("parent");
            // pid为空 或 pid不在列表中 → 该节点是顶层/独立节点
            if (parentId == 0 || !idSet.contains(parentId)) {
                result.add(wbs);
            }
        }

        return result;
    }

    /** 查询字段 */
    private static final String SELECT_FIELDS =
            "id,number,name,enable,parent,createtime";
}
