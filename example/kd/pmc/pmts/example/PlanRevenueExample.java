/*
 * Example: saves a project with one billable WBS, a demand-source sales contract with two entries
 * and two material requirements into the stand-in platform, runs a full refresh of a
 * planning-revenue bill of that project, and prints the rows it computed.
 */
package kd.pmc.pmts.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.planrevenue.TreeDiffRefreshService;

public class PlanRevenueExample {

    /**
     * Saves the master data and source bills first, then refreshes an unsaved planning-revenue
     * bill and prints the rows that the refresh added to its "pmts_planrevenue_e" entry
     * collection.
     */
    public static void main(String[] args) {
        // The materials are saved before anything else because the contract entries and the
        // requirement lists hold them as references; id and masterid are set to the same value.
        DynamicObject bolt = save(record("bd_material", "id", 11L, "masterid", 11L, "number", "MAT-BOLT", "name", "Bolt"));
        DynamicObject nut = save(record("bd_material", "id", 12L, "masterid", 12L, "number", "MAT-NUT", "name", "Nut"));

        // The header total of 1000 is not the sum of the two entry amounts added below (300 + 100
        // = 400), so the header and the entries give different figures.
        DynamicObject contract = record("conm_salcontract", "id", 21L, "billno", "SC-001", "billstatus", "C",
                "totalallamount", new BigDecimal("1000"));
        entry(contract, "billentry", "materialmasterid", bolt, "priceandtax", new BigDecimal("50"),
                "amountandtax", new BigDecimal("300"));
        entry(contract, "billentry", "materialmasterid", nut, "priceandtax", new BigDecimal("20"),
                "amountandtax", new BigDecimal("100"));
        save(contract);

        DynamicObject project = record("pmpd_project", "id", 1L, "number", "PRJ-001", "name", "Pump station");
        // The demand-source entry ties the project to the contract through type "A" and bill id
        // 21. This is the same pair the requirement lists carry in sourcetype and sourcebillid.
        entry(project, "demandsourceentry", "demandsourcetype", "A", "demandsourcebillid", 21L,
                "demandbillno", "SC-001", "demandbillname", "Pump contract");
        save(project);
        // The WBS holds the saved project object itself, while the requirement lists below point
        // back to it only through a reference that carries id 31.
        save(record("pmts_wbs", "id", 31L, "number", "WBS-01", "name", "Pumps", "projectnum", project,
                "enable", "1", "isinvoice", "1", "version", 0L, "createtime", new Date()));
        // sourceseq 1 and 2 refer to the contract's first and second entries. The bolt and nut
        // materials match the order in which those entries were added.
        save(record("pmts_materialreqlist", "id", 41L, "wbs", ref("pmts_wbs", 31L), "sourcetype", "A",
                "sourcebillid", 21L, "sourceseq", 1, "materialplan", bolt, "quantity", new BigDecimal("4"),
                "billstatus", "C"));
        save(record("pmts_materialreqlist", "id", 42L, "wbs", ref("pmts_wbs", 31L), "sourcetype", "A",
                "sourcebillid", 21L, "sourceseq", 2, "materialplan", nut, "quantity", new BigDecimal("5"),
                "billstatus", "C"));

        // The bill is never saved and carries only a project reference by id 1. fullRefresh fills
        // its entry collection in place, and the loop below reads that collection back.
        DynamicObject bill = record("pmts_planrevenue", "projectid", ref("pmpd_project", 1L));
        new TreeDiffRefreshService().fullRefresh(bill);

        // The header and each row use the same format string, so the columns line up.
        System.out.printf("%-4s %-10s %8s %8s %12s %12s%n", "type", "number", "qty", "price", "incomelimit", "planrevenue");
        for (DynamicObject row : bill.getDynamicObjectCollection("pmts_planrevenue_e")) {
            System.out.printf("%-4s %-10s %8s %8s %12s %12s%n", row.getString("nodetype"), row.getString("entrybillno"),
                    row.getBigDecimal("qty"), row.getBigDecimal("taxunitprice"), row.getBigDecimal("incomelimit"),
                    row.getBigDecimal("planrevenue"));
        }
    }

    /**
     * Reads values as alternating name/value pairs. An odd count fails on values[i + 1], and a
     * name that is not a String fails the cast.
     */
    private static DynamicObject record(String entity, Object... values) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        return record;
    }

    /**
     * Appends one new row to the named entry collection and fills it with the same name/value pair
     * rules as record.
     */
    private static void entry(DynamicObject record, String entryKey, Object... values) {
        DynamicObject row = record.getDynamicObjectCollection(entryKey).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }

    /**
     * Builds an unsaved record with only its id set, which is used as a reference to a record that
     * is already stored.
     */
    private static DynamicObject ref(String entity, long id) {
        return record(entity, "id", id);
    }

    /**
     * Returns the same record it saved, so a call can be nested inside an expression, as the
     * material lines above do.
     */
    private static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }
}
