/*
 * Tests how PrjShipLogHelper handles operation logs. buildPreLogs makes one started log per detail
 * map, and all logs from one call share a trace id. batchSaveLogs stores them.
 * hasOngoingOperations looks for stored started logs with the same operation and source. The mark
 * and complete methods end logs with a result of 0 or 1 and record a failure reason or a target
 * bill row. Most tests work on unsaved logs in memory. The ongoing-operation test and
 * ensureLogsEnded go through storage.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PrjShipLogHelperTest {

    /**
     * Project, material and quantity are fixed, so only the source bill type, bill id and entry id
     * vary between details.
     */
    private static Map<String, Object> detail(String srcBillType, Object srcBillId, Object srcEntryId) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("projectId", 5L);
        detail.put("materialNumber", "MAT-1");
        detail.put("operateQty", new BigDecimal("3"));
        detail.put("srcBillType", srcBillType);
        detail.put("srcBillId", srcBillId);
        detail.put("srcEntryId", srcEntryId);
        return detail;
    }

    private static String field(List<DynamicObject> logs, int index, String name) {
        return logs.get(index).getString(name);
    }

    @Test
    void preLogsAreStartedDraftsOfEachDetail() {
        // The string bill id "12" is stored as 12 and a null entry id as 0; the user name comes
        // from the JVM property user.name; a null detail list gives no logs.
        List<DynamicObject> logs = PrjShipLogHelper.buildPreLogs(PrjShipLogHelper.OPERATE_SHIP,
                Arrays.asList(detail("sm_salorder", "12", null), detail("sm_salorder", 13L, 7L)));

        assertEquals(2, logs.size());
        assertEquals("start", field(logs, 0, "opstatus"));
        assertEquals("ship", field(logs, 0, "opname"));
        assertEquals("发货", field(logs, 0, "opdesc"));
        assertEquals(System.getProperty("user.name"), field(logs, 0, "username"));
        assertEquals(12L, logs.get(0).getLong("srcbillid"));
        assertEquals(0L, logs.get(0).getLong("srcentryid"));
        assertEquals("", field(logs, 0, "wbsnumber"));
        assertEquals(field(logs, 0, "traceid"), field(logs, 1, "traceid"));
        assertTrue(PrjShipLogHelper.buildPreLogs("ship", null).isEmpty());
    }

    @Test
    void ongoingOperationsMatchOnlyTheSameTypeAndSourceTriple() {
        // A fresh bill id keeps stored logs from other tests from matching.
        long billId = newId();
        List<DynamicObject> logs = PrjShipLogHelper.buildPreLogs("ship",
                Collections.singletonList(detail("sm_salorder", billId, 7L)));
        PrjShipLogHelper.batchSaveLogs(logs);

        // The id given as a string still matches, while a different entry id, bill type or
        // operation does not.
        assertTrue(PrjShipLogHelper.hasOngoingOperations("ship",
                Collections.singletonList(detail("sm_salorder", String.valueOf(billId), 7L))));
        assertFalse(PrjShipLogHelper.hasOngoingOperations("ship",
                Collections.singletonList(detail("sm_salorder", billId, 8L))));
        assertFalse(PrjShipLogHelper.hasOngoingOperations("ship",
                Collections.singletonList(detail("conm_salcontract", billId, 7L))));
        assertFalse(PrjShipLogHelper.hasOngoingOperations("return",
                Collections.singletonList(detail("sm_salorder", billId, 7L))));

        // a source without a bill type is matched too
        long untypedBillId = newId();
        PrjShipLogHelper.batchSaveLogs(PrjShipLogHelper.buildPreLogs("ship",
                Collections.singletonList(detail(null, untypedBillId, 7L))));
        assertTrue(PrjShipLogHelper.hasOngoingOperations("ship",
                Collections.singletonList(detail(null, untypedBillId, 7L))));

        // once the log has ended the same source may be processed again
        PrjShipLogHelper.markAllLogsFailed(logs, "stopped");
        // The ended logs must be saved again, because the ongoing check reads stored logs, not
        // these objects.
        PrjShipLogHelper.batchSaveLogs(logs);
        assertFalse(PrjShipLogHelper.hasOngoingOperations("ship",
                Collections.singletonList(detail("sm_salorder", billId, 7L))));
    }

    /**
     * Two logs from bill 100, one with entry 11 and one with entry 0, and one log from bill 200
     * with entry 21.
     */
    private static List<DynamicObject> threeLogs() {
        return PrjShipLogHelper.buildPreLogs("ship", Arrays.asList(detail("B", 100L, 11L),
                detail("B", 100L, 0L), detail("B", 200L, 21L)));
    }

    @Test
    void failedLogsEndWithTheReasonOfTheirRange() {
        List<DynamicObject> logs = threeLogs();
        // The range from 1 to 9 runs past the three logs, yet only logs 1 and 2 end, with result
        // 0, and log 0 stays started; wrapStep puts the step name in brackets before the message,
        // or gives the bracket alone for an empty message.
        PrjShipLogHelper.markLogsFailed(logs, 1, 9, PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepSave(), "qty short"));

        assertEquals("start", field(logs, 0, "opstatus"));
        assertEquals("end", field(logs, 2, "opstatus"));
        assertEquals("0", field(logs, 2, "operateresult"));
        assertEquals("[保存] qty short", field(logs, 1, "entryfailreason"));
        assertEquals("[下推]", PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepPush(), ""));
        assertEquals("[金额计算] x", PrjShipLogHelper.wrapStep(PrjShipLogHelper.stepCalc(), "x"));
    }

    @Test
    void completedLogsPointAtTheTargetRowMadeFromTheirSource() {
        // Row 901 comes from bill 100 entry 11 and row 902 from bill 100 entry 0; the other bill
        // comes first in the list passed in.
        DynamicObject target = record("sm_delivernotice", "id", 900L, "billno", "DN-1");
        entry(target, "billentry", "id", 901L, "seq", 1, "srcbillid", 100L, "srcbillentryid", 11L);
        entry(target, "billentry", "id", 902L, "seq", 2, "srcbillid", 100L, "srcbillentryid", 0L);
        DynamicObject other = record("sm_delivernotice", "id", 800L, "billno", "DN-0");
        List<DynamicObject> logs = threeLogs();

        // Each log gets the target row whose source bill and entry match its own, with that row's
        // id and seq; every log ends with result 1.
        PrjShipLogHelper.completeAllLogs(logs, Arrays.asList(other, target), "sm_delivernotice");

        assertEquals("901", field(logs, 0, "tgtentryid"));
        assertEquals("1", field(logs, 0, "tgtentryseq"));
        // a log without a source entry is matched by its source bill
        assertEquals("902", field(logs, 1, "tgtentryid"));
        // no row comes from bill 200, so the first target bill stands in
        assertEquals("DN-0", field(logs, 2, "tgtbillno"));
        assertNull(field(logs, 2, "tgtentryid"));
        assertEquals("1", field(logs, 2, "operateresult"));
        assertEquals("end", field(logs, 2, "opstatus"));
    }

    @Test
    void partialFailureMarksFailedGroupsWithTheirReasonsAndTheOthersWithRollback() {
        List<DynamicObject> logs = threeLogs();
        // Ranges map a group to [start, end) log indexes, so g1 covers logs 0 and 1 and g2 covers
        // log 2; failed maps a source bill id to its reason, and groups maps a bill id to its
        // group.
        Map<String, int[]> ranges = new LinkedHashMap<>();
        ranges.put("g1", new int[]{0, 2});
        ranges.put("g2", new int[]{2, 3});
        Map<Long, String> failed = new LinkedHashMap<>();
        failed.put(100L, "A");
        failed.put(101L, "B");
        Map<Long, String> groups = Map.of(100L, "g1", 101L, "g1", 200L, "g2");

        // Both failed bills belong to g1, so its logs join the reasons as "A; B" in the map's
        // insertion order, and g2, which had no failure, gets the rollback reason.
        PrjShipLogHelper.markPartialFailureLogs(logs, ranges, failed, groups, "overall", "rolled back");

        assertEquals("A; B", field(logs, 0, "entryfailreason"));
        assertEquals("rolled back", field(logs, 2, "entryfailreason"));

        List<DynamicObject> unknown = threeLogs();
        // Bill 999 belongs to no group, and then log 2 gets the overall reason instead of the
        // rollback reason.
        PrjShipLogHelper.markPartialFailureLogs(unknown, ranges, Map.of(999L, "C"), groups, "overall", "rolled back");
        assertEquals("overall", field(unknown, 2, "entryfailreason"));
    }

    @Test
    void ensureLogsEndedClosesOpenLogsAsFailedAndSavesThem() {
        List<DynamicObject> logs = threeLogs();
        // Only log 0 is completed with target T; logs 1 and 2 remain started.
        PrjShipLogHelper.completeLogsWithTarget(logs, 0, 1, Collections.singletonList(record("x", "billno", "T")), "x");

        // The two open logs are ended with result 0 and stored, while log 0 keeps its result of 1.
        PrjShipLogHelper.ensureLogsEnded(logs);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(logs.get(2).getPkValue(), "pmts_prjship_log");
        assertEquals("end", stored.getString("opstatus"));
        assertEquals("0", stored.getString("operateresult"));
        assertEquals("1", field(logs, 0, "operateresult"));
    }
}
