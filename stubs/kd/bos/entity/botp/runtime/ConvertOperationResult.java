/*
 * Stand-in for the host platform's bill conversion: the per-bill reports and the target bills,
 * unsaved. The result succeeds when every source bill converted.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private final List<SourceBillReport> billReports = new ArrayList<>();

    private final List<DynamicObject> targets = new ArrayList<>();

    public void addReport(SourceBillReport report) {
        billReports.add(report);
    }

    public void addTarget(DynamicObject target) {
        targets.add(target);
    }

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() {
        return null;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills, after the loader has been called on them. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> loader,
                                                     MainEntityType targetType) {
        loader.accept(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
