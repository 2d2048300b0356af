/*
 * Loads a pmpd_project with only its demandsourceentry fields and returns the entry rows that
 * reference a source bill. queryRequirementSourcesByType calls queryRequirementSources and then
 * keeps the rows whose demandsourcetype matches, so both share the same load and the same zero-id
 * filter. The class holds no state.
 */
package kd.pmc.pmts.business.planrevenue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目需求查询服务。
 * <p>
 * 从 PMPD 项目的需求来源分录（{@code demandsourceentry}）中读取销售合同或销售订单的绑定关系。
 * </p>
 * <h3>需求来源分录字段映射：</h3>
 * <ul>
 *   <li>{@code demandsourcebillid}  → 销售合同或销售订单的 ID</li>
 *   <li>{@code demandsourcetype}    → 来源类型：A=销售合同，B=销售订单</li>
 * </ul>
 */
public class ProjectRequirementQueryService {

    /**
     * 查询项目上的所有需求来源记录。
     * <p>
     * 只返回需求单据ID不为0的记录。
     * </p>
     *
     * @param projectId 项目ID
     * @return 需求来源 DynamicObject 列表，为空表示无需求
     */
    public List<DynamicObject> queryRequirementSources(Object projectId) {
        // Every empty case returns a new mutable ArrayList, not a shared empty list.
        if (projectId == null) {
            return new ArrayList<>();
        }
        // Only the four demandsourceentry fields are requested for the project.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,
                "pmpd_project",
                "demandsourceentry.demandsourcebillid,"
                        + "demandsourceentry.demandsourcetype,"
                        + "demandsourceentry.demandbillno,"
                        + "demandsourceentry.demandbillname");
        if (project == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection reqSources =
                project.getDynamicObjectCollection("demandsourceentry");
        if (reqSources == null || reqSources.isEmpty()) {
            return new ArrayList<>();
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject src : reqSources) {
            long sourceBillId = src.getLong("demandsourcebillid");
            // Rows whose demandsourcebillid is 0 are dropped.
            if (sourceBillId != 0L) {
                result.add(src);
            }
        }
        return result;
    }

    /**
     * 按需求类型筛选需求来源记录。
     *
     * @param projectId 项目ID
     * @param sourceType 来源类型：A=销售合同，B=销售订单；为 null 时不筛选
     * @return 匹配的需求来源列表
     */
    public List<DynamicObject> queryRequirementSourcesByType(Object projectId, String sourceType) {
        List<DynamicObject> all = queryRequirementSources(projectId);
        // A null type returns every referenced row. Any other value is compared exactly and
        // case-sensitively, so an empty string matches only an empty demandsourcetype.
        if (sourceType == null) {
            return all;
        }
        List<DynamicObject> filtered = new ArrayList<>();
        for (DynamicObject src : all) {
            if (sourceType.equals(src.getString("demandsourcetype"))) {
                filtered.add(src);
            }
        }
        return filtered;
    }
}
