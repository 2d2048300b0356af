/*
 * Tests four planrevenue query services against stored records: billable WBS nodes of a project,
 * demand sources on the project entry, material requirement rows merged per material, and income
 * limits and entry values of sales documents. Source type A reads sales contracts and type B reads
 * sales orders. Each test saves its own records under fresh ids so that rows from other tests do
 * not match.
 */
package kd.pmc.pmts.business.planrevenue;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.ref;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PlanRevenueQueryTest {

    private static DynamicObject wbs(long projectId, String number, Object parent, String enable, String isinvoice,
                                     long createtime) {
        // Version is always 0 and createtime is epoch milliseconds, which sets the order in which
        // results come back.
        return save(record("pmts_wbs", "number", number, "name", number, "projectnum", ref("pmpd_project", projectId),
                "parent", parent, "enable", enable, "isinvoice", isinvoice, "version", 0L,
                "createtime", new Date(createtime)));
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Test
    void billableWbsAreTheTopLevelEnabledInvoiceableOnesOfTheProject() {
        long projectId = newId();
        // W1.1 is left out because its parent W1 is billable itself, while W2.1 is kept because W2
        // is not invoiceable; W3 is disabled and OTHER is in another project.
        DynamicObject top = wbs(projectId, "W1", null, "1", "1", 3000L);
        wbs(projectId, "W1.1", ref("pmts_wbs", top.getPkValue()), "1", "1", 1000L);
        DynamicObject notBillable = wbs(projectId, "W2", null, "1", "0", 500L);
        wbs(projectId, "W2.1", ref("pmts_wbs", notBillable.getPkValue()), "1", "1", 2000L);
        wbs(projectId, "W3", null, "0", "1", 100L);
        wbs(newId(), "OTHER", null, "1", "1", 100L);

        // The expected order follows createtime, W2.1 at 2000 before W1 at 3000; a null project
        // gives an empty list.
        assertEquals(Arrays.asList("W2.1", "W1"), numbers(new WbsQueryService().queryBillableWbs(projectId)));
        assertTrue(new WbsQueryService().queryBillableWbs(null).isEmpty());
    }

    @Test
    void requirementSourcesSkipRowsWithoutABillAndFilterByType() {
        DynamicObject project = record("pmpd_project");
        // The third row has bill id 0 and is skipped; the others keep their entry order, and
        // filtering by type B leaves only the order row.
        entry(project, "demandsourceentry", "demandsourcetype", "A", "demandsourcebillid", 7L, "demandbillno", "SC-7");
        entry(project, "demandsourceentry", "demandsourcetype", "B", "demandsourcebillid", 8L, "demandbillno", "SO-8");
        entry(project, "demandsourceentry", "demandsourcetype", "A", "demandsourcebillid", 0L, "demandbillno", "NONE");
        save(project);
        ProjectRequirementQueryService service = new ProjectRequirementQueryService();

        assertEquals(Arrays.asList("SC-7", "SO-8"), service.queryRequirementSources(project.getPkValue()).stream()
                .map(src -> src.getString("demandbillno")).collect(Collectors.toList()));
        List<DynamicObject> orders = service.queryRequirementSourcesByType(project.getPkValue(), "B");
        assertEquals(1, orders.size());
        assertEquals(8L, orders.get(0).getLong("demandsourcebillid"));
        assertTrue(service.queryRequirementSources(newId()).isEmpty());
    }

    private static void requirement(long wbsId, String sourceType, long billId, int seq, long materialId, String qty,
                                    String status) {
        save(record("pmts_materialreqlist", "wbs", ref("pmts_wbs", wbsId), "sourcetype", sourceType,
                "sourcebillid", billId, "sourceseq", seq, "materialplan", ref("bd_material", materialId),
                "quantity", new BigDecimal(qty), "billstatus", status));
    }

    @Test
    void materialRowsMergePerMaterialBillAndLineOfAuditedRequirements() {
        long wbsId = newId();
        long billId = newId();
        long material = newId();
        long other = newId();
        save(record("bd_material", "id", material, "masterid", material, "number", "MAT-1", "name", "Bolt"));
        save(record("bd_material", "id", other, "masterid", other, "number", "MAT-2", "name", "Nut"));
        requirement(wbsId, "A", billId, 1, material, "2", "C");
        requirement(wbsId, "A", billId, 1, material, "3", "C");
        requirement(wbsId, "A", billId, 2, other, "4", "C");
        requirement(wbsId, "A", billId, 2, other, "9", "A");
        requirement(wbsId, "B", billId, 2, other, "9", "C");
        ProjectMaterialReqQueryService service = new ProjectMaterialReqQueryService();

        // The WBS id given as a string matches too; the same query with R as last argument returns
        // nothing.
        List<Map<String, Object>> rows = service.queryMaterialRows(String.valueOf(wbsId), "A", billId, "M");
        assertEquals(2, rows.size());
        assertEquals(material, rows.get(0).get("materialId"));
        assertEquals("MAT-1", rows.get(0).get("materialNumber"));
        assertEquals(new BigDecimal("5"), rows.get(0).get("qty"));
        assertEquals(new BigDecimal("4"), rows.get(1).get("qty"));
        assertTrue(service.queryMaterialRows(wbsId, "A", billId, "R").isEmpty());

        // Keys read wbsId:sourceType:billId; type A holds both materials, and type B holds the nut
        // from its single row.
        Map<String, Set<Long>> byKey = service.batchQueryMaterialIdsBySource(Collections.singletonList(wbsId));
        assertEquals(Set.of(material, other), byKey.get(wbsId + ":A:" + billId));
        assertEquals(Set.of(other), byKey.get(wbsId + ":B:" + billId));
        assertEquals(2, byKey.size());
    }

    @Test
    void incomeLimitIsTheHeaderTotalAndForOrdersFallsBackToTheEntrySum() {
        // The contract total 1000 is returned as is, and a contract total of 0 stays 0; the
        // order's total of 0 falls back to its entries, 100 + 50.5 = 150.5.
        DynamicObject contract = save(record("conm_salcontract", "totalallamount", new BigDecimal("1000")));
        DynamicObject emptyContract = save(record("conm_salcontract", "totalallamount", BigDecimal.ZERO));
        DynamicObject order = record("sm_salorder", "totalallamount", BigDecimal.ZERO);
        entry(order, "billentry", "amountandtax", new BigDecimal("100"));
        entry(order, "billentry", "amountandtax", new BigDecimal("50.5"));
        save(order);
        long contractId = contract.getLong("id");
        long orderId = order.getLong("id");

        assertEquals(new BigDecimal("1000"), SalesDocumentQueryService.queryIncomelimit("A", contractId));
        assertEquals(BigDecimal.ZERO, SalesDocumentQueryService.queryIncomelimit("A", emptyContract.getLong("id")));
        assertEquals(new BigDecimal("150.5"), SalesDocumentQueryService.queryIncomelimit("B", orderId));
        // a zero id and a bill that is not found both give zero
        assertEquals(BigDecimal.ZERO, SalesDocumentQueryService.queryIncomelimit("A", 0L));
        // The contract id looked up as type B is not found among orders and gives 0.
        assertEquals(BigDecimal.ZERO, SalesDocumentQueryService.queryIncomelimit("B", contractId));

        long missing = newId();
        // Contract ids and order ids are passed separately; a missing id still gets an entry, with
        // value 0.
        Map<Long, BigDecimal> batch = SalesDocumentQueryService.batchQueryIncomelimit(
                Arrays.asList(contractId, missing), Collections.singletonList(orderId));
        assertEquals(new BigDecimal("1000"), batch.get(contractId));
        assertEquals(BigDecimal.ZERO, batch.get(missing));
        assertEquals(new BigDecimal("150.5"), batch.get(orderId));
    }

    @Test
    void entryValuesTakeTheFirstPositiveValuePerMaterial() {
        long material = newId();
        long unit = newId();
        DynamicObject contract = record("conm_salcontract");
        // The zero row is skipped, the second row gives 12.5, 100 and the unit, the third row
        // repeats the material by plain id and is ignored, and the row without a material is
        // dropped.
        entry(contract, "billentry", "materialmasterid", ref("bd_material", material), "priceandtax", BigDecimal.ZERO,
                "amountandtax", BigDecimal.ZERO);
        entry(contract, "billentry", "materialmasterid", ref("bd_material", material), "priceandtax", new BigDecimal("12.5"),
                "amountandtax", new BigDecimal("100"), "unit", ref("bd_measureunits", unit));
        entry(contract, "billentry", "materialmasterid", material, "priceandtax", new BigDecimal("13"),
                "amountandtax", new BigDecimal("40"));
        entry(contract, "billentry", "materialmasterid", null, "priceandtax", new BigDecimal("99"));
        save(contract);
        long billId = contract.getLong("id");

        assertEquals(Map.of(material, new BigDecimal("12.5")), SalesDocumentQueryService.queryEntryTaxUnitPrices("A", billId));
        assertEquals(Map.of(material, new BigDecimal("12.5")),
                SalesDocumentQueryService.queryEntryIncomeLimitUnitPrices("A", billId));
        assertEquals(Map.of(material, new BigDecimal("100")), SalesDocumentQueryService.queryEntryAmountAndTax("A", billId));
        assertEquals(Map.of(material, unit), SalesDocumentQueryService.queryEntryUnits("A", billId));
        // type B reads the order entity, where this id does not exist
        assertTrue(SalesDocumentQueryService.queryEntryTaxUnitPrices("B", billId).isEmpty());
        // A zero bill id gives an empty map.
        assertTrue(SalesDocumentQueryService.queryEntryUnits("A", 0L).isEmpty());
    }
}
