/*
 * Exercises PrjDeliveryHelper against stored records in two ways: batch changes to the actual
 * quantity of material requirement lists, and changes driven by auditing or unauditing an outbill.
 * requirementList saves an audited list, and qty reads a field back from storage, so each
 * assertion checks what the helper persisted. The outbill tests first build a real bill chain with
 * DeliveryBotpHelper: contract, then delivery notice, then sales outbill; or list, then material
 * request, then issue bill. They then pass updateActualQtyByOutbill a map holding the entity name,
 * the bill ids and the operation key.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.ref;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PrjDeliveryHelperTest {

    /**
     * Business type ids stamped on pushed bills; the tests expect outbills of these two types to
     * be processed and a bill stamped with 1 to be refused.
     */
    private static final long BIZTYPE_SAL_PROJECT = 2444350128325150720L;
    private static final long BIZTYPE_MAT_PROJECT_PICK = 2442776833998044160L;

    /**
     * Extra fields come as alternating name/value pairs, e.g. ("sourcetype", "A", "sourceentryid",
     * id) sets two fields; an odd count makes values[i + 1] throw.
     */
    private static DynamicObject requirementList(String quantity, String actualqty, Object... values) {
        DynamicObject mrl = record("pmts_materialreqlist", "billno", "MRL-" + newId(), "billstatus", "C",
                "quantity", new BigDecimal(quantity), "actualqty", new BigDecimal(actualqty));
        for (int i = 0; i < values.length; i += 2) {
            mrl.set((String) values[i], values[i + 1]);
        }
        return save(mrl);
    }

    /**
     * Reloads the list by primary key instead of reading the in-memory object, which the helper
     * under test never touches.
     */
    private static BigDecimal qty(DynamicObject mrl, String field) {
        return BusinessDataServiceHelper.loadSingle(mrl.getPkValue(), "pmts_materialreqlist").getBigDecimal(field);
    }

    /**
     * One input item: mrlId may be a Long or its string form, and deltaQty is a signed decimal
     * string.
     */
    private static Map<String, Object> item(Object mrlId, String deltaQty) {
        Map<String, Object> item = new HashMap<>();
        item.put("mrlId", mrlId);
        item.put("deltaQty", deltaQty);
        return item;
    }

    @Test
    void deltasAreAddedClampedAtZeroAndCopiedToTheBatchLists() {
        // Trace: partly goes 30 + 50 - 10 = 70, remain 100 - 70 = 30; reversed goes 8 - 20 = -12,
        // clamped to 0, remain 10; over goes 5 + 20 = 25, remain 10 - 25, clamped to 0; untouched
        // gets no item.
        DynamicObject partly = requirementList("100", "30");
        DynamicObject reversed = requirementList("10", "8");
        DynamicObject over = requirementList("10", "5");
        DynamicObject untouched = requirementList("10", "1");
        DynamicObject batch = record("pmts_materialreqlistbat");
        entry(batch, "entryentity", "singlebill", ref("pmts_materialreqlist", partly.getPkValue()));
        entry(batch, "entryentity", "singlebill", ref("pmts_materialreqlist", untouched.getPkValue()));
        save(batch);

        // Both items for partly, one keyed by the string form of its id, land on the same list, so
        // four items succeed on three lists.
        Map<String, Object> result = PrjDeliveryHelper.batchUpdateActualQty(Arrays.asList(
                item(partly.getPkValue(), "50"), item(String.valueOf(partly.getPkValue()), "-10"),
                item(reversed.getPkValue(), "-20"), item(over.getPkValue(), "20")));

        assertEquals(true, result.get("success"));
        assertEquals(4, result.get("totalCount"));
        assertEquals(3, result.get("successCount"));
        assertEquals(new BigDecimal("70"), qty(partly, "actualqty"));
        assertEquals(new BigDecimal("30"), qty(partly, "remainqty"));
        assertEquals(BigDecimal.ZERO, qty(reversed, "actualqty"));
        assertEquals(new BigDecimal("10"), qty(reversed, "remainqty"));
        assertEquals(new BigDecimal("25"), qty(over, "actualqty"));
        assertEquals(BigDecimal.ZERO, qty(over, "remainqty"));
        List<DynamicObject> batchRows = BusinessDataServiceHelper.loadSingle(batch.getPkValue(), "pmts_materialreqlistbat")
                .getDynamicObjectCollection("entryentity");
        // The batch row of partly receives the list's new quantities, while the row of untouched
        // keeps a null actualqty because its list got no delta.
        assertEquals(new BigDecimal("70"), batchRows.get(0).getBigDecimal("actualqty"));
        assertEquals(new BigDecimal("30"), batchRows.get(0).getBigDecimal("remainqty"));
        assertNull(batchRows.get(1).get("actualqty"));
    }

    @Test
    void oneItemWithoutAListOrWithAMissingListRejectsTheWholeBatch() {
        DynamicObject mrl = requirementList("100", "30");
        long missing = newId();

        // "abc" gives no usable id, and the reason names the item by its 1-based position; an id
        // of a list that does not exist is reported with that id.
        Map<String, Object> noId = PrjDeliveryHelper.batchUpdateActualQty(Arrays.asList(
                item(mrl.getPkValue(), "5"), item("abc", "5")));
        Map<String, Object> notFound = PrjDeliveryHelper.batchUpdateActualQty(Arrays.asList(
                item(mrl.getPkValue(), "5"), item(missing, "5")));

        assertEquals(false, noId.get("success"));
        assertEquals("第2条记录mrlId为空", ((List<Map<String, Object>>) noId.get("failItems")).get(0).get("reason"));
        assertEquals(false, notFound.get("success"));
        assertEquals(missing, ((List<Map<String, Object>>) notFound.get("failItems")).get(0).get("mrlId"));
        // The valid first item was not applied in either call, so one bad item stops the whole
        // batch; an empty list of items counts as success.
        assertEquals(new BigDecimal("30"), qty(mrl, "actualqty"));
        assertEquals(true, PrjDeliveryHelper.batchUpdateActualQty(Collections.emptyList()).get("success"));
    }

    private static Map<String, Object> outbillParams(String entity, Object billId, String operationKey) {
        Map<String, Object> params = new HashMap<>();
        params.put("entityName", entity);
        params.put("billIds", Collections.singletonList(billId));
        params.put("operationKey", operationKey);
        return params;
    }

    /** Pushes the stored source bill to the target entity and saves the target with its base quantities. */
    private static DynamicObject pushAndStore(String source, String target, DynamicObject bill, String baseqty,
                                              long biztype) {
        // Pushes without auditing and keeps only the first target bill; the cast requires the
        // source id to be a Long.
        DynamicObject pushed = DeliveryBotpHelper.pushOnly(source, target,
                Collections.singletonList((Long) bill.getPkValue()), null).getTargetBills().get(0);
        // The business type must be on the bill before it is saved, because the outbill update
        // chooses bills by that type.
        pushed.set("biztype", ref("bd_biztype", biztype));
        // Every entry row gets the same base quantity, and that quantity is what the audit adds to
        // the list.
        pushed.getDynamicObjectCollection("billentry").forEach(row -> row.set("baseqty", new BigDecimal(baseqty)));
        DeliveryBotpHelper.saveForDtx(target, new DynamicObject[]{pushed});
        return pushed;
    }

    @Test
    void salesOutbillAuditAddsItsQuantityToTheListOfItsContractEntryAndUnauditTakesItOff() {
        // The list is tied to the contract entry through sourcetype A and sourceentryid, which is
        // how the outbill is traced back to it.
        DynamicObject contract = record("conm_salcontract", "billno", "SC-" + newId(), "billstatus", "C");
        entry(contract, "billentry", "baseqty", new BigDecimal("10"));
        save(contract);
        long contractEntry = contract.getDynamicObjectCollection("billentry").get(0).getLong("id");
        DynamicObject mrl = requirementList("10", "0", "sourcetype", "A", "sourceentryid", contractEntry);
        // Selecting the contract entry makes the notice, and through it the outbill, carry that
        // entry as its source.
        ListSelectedRow row = new ListSelectedRow(contract.getPkValue());
        row.setEntryPrimaryKeyValue(contractEntry);
        DynamicObject notice = DeliveryBotpHelper.pushAndAudit(DeliveryBotpHelper.ENTITY_SAL_CONTRACT,
                DeliveryBotpHelper.ENTITY_DELIVER_NOTICE, Collections.singletonList(row), null).getTargetBills().get(0);
        DynamicObject outbill = pushAndStore(DeliveryBotpHelper.ENTITY_DELIVER_NOTICE,
                DeliveryBotpHelper.ENTITY_SAL_OUTBILL, notice, "4", BIZTYPE_SAL_PROJECT);

        // Audit adds the outbill's 4 to actual 0, and remain is 10 - 4 = 6; unaudit then subtracts
        // the same 4, back to 0.
        Map<String, Object> audited = PrjDeliveryHelper.updateActualQtyByOutbill(
                outbillParams("im_saloutbill", outbill.getPkValue(), "audit"));
        assertEquals(true, audited.get("success"));
        assertEquals(new BigDecimal("4"), qty(mrl, "actualqty"));
        assertEquals(new BigDecimal("6"), qty(mrl, "remainqty"));

        PrjDeliveryHelper.updateActualQtyByOutbill(outbillParams("im_saloutbill", outbill.getPkValue(), "unaudit"));
        assertEquals(BigDecimal.ZERO, qty(mrl, "actualqty"));
    }

    @Test
    void materialIssueOutbillIsTracedThroughTheRequestToTheList() {
        // The list starts at 2 and the issue bill carries 3, so tracing issue to request to list
        // gives 2 + 3 = 5.
        DynamicObject mrl = requirementList("10", "2");
        DynamicObject request = pushAndStore("pmts_materialreqlist", DeliveryBotpHelper.ENTITY_MAT_REQBILL, mrl,
                "3", BIZTYPE_MAT_PROJECT_PICK);
        DynamicObject issue = pushAndStore(DeliveryBotpHelper.ENTITY_MAT_REQBILL, DeliveryBotpHelper.ENTITY_MAT_ISSUEBILL,
                request, "3", BIZTYPE_MAT_PROJECT_PICK);

        PrjDeliveryHelper.updateActualQtyByOutbill(outbillParams("im_materialreqoutbill", issue.getPkValue(), "audit"));

        assertEquals(new BigDecimal("5"), qty(mrl, "actualqty"));
    }

    @Test
    void outbillsOfOtherEntitiesOperationsOrBusinessTypesAreRefused() {
        DynamicObject mrl = requirementList("10", "0");
        // The request is stamped with business type 1, so the issue bill pushed from it is of a
        // type the update does not accept.
        DynamicObject request = pushAndStore("pmts_materialreqlist", DeliveryBotpHelper.ENTITY_MAT_REQBILL, mrl,
                "3", 1L);

        // An unknown entity is refused by name, and an unknown operation is refused before any
        // bill is read; the id 1 never has to exist for either.
        assertEquals("不支持的实体标识：im_purinbill", PrjDeliveryHelper.updateActualQtyByOutbill(
                outbillParams("im_purinbill", 1L, "audit")).get("message"));
        assertTrue(((String) PrjDeliveryHelper.updateActualQtyByOutbill(
                outbillParams("im_materialreqoutbill", 1L, "submit")).get("message")).startsWith("不支持的操作标识：submit"));
        Map<String, Object> otherType = PrjDeliveryHelper.updateActualQtyByOutbill(
                outbillParams("im_materialreqoutbill", pushAndStore(DeliveryBotpHelper.ENTITY_MAT_REQBILL,
                        DeliveryBotpHelper.ENTITY_MAT_ISSUEBILL, request, "3", 1L).getPkValue(), "audit"));
        // A bill of another business type is not found, and the list keeps its actual quantity of
        // 0.
        assertEquals("未找到对应的出库单据", otherType.get("message"));
        assertEquals(BigDecimal.ZERO, qty(mrl, "actualqty"));
    }
}
