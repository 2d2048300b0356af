/*
 * Exercises DeliveryBotpHelper, which pushes audited sales contracts into delivery notices, then
 * saves, submits, audits or deletes them and reports failures. Most tests build a fresh contract
 * whose bill number and ids come from TestData's counter, so tests sharing the store do not see
 * each other's bills. The later tests work on unsaved in-memory notices and check the pure
 * helpers. These helpers group targets back to source bills or entries, list source rows without a
 * target, and build the failure and row-description messages.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.helper.DeliveryBotpHelper.PushResult;

class DeliveryBotpHelperTest {

    private static final String CONTRACT = DeliveryBotpHelper.ENTITY_SAL_CONTRACT;
    private static final String NOTICE = DeliveryBotpHelper.ENTITY_DELIVER_NOTICE;
    private static final String RULE = DeliveryBotpHelper.RULE_SALCONTRACT_TO_DELIVERNOTICE;

    /**
     * Status "C" plus two entries (MAT-1 with qty 5, MAT-2 with qty 7) give each push test a
     * source it can push either by bill or by entry.
     */
    private static DynamicObject auditedContract() {
        DynamicObject contract = record(CONTRACT, "billno", "SC-" + newId(), "billstatus", "C", "customer", "ACME");
        entry(contract, "billentry", "materialid", record("bd_material", "number", "MAT-1"), "baseqty", new BigDecimal("5"));
        entry(contract, "billentry", "materialid", record("bd_material", "number", "MAT-2"), "baseqty", new BigDecimal("7"));
        return save(contract);
    }

    /**
     * Reads the id of the row-th entry. The tests call it only on bills that have already been
     * saved.
     */
    private static long entryId(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row).getLong("id");
    }

    /**
     * Each selected row carries both the bill pk and an entry id, which makes the push entry-level
     * instead of bill-level.
     */
    private static List<ListSelectedRow> entryRows(DynamicObject bill, int... rows) {
        List<ListSelectedRow> selected = new ArrayList<>();
        for (int row : rows) {
            ListSelectedRow selectedRow = new ListSelectedRow(bill.getPkValue());
            selectedRow.setEntryPrimaryKeyValue(entryId(bill, row));
            selected.add(selectedRow);
        }
        return selected;
    }

    /**
     * Reloads the notice from the store by pk. The tests expect null when the notice was never
     * stored or has since been deleted.
     */
    private static DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), NOTICE);
    }

    @Test
    void pushAndAuditGivesAnAuditedNoticeLinkedToTheChosenContractEntries() {
        DynamicObject contract = auditedContract();

        // Only entry 1 is chosen, so the notice gets a single row: MAT-2 with qty 7, linked back
        // to that contract entry.
        PushResult result = DeliveryBotpHelper.pushAndAudit(CONTRACT, NOTICE, entryRows(contract, 1), RULE);

        assertTrue(result.isSuccess());
        DynamicObject notice = stored(result.getTargetBills().get(0));
        assertEquals("C", notice.getString("billstatus"));
        assertEquals("ACME", notice.getString("customer"));
        assertEquals(1, notice.getDynamicObjectCollection("billentry").size());
        DynamicObject row = notice.getDynamicObjectCollection("billentry").get(0);
        assertEquals(contract.getLong("id"), row.getLong("srcbillid"));
        assertEquals(entryId(contract, 1), row.getLong("srcbillentryid"));
        assertEquals(new BigDecimal("7"), row.getBigDecimal("baseqty"));
    }

    @Test
    void billLevelPushOfAnUnknownSourceFailsWithItsMessageAndKeepsTheOtherTarget() {
        DynamicObject contract = auditedContract();
        // An id taken from the counter but never saved, so no contract with this pk exists.
        long unknown = newId();

        PushResult result = DeliveryBotpHelper.pushAndAudit(CONTRACT, NOTICE,
                Arrays.asList((Long) contract.getPkValue(), unknown), RULE);

        // One source exists and one does not, so the overall push fails but counts as a partial
        // failure. The target built from the real contract still carries both of its entries.
        assertFalse(result.isSuccess());
        assertTrue(result.isPartialFailure());
        assertEquals(2, result.getTargetBills().get(0).getDynamicObjectCollection("billentry").size());
        assertTrue(result.getFailedSrcBillMessages().get(unknown).contains(String.valueOf(unknown)));
        // The overall message is the "单据下推失败: " prefix followed by the per-bill message for the
        // unknown id. An empty source list gives only the bare text, without the colon.
        assertTrue(result.getErrorMessage().startsWith("单据下推失败: "));
        assertTrue(result.getErrorMessage().contains(result.getFailedSrcBillMessages().get(unknown)));
        assertEquals("单据下推失败", DeliveryBotpHelper.pushAndAudit(CONTRACT, NOTICE,
                Collections.<Long>emptyList(), RULE).getErrorMessage());
    }

    @Test
    void pushAndSaveLeavesTheTargetSavedButNotSubmitted() {
        DynamicObject contract = auditedContract();

        PushResult result = DeliveryBotpHelper.pushAndSave(CONTRACT, NOTICE, entryRows(contract, 0, 1), RULE);

        assertTrue(result.isSuccess());
        DynamicObject notice = stored(result.getTargetBills().get(0));
        // Status "A" shows that the notice was saved but neither submitted nor audited.
        assertEquals("A", notice.getString("billstatus"));
        assertEquals(2, notice.getDynamicObjectCollection("billentry").size());
    }

    @Test
    void pushOnlyStoresNothingUntilSaveForDtxNumbersAndStoresIt() {
        DynamicObject contract = auditedContract();

        PushResult entryLevel = DeliveryBotpHelper.pushOnly(CONTRACT, NOTICE, entryRows(contract, 0), RULE);
        PushResult billLevel = DeliveryBotpHelper.pushOnly(CONTRACT, NOTICE,
                Collections.singletonList((Long) contract.getPkValue()), RULE);

        DynamicObject notice = entryLevel.getTargetBills().get(0);
        // pushOnly builds target bills in memory only; neither the entry-level push nor the
        // bill-level push stored anything.
        assertNull(stored(notice));
        assertNull(stored(billLevel.getTargetBills().get(0)));

        DeliveryBotpHelper.saveForDtx(NOTICE, new DynamicObject[]{notice});
        // saveForDtx gives the notice a bill number starting with "AUTO-" and stores it under that
        // same number.
        assertTrue(notice.getString("billno").startsWith("AUTO-"));
        assertEquals(notice.getString("billno"), stored(notice).getString("billno"));

        OperationResult saved = DeliveryBotpHelper.saveForDtxWithResult(NOTICE, billLevel.getTargetBills().toArray(new DynamicObject[0]));
        assertEquals(Collections.singletonList(billLevel.getTargetBills().get(0).getPkValue()), saved.getSuccessPkIds());
        // The WithResult variant reports the pks it saved, and returns null when it is given no
        // bills.
        assertNull(DeliveryBotpHelper.saveForDtxWithResult(NOTICE, new DynamicObject[0]));
    }

    @Test
    void aSecondPushFirstRemovesTheUnauditedTargetsOfTheFirst() {
        DynamicObject contract = auditedContract();
        List<Long> source = Collections.singletonList((Long) contract.getPkValue());
        // The first push leaves a notice that is submitted but not audited. The second push, of
        // the other entry, leaves an audited notice.
        DynamicObject submitted = DeliveryBotpHelper.pushAndSave(CONTRACT, NOTICE, entryRows(contract, 0), RULE)
                .getTargetBills().get(0);
        DeliveryBotpHelper.submitBills(NOTICE, new DynamicObject[]{submitted});
        DynamicObject audited = DeliveryBotpHelper.pushAndAudit(CONTRACT, NOTICE, entryRows(contract, 1), RULE)
                .getTargetBills().get(0);

        // The loader lambda does nothing and the second argument is null; only the first built
        // target is taken and saved.
        DynamicObject pushed = DeliveryBotpHelper.pushBills(CONTRACT, NOTICE, source, RULE)
                .loadTargetDataObjects((bills, type) -> { }, null).get(0);
        DeliveryBotpHelper.saveBills(NOTICE, new DynamicObject[]{pushed});

        // Pushing the whole contract again removed the submitted notice but kept the audited one,
        // and the new target was stored.
        assertNull(stored(submitted));
        assertNotNull(stored(audited));
        assertNotNull(stored(pushed));
        assertNull(DeliveryBotpHelper.pushBills(CONTRACT, NOTICE, new ArrayList<ListSelectedRow>(), RULE));
    }

    @Test
    void failedOperationsReportTheirMessagesAndSilentDeletesKeepAuditedBills() {
        DynamicObject contract = auditedContract();
        DynamicObject notice = DeliveryBotpHelper.pushAndSave(CONTRACT, NOTICE, entryRows(contract, 0), RULE)
                .getTargetBills().get(0);

        // Auditing a notice that is only saved (status "A") fails. The detail message names its pk
        // and status, and a null result gives "".
        OperationResult audit = DeliveryBotpHelper.auditBills(NOTICE, new DynamicObject[]{notice});
        assertFalse(audit.isSuccess());
        assertTrue(DeliveryBotpHelper.buildOperateDetailMessage(audit).contains(notice.getPkValue() + " is in status A"));
        assertEquals("", DeliveryBotpHelper.buildOperateDetailMessage(null));

        // Submitting and then auditing makes the notice audited. deleteBillsSilently then leaves
        // it in the store without throwing.
        DeliveryBotpHelper.submitBills(NOTICE, new DynamicObject[]{notice});
        DeliveryBotpHelper.auditBills(NOTICE, new DynamicObject[]{notice});
        DeliveryBotpHelper.deleteBillsSilently(NOTICE, Collections.singletonList(notice));
        assertNotNull(stored(notice));

        // an audited bill cannot be saved again
        KDBizException error = assertThrows(KDBizException.class,
                () -> DeliveryBotpHelper.saveForDtx(NOTICE, new DynamicObject[]{notice}));
        // The exception text names the pk followed by "is audited".
        assertTrue(error.getMessage().contains(notice.getPkValue() + " is audited"));
    }

    /**
     * Reads the varargs in pairs (source entry id, then source bill id) and builds one unsaved
     * entry per pair.
     */
    private static DynamicObject target(long... srcEntryIdsThenBillIds) {
        DynamicObject bill = record(NOTICE);
        for (int i = 0; i < srcEntryIdsThenBillIds.length; i += 2) {
            entry(bill, "billentry", "srcbillentryid", srcEntryIdsThenBillIds[i], "srcbillid", srcEntryIdsThenBillIds[i + 1]);
        }
        return bill;
    }

    @Test
    void targetsAreGroupedByTheSourceBillOfTheirFirstEntryOrByEachSourceEntry() {
        // The first target's entries come from source bills 101 and 202, the second target's entry
        // comes from 202, and the third target has no entries.
        DynamicObject first = target(11L, 101L, 13L, 202L);
        DynamicObject second = target(12L, 202L);
        DynamicObject empty = target();
        List<DynamicObject> targets = Arrays.asList(first, second, empty);

        // Grouping by bill looks only at each target's first entry. So the first target goes to G1
        // through bill 101, even though its second entry comes from 202.
        Map<String, List<DynamicObject>> byBill = DeliveryBotpHelper.matchTargetBillsToGroups(targets,
                Map.of(101L, "G1", 202L, "G2"));
        assertEquals(List.of(first), byBill.get("G1"));
        assertEquals(List.of(second), byBill.get("G2"));

        // Grouping by entry puts a target in every group that any of its entries maps to. The
        // first target lands in G1 (entry 11) and in G2 (entry 13), and the second in G1 (entry
        // 12).
        Map<String, List<DynamicObject>> byEntry = DeliveryBotpHelper.matchTargetBillsToGroupsByEntry(targets,
                Map.of(11L, "G1", 12L, "G1", 13L, "G2"));
        assertEquals(List.of(first, second), byEntry.get("G1"));
        assertEquals(List.of(first), byEntry.get("G2"));
        // When the mapping is empty, no group is built.
        assertTrue(DeliveryBotpHelper.matchTargetBillsToGroups(targets, Collections.emptyMap()).isEmpty());
    }

    @Test
    void missingSourceEntriesAreListedAndMoreThanTenAreCounted() {
        // LinkedHashMap keeps ids 1 to 12 in order, so the missing rows come back in that order.
        Map<Long, String> expected = new LinkedHashMap<>();
        for (long id = 1; id <= 12; id++) {
            expected.put(id, "row" + id);
        }
        // The single target's entries point to source entries 1 and 0 and to source bills 100 and
        // 2.
        List<DynamicObject> targets = Collections.singletonList(target(1L, 100L, 0L, 2L));

        // by entry only source entry 1 is matched; by bill the source bills 100 and 2 are
        List<String> byEntry = DeliveryBotpHelper.findMissingSourceEntries(targets, expected, true);
        // Matching by entry finds only entry id 1 among the expected keys (0 is not one of them),
        // so 12 − 1 = 11 rows are missing.
        assertEquals(11, byEntry.size());
        assertEquals(List.of("row2", "row3"), byEntry.subList(0, 2));
        assertEquals(List.of("row1", "row3"), DeliveryBotpHelper.findMissingSourceEntries(targets, expected, false).subList(0, 2));
        // With no targets at all, every one of the 12 expected rows counts as missing.
        List<String> missing = DeliveryBotpHelper.findMissingSourceEntries(null, expected, true);
        assertEquals(12, missing.size());

        String message = DeliveryBotpHelper.buildMissingEntriesMessage(missing);
        assertTrue(message.startsWith("BOTP下推结果不完整，以下来源行在目标单据中未生成对应分录："));
        // Only the first ten labels are joined with "、"; the total count follows them as
        // "...等共12行".
        assertTrue(message.endsWith("row1、row2、row3、row4、row5、row6、row7、row8、row9、row10...等共12行"));
        // A single missing row gives the prefix and the label with no count suffix, and an empty
        // list gives "".
        assertEquals("BOTP下推结果不完整，以下来源行在目标单据中未生成对应分录：row1",
                DeliveryBotpHelper.buildMissingEntriesMessage(List.of("row1")));
        assertEquals("", DeliveryBotpHelper.buildMissingEntriesMessage(Collections.emptyList()));
    }

    @Test
    void failedGroupRowsAreDescribedByMaterial() {
        // One row holds a material object with a number, and the other holds only a raw id (5L).
        DynamicObject bolt = record("x", "materialid", record("bd_material", "number", "MAT-1"));
        DynamicObject plain = record("x", "materialid", 5L);
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        groups.put("G1", List.of(bolt));
        groups.put("G2", List.of(plain));

        // Failure 101 maps to G2, so only G2's row comes back. Failure 999 has no group and adds
        // nothing.
        List<DynamicObject> failed = DeliveryBotpHelper.collectFailedGroupRows(Map.of(101L, "boom", 999L, "lost"),
                Map.of(101L, "G2"), groups);
        assertEquals(List.of(plain), failed);
        // A null failure map returns every row of every group, in the groups' insertion order.
        assertEquals(List.of(bolt, plain), DeliveryBotpHelper.collectFailedGroupRows(null, Map.of(), groups));

        assertEquals("MAT-1", DeliveryBotpHelper.getMaterialNumber(bolt));
        assertEquals("", DeliveryBotpHelper.getMaterialNumber(plain));
        // Each row adds "\n - ". A row whose material has a number adds "物料[number]" after that,
        // and the plain row adds nothing after the dash. A null list gives "".
        assertEquals("\n涉及行：\n - 物料[MAT-1]\n - ", DeliveryBotpHelper.describeRows(List.of(bolt, plain)));
        assertEquals("", DeliveryBotpHelper.describeRows(null));
    }
}
