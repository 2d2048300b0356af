/*
 * Stand-in for the host platform's bill conversion engine (not rebuilt: no conversion rules). For
 * each selected source bill it builds one target bill with a new id and billstatus A, copying the
 * same-named header values (not id, billno, billstatus). Each chosen source billentry row (all rows
 * for a whole-bill selection) gives a target billentry row with the same-named values, a new id,
 * seq, srcbillid and srcbillentryid; a source with no billentry rows gives one target row from its
 * header with srcbillentryid 0. Each target row's link to its source row is recorded for
 * BFTrackerServiceHelper. A source bill that is not stored gives a failed report.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;

public class ConvertServiceHelper {

    private static final String ENTRY_KEY = "billentry";

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        String sourceEntity = args.getSourceEntityNumber();
        String targetEntity = args.getTargetEntityNumber();
        // source bill id -> chosen entry ids; an empty set stands for the whole bill
        Map<Object, Set<Object>> selection = new LinkedHashMap<>();
        Set<Object> wholeBills = new HashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> entryIds = selection.computeIfAbsent(row.getPrimaryKeyValue(), k -> new HashSet<>());
            Object entryId = row.getEntryPrimaryKeyValue();
            if (entryId == null || Long.valueOf(0L).equals(entryId)) {
                wholeBills.add(row.getPrimaryKeyValue());
            } else {
                entryIds.add(entryId);
            }
        }

        ConvertOperationResult result = new ConvertOperationResult();
        for (Map.Entry<Object, Set<Object>> chosen : selection.entrySet()) {
            DynamicObject source = EntityStore.load(sourceEntity, chosen.getKey());
            if (source == null) {
                result.addReport(new SourceBillReport(chosen.getKey(), String.format(
                        "Source bill %s of %s does not exist.", chosen.getKey(), sourceEntity)));
                continue;
            }
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
            target.set("id", newId());
            target.set("billstatus", "A");
            copyValues(source, target, "id", "billno", "billstatus");

            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(ENTRY_KEY);
            List<DynamicObject> sourceRows = new ArrayList<>();
            if (source.get(ENTRY_KEY) instanceof DynamicObjectCollection) {
                sourceRows.addAll(source.getDynamicObjectCollection(ENTRY_KEY));
            }
            if (sourceRows.isEmpty()) {
                DynamicObject targetRow = targetRows.addNew();
                copyValues(source, targetRow, "id", "billno", "billstatus");
                link(targetRow, target, 1, source, 0L, sourceEntity, targetEntity);
            }
            for (DynamicObject sourceRow : sourceRows) {
                if (wholeBills.contains(chosen.getKey()) || chosen.getValue().contains(sourceRow.getPkValue())) {
                    DynamicObject targetRow = targetRows.addNew();
                    copyValues(sourceRow, targetRow, "id");
                    link(targetRow, target, targetRows.size(), source, sourceRow.getLong("id"),
                            sourceEntity, targetEntity);
                }
            }
            result.addTarget(target);
            result.addReport(new SourceBillReport(chosen.getKey(), null));
        }
        return result;
    }

    private static void link(DynamicObject targetRow, DynamicObject target, int seq, DynamicObject source,
                             long sourceEntryId, String sourceEntity, String targetEntity) {
        targetRow.set("id", newId());
        targetRow.set("seq", seq);
        targetRow.set("srcbillid", source.getLong("id"));
        targetRow.set("srcbillentryid", sourceEntryId);
        BFTrackerServiceHelper.addLink(
                new BFRowId(tableId(targetEntity), target.getLong("id"), targetRow.getLong("id")),
                new BFRowId(tableId(sourceEntity), source.getLong("id"), sourceEntryId));
    }

    /** Copies the plain and reference values; entry collections are left out. */
    private static void copyValues(DynamicObject from, DynamicObject to, String... skipped) {
        Set<String> skip = Set.of(skipped);
        for (String name : from.getPropertyNames()) {
            Object value = from.get(name);
            if (!skip.contains(name) && !(value instanceof DynamicObjectCollection)) {
                to.set(name, value instanceof DynamicObject ? EntityStore.copy((DynamicObject) value) : value);
            }
        }
    }

    private static long newId() {
        return ORM.create().genLongIds("botp", 1)[0];
    }

    private static Long tableId(String entityName) {
        return EntityMetadataCache.loadMainTableDefine(entityName).getTableId();
    }
}
