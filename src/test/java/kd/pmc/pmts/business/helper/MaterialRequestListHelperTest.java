/*
 * Exercises MaterialRequestListHelper, which opens F7 lists of sales-contract entries (type "A")
 * or sales-order entries (type "B"). It also turns the row chosen in such a list into source
 * fields, and maps between source types, action ids, ship types and entities. shownEntryIds runs
 * the filters the helper placed on the last shown list against the store, so the tests check which
 * entries the filter admits, not how the filter is written. Records get fresh ids from TestData.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.ref;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.SimpleFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MaterialRequestListHelperTest {

    /**
     * These ids are set as the type reference of the project-owned contract and the biz-type
     * reference of the project-owned order built below.
     */
    private static final long PROJECT_CONTRACT_TYPE = 2444357556798244864L;
    private static final long PROJECT_ORDER_BIZTYPE = 2444350128325150720L;

    private static long entryId(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row).getLong("id");
    }

    /** Opens the F7 list and returns the entry ids its filter lets through. */
    private static Set<Long> shownEntryIds(SimpleFormView view, String entity, DynamicObject project, String type) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("project", project);
        paramMap.put("view", view);
        paramMap.put("callBackListener", "listener");
        paramMap.put("sourcetype", type);
        // "A" opens the contract F7; any other type opens the sales-order F7.
        if ("A".equals(type)) {
            MaterialRequestListHelper.showContractF7DemandSource(paramMap);
        } else {
            MaterialRequestListHelper.showSaleOrderF7DemandSource(paramMap);
        }
        // Takes the last shown form because one view is reused across calls, as the empty-project
        // check further down does.
        ListShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(entity, shown.getBillFormId());
        QFilter[] filters = shown.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return QueryServiceHelper.query(entity, "billentry.id", filters).stream()
                .map(row -> row.getLong("billentry.id")).collect(Collectors.toSet());
    }

    @Test
    void contractF7ListsTheFreeEntriesOfDemandSourcesAndTheProjectsOwnEntries() {
        long projectId = newId();
        // Of the three demand-contract entries, only entry 0 (shipmentinvoice "A", no project, wbs
        // 0) is expected in the list. Entry 1 already has a project and entry 2 has
        // shipmentinvoice "D".
        DynamicObject demandContract = record("conm_salcontract", "billstatus", "C", "validstatus", "B");
        entry(demandContract, "billentry", "shipmentinvoice", "A", "project", null, "wbs", 0L);
        entry(demandContract, "billentry", "shipmentinvoice", "A", "project", ref("pmpd_project", newId()));
        entry(demandContract, "billentry", "shipmentinvoice", "D");
        save(demandContract);
        // The project-owned contract contributes only entry 0, which belongs to this project;
        // entry 1 belongs to another project.
        DynamicObject projectContract = record("conm_salcontract", "billstatus", "C", "validstatus", "B",
                "closestatus", "A", "type", ref("conm_type", PROJECT_CONTRACT_TYPE));
        entry(projectContract, "billentry", "project", ref("pmpd_project", projectId));
        entry(projectContract, "billentry", "project", ref("pmpd_project", newId()));
        save(projectContract);
        // The project is never saved. Its demand-source entry points at the demand contract with
        // type "A".
        DynamicObject project = record("pmpd_project", "id", projectId);
        entry(project, "demandsourceentry", "demandsourcetype", "A", "demandsourcebillid", demandContract.getPkValue());
        SimpleFormView view = new SimpleFormView();

        assertEquals(Set.of(entryId(demandContract, 0), entryId(projectContract, 0)),
                shownEntryIds(view, "conm_salcontract", project, "A"));
        ListShowParameter shown = view.getShownForms().get(0);
        assertFalse(shown.isMultiSelect());
        assertEquals("billentry", shown.getSelectedEntity());
        assertEquals(Boolean.FALSE, shown.getCustomParam("ismergerows"));
        // The close callback's action id is "sourcetype" followed by a full-width colon and the
        // source type.
        assertEquals("sourcetype：A", shown.getCloseCallBack().getActionId());

        // a project with no matching entries gets a filter that matches nothing
        assertTrue(shownEntryIds(view, "conm_salcontract", record("pmpd_project", "id", newId()), "A").isEmpty());
    }

    @Test
    void orderF7ListsTheProjectsOwnOrderEntriesWithoutDemandSources() {
        long projectId = newId();
        // The order needs no demand-source entry: its own entry for the project is the only one
        // expected in the list.
        DynamicObject order = record("sm_salorder", "billstatus", "C", "closestatus", "A",
                "biztype", ref("bd_biztype", PROJECT_ORDER_BIZTYPE));
        entry(order, "billentry", "project", ref("pmpd_project", projectId));
        save(order);
        SimpleFormView view = new SimpleFormView();

        assertEquals(Set.of(entryId(order, 0)),
                shownEntryIds(view, "sm_salorder", record("pmpd_project", "id", projectId), "B"));
        assertEquals("sourcetype：B", view.getShownForms().get(0).getCloseCallBack().getActionId());
    }

    /**
     * Entries are added with seq 2 first and seq 1 second. The first has qty 8, unit pcs and
     * delivery date 5000 ms; the second has a null qty and no unit.
     */
    private static DynamicObject savedContract() {
        long material = newId();
        save(record("bd_material", "id", material, "masterid", material, "number", "MAT-1"));
        DynamicObject unit = save(record("bd_measureunits", "number", "pcs"));
        DynamicObject contract = record("conm_salcontract", "billno", "SC-9");
        entry(contract, "billentry", "seq", 2, "baseqty", new BigDecimal("8"), "shipmentinvoice", "B",
                "material", ref("bd_material", material), "baseunit", unit, "deliverydate", new Date(5000L));
        entry(contract, "billentry", "seq", 1, "baseqty", null, "shipmentinvoice", "A",
                "material", ref("bd_material", material));
        return save(contract);
    }

    /**
     * A null entry id makes the selected row bill-level.
     */
    private static ListSelectedRowCollection selected(Object billId, Object entryId) {
        ListSelectedRow row = new ListSelectedRow(billId);
        row.setEntryPrimaryKeyValue(entryId);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        return rows;
    }

    @Test
    void chosenEntryGivesItsSourceFields() {
        DynamicObject contract = savedContract();

        Map<String, Object> info = MaterialRequestListHelper.resolveSourceBillInfo(
                selected(contract.getPkValue(), entryId(contract, 0)), "sourcetype：A");

        assertEquals("SC-9", info.get("sourcebillno"));
        assertEquals(contract.getPkValue(), info.get("sourcebillid"));
        // sourceseq is the entry's seq field (2), not its position (0).
        assertEquals(2, info.get("sourceseq"));
        assertEquals(entryId(contract, 0), info.get("sourceentryid"));
        assertEquals(new BigDecimal("8"), info.get("quantity"));
        assertEquals("pcs", ((DynamicObject) info.get("baseunit")).getString("number"));
        assertEquals("MAT-1", ((DynamicObject) info.get("materialplan")).getString("number"));
        assertEquals(new Date(5000L), info.get("shipdate"));
        assertEquals("B", info.get("shipmentinvoice"));
    }

    @Test
    void billLevelRowGivesTheLowestSeqEntryAndUnknownActionsGiveNothing() {
        DynamicObject contract = savedContract();

        Map<String, Object> info = MaterialRequestListHelper.resolveSourceBillInfo(
                selected(contract.getPkValue(), null), "sourcetype：A");
        // For a bill-level row the entry with the lowest seq is taken, here entry 1 (seq 1),
        // although it was added second. Its null baseqty comes back as quantity ZERO.
        assertEquals(entryId(contract, 1), info.get("sourceentryid"));
        assertNull(info.get("planshipqty"));
        assertEquals(BigDecimal.ZERO, info.get("quantity"));

        // An action id without the "sourcetype：" form, an empty selection, or a contract pk
        // queried as type "B" each give null.
        assertNull(MaterialRequestListHelper.resolveSourceBillInfo(selected(contract.getPkValue(), null), "other"));
        assertNull(MaterialRequestListHelper.resolveSourceBillInfo(new ListSelectedRowCollection(), "sourcetype：A"));
        assertNull(MaterialRequestListHelper.querySourceBillInfoByBillPk("B", (Long) contract.getPkValue()));
    }

    @Test
    void entriesThatAreNotFoundGetDefaultsAndUnknownTypesNothing() {
        long missing = newId();
        Map<Long, Map<String, Object>> info = MaterialRequestListHelper.querySalOrderInfoByEntryPrimaryKey(
                Collections.singletonList(missing));
        // An entry id that is not stored still gets an entry in the result, with defaults 0L and
        // "".
        assertEquals(0L, info.get(missing).get("sourceentryid"));
        assertEquals("", info.get(missing).get("requiretypeid"));
        // An unknown type, a null type, or a null id list each give an empty map.
        assertTrue(MaterialRequestListHelper.querySourceBillInfoByType("X", Collections.singletonList(missing)).isEmpty());
        assertTrue(MaterialRequestListHelper.querySourceBillInfoByType(null, Collections.singletonList(missing)).isEmpty());
        assertTrue(MaterialRequestListHelper.querySalcontractInfoByEntryPrimaryKey(null).isEmpty());
    }

    @Test
    void sourceTypeMappings() {
        assertEquals("A", MaterialRequestListHelper.getSourceTypeFromActionId("sourcetype：A"));
        assertEquals("B", MaterialRequestListHelper.getSourceTypeFromActionId("sourcetype：B"));
        // With an ASCII colon the action id does not parse, so the result is null.
        assertNull(MaterialRequestListHelper.getSourceTypeFromActionId("sourcetype:A"));
        // Shipment invoice "B" maps to ship type "C" and "C" maps to "A"; "D" and a blank map to
        // null.
        assertEquals("C", MaterialRequestListHelper.resolveShipTypeByShipmentInvoice("B"));
        assertEquals("A", MaterialRequestListHelper.resolveShipTypeByShipmentInvoice("C"));
        assertNull(MaterialRequestListHelper.resolveShipTypeByShipmentInvoice("D"));
        assertNull(MaterialRequestListHelper.resolveShipTypeByShipmentInvoice(" "));
        assertEquals("sm_salorder", MaterialRequestListHelper.getSourceBillEntity("B"));
        // Source type "B" gives the sales-order entity, and an unknown type gives "".
        assertEquals("", MaterialRequestListHelper.getSourceBillEntity("C"));
    }
}
