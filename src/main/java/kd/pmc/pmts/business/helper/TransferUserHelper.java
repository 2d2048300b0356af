/*
 * Maps manufacturing persons to system users and maintains the ordered list of users attached to
 * task reports. Handover records with success status "B" are read per task, newest first, and
 * saveReportUser turns them into numbered report-user rows. queryReportUser reads those rows back
 * in that order, and deleteReportUser removes them by report.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransferUserHelper {

    public static Map<Object,Long> getHmsSysUser(List<Object> hmsPks) {

        QFilter qFilter = new QFilter("id","in",hmsPks);

        DynamicObjectCollection hms = QueryServiceHelper.query("mpdm_manuperson","id,user",qFilter.toArray());

        // Returns null rather than an empty map when nothing matches. Otherwise the result maps
        // each person id to its user id.
        if(CollectionUtils.isEmpty(hms)) return null;

        return hms.stream().collect(Collectors.toMap(i->i.get(0), i-> i.getLong(1)));
    }

    public static DynamicObjectCollection queryTransferUserByTaskPks(List<Object> taskPks) {
        QFilter qFilter = new QFilter("task","in",taskPks);
        qFilter.and("successstatus","=","B");
        // The sender is aliased as "sender", which saveReportUser reads. Rows are ordered by
        // creation time, newest first.
        return QueryServiceHelper.query("pmts_task_handover","task,sendersys sender",qFilter.toArray(),"createtime desc");
    }

    public static void deleteReportUser(List<Object> reportPks) {
        QFilter qFilter = new QFilter("report","in",reportPks);
        DeleteServiceHelper.delete("pmts_taskreportuser",qFilter.toArray());
    }

    public static void saveReportUser(DynamicObject[] reports, DynamicObjectCollection taskTransferUsers) {

        List<DynamicObject> reportUsers = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("pmts_taskreportuser");
        // groupingBy keeps the input order inside each task's list, so with the query order, idx 1
        // is the most recent handover sender for that task.
        Map<Long,List<DynamicObject>> taskUserMap = taskTransferUsers.stream().collect(Collectors.groupingBy(i->i.getLong("task")));
        for (Map.Entry<Long, List<DynamicObject>> entry : taskUserMap.entrySet()) {
            Long task = entry.getKey();
            int index=1;
            for (DynamicObject taskTransferUser : entry.getValue()) {
                DynamicObject reportuser = new DynamicObject(entityType);
                Object trsUser = taskTransferUser.getLong("sender");
                reportuser.set("user",trsUser);
                reportuser.set("idx",index);
                index++;
                // The report is the one whose task_id equals the task. If several reports share a
                // task, the last one wins. If none matches, the row is saved without a report.
                for (DynamicObject report : reports) {
                    long reportTask=report.getLong("task_id");
                    if(task.longValue()==reportTask){
                        reportuser.set("report",report.getPkValue());
                    }
                }
                reportUsers.add(reportuser);
            }

        }

        SaveServiceHelper.save(reportUsers.toArray(new DynamicObject[0]));
    }

    public static List<Long> queryReportUser(Long reportId) {

        QFilter qFilter = new QFilter("report","=",reportId);
        // User ids come back sorted by idx, so they keep the order set by saveReportUser. Returns
        // null when the report has no users.
        DynamicObjectCollection user = QueryServiceHelper.query("pmts_taskreportuser","user",qFilter.toArray(),"idx");
        if(CollectionUtils.isEmpty(user)) return null;
        return user.stream().map(i-> i.getLong("user")).collect(Collectors.toList());
    }
}
