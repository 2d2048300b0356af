/*
 * Checks how TreeDiffRefreshService fills a plan revenue bill from saved project data. Each test
 * starts from an unsaved bill linked only to the project, runs a refresh and compares the
 * flattened rows. saveSources stores the materials, the contract, the project and then its WBS and
 * requirements, in that order, because each later record refers to the key of an earlier one.
 * Tests then edit stored sources through change and refresh again, to tell diffRefresh, which only
 * adds rows, from fullRefresh, which also removes and rewrites them.
 */
package kd.pmc.pmts.business.planrevenue;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.ref;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A project with billable WBS W1 and W2 and one demand-source contract selling M1 (price 50) and
 * M2 (price 20); W1 requires 4 M1 and 5 M2, W2 requires 1 M1.
 */
class TreeDiffRefreshServiceTest {

    /**
     * Key of the bill's row collection, read by rows and by the direct row lookups in the tests.
     */
    private static final String ENTRY = "pmts_planrevenue_e";

    private long projectId;
    /**
     * Kept so tests can alter these saved records after the first refresh; W1 itself is only
     * needed inside saveSources.
     */
    private DynamicObject w2;
    private DynamicObject w1Bolts;
    private DynamicObject w1Nuts;
    /**
     * A field because requirement reads its key as the source bill of each requirement.
     */
    private DynamicObject contract;

    @BeforeEach
    void saveSources() {
        long bolt = newId();
        long nut = newId();
        save(record("bd_material", "id", bolt, "masterid", bolt, "number", "M1", "name", "Bolt"));
        save(record("bd_material", "id", nut, "masterid", nut, "number", "M2", "name", "Nut"));
        contract = record("conm_salcontract", "billno", "SC-1", "totalallamount", new BigDecimal("1000"));
        entry(contract, "billentry", "materialmasterid", ref("bd_material", bolt), "priceandtax", new BigDecimal("50"),
                "amountandtax", new BigDecimal("300"));
        entry(contract, "billentry", "materialmasterid", ref("bd_material", nut), "priceandtax", new BigDecimal("20"),
                "amountandtax", new BigDecimal("100"));
        save(contract);
        DynamicObject project = record("pmpd_project");
        entry(project, "demandsourceentry", "demandsourcetype", "A", "demandsourcebillid", contract.getPkValue(),
                "demandbillno", "SC-1", "demandbillname", "Contract 1");
        projectId = save(project).getLong("id");
        // Creation times of 1 and 2 ms after the epoch give W1 the earlier one; the expected rows
        // list W1 before W2.
        DynamicObject w1 = wbs("W1", 1L);
        w2 = wbs("W2", 2L);
        w1Bolts = requirement(w1, bolt, "4");
        w1Nuts = requirement(w1, nut, "5");
        requirement(w2, bolt, "1");
    }

    /**
     * Saves an enabled WBS with "isinvoice" set to "1" under the project in projectId, so it must
     * run after the project is saved.
     */
    private DynamicObject wbs(String number, long createtime) {
        return save(record("pmts_wbs", "number", number, "name", number, "projectnum", ref("pmpd_project", projectId),
                "enable", "1", "isinvoice", "1", "version", 0L, "createtime", new Date(createtime)));
    }

    /**
     * Saves a requirement with status "C", sourced from the contract with type "A" to match the
     * project's demand source entry; the full refresh test switches one status to "A" to drop it.
     */
    private DynamicObject requirement(DynamicObject wbs, long material, String qty) {
        return save(record("pmts_materialreqlist", "wbs", ref("pmts_wbs", wbs.getPkValue()), "sourcetype", "A",
                "sourcebillid", contract.getPkValue(), "sourceseq", 1, "materialplan", ref("bd_material", material),
                "quantity", new BigDecimal(qty), "billstatus", "C"));
    }

    /**
     * Loads the stored copy by primary key and entity name, sets one field and saves it, so the
     * change reaches storage while the object the test holds keeps its old values.
     */
    private static void change(DynamicObject record, String name, Object value) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(),
                record.getDataEntityType().getName());
        stored.set(name, value);
        save(stored);
    }

    /**
     * The bill is not saved and starts with no rows.
     */
    private DynamicObject newBill() {
        return record("pmts_planrevenue", "projectid", ref("pmpd_project", projectId));
    }

    /** "type number qty planrevenue" of each row, in bill order. */
    private static List<String> rows(DynamicObject bill) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            // stripTrailingZeros then toPlainString prints amounts of any scale alike: 300.00
            // becomes 3E+2 and then "300", so the expected strings need no scale.
            rows.add(row.getString("nodetype") + " " + row.getString("entrybillno") + " "
                    + row.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " "
                    + row.getBigDecimal("planrevenue").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    void diffRefreshAppendsMissingRowsUnderTheirParentsAndRollsUp() {
        DynamicObject bill = newBill();
        new TreeDiffRefreshService().diffRefresh(bill);

        // Rows come level by level: both WBS, then one contract row per WBS, then the materials.
        // W1's 300 is 4 × 50 for M1 plus 5 × 20 for M2, W2's 50 is 1 × 50; WBS and contract rows
        // show qty 0.
        assertEquals(List.of("W W1 0 300", "W W2 0 50", "C SC-1 0 300", "C SC-1 0 50",
                "M M1 4 200", "M M2 5 100", "M M1 1 50"), rows(bill));
        DynamicObject w1Contract = bill.getDynamicObjectCollection(ENTRY).get(2);
        // The contract row's income limit is the contract's total of 1000.
        assertEquals(new BigDecimal("1000"), w1Contract.getBigDecimal("incomelimit"));
        // Each row's pid holds its parent's id: the W1 contract row points at the W1 row, and the
        // first material row at that contract row.
        assertEquals(bill.getDynamicObjectCollection(ENTRY).get(0).getLong("id"), w1Contract.getLong("pid"));
        assertEquals(w1Contract.getLong("id"), bill.getDynamicObjectCollection(ENTRY).get(4).getLong("pid"));
    }

    @Test
    void diffRefreshKeepsExistingAndObsoleteRows() {
        DynamicObject bill = newBill();
        new TreeDiffRefreshService().diffRefresh(bill);
        change(w2, "isinvoice", "0");
        change(w1Bolts, "quantity", new BigDecimal("6"));

        // Neither edit shows after diffRefresh: W2 stays although no longer billable, M1 keeps qty
        // 4, and no row is added a second time.
        new TreeDiffRefreshService().diffRefresh(bill);

        assertEquals(List.of("W W1 0 300", "W W2 0 50", "C SC-1 0 300", "C SC-1 0 50",
                "M M1 4 200", "M M2 5 100", "M M1 1 50"), rows(bill));
    }

    @Test
    void fullRefreshDropsObsoleteRowsAndRewritesExistingOnes() {
        DynamicObject bill = newBill();
        new TreeDiffRefreshService().diffRefresh(bill);
        change(w2, "isinvoice", "0");
        change(w1Bolts, "quantity", new BigDecimal("6"));
        change(w1Nuts, "billstatus", "A");

        // Full refresh removes W2 with its subtree and the M2 row, and recomputes M1 from the new
        // quantity: 6 × 50 = 300, which also becomes the revenue of W1 and of its contract row.
        new TreeDiffRefreshService().fullRefresh(bill);

        // W2 goes with its contract and material rows; M2 is no longer an audited requirement
        assertEquals(List.of("W W1 0 300", "C SC-1 0 300", "M M1 6 300"), rows(bill));
        // After the full refresh the contract row's income limit is 300, not the contract total of
        // 1000 that the first refresh set.
        assertEquals(new BigDecimal("300"), bill.getDynamicObjectCollection(ENTRY).get(2).getBigDecimal("incomelimit"));
    }
}
