/*
 * Tests TransferUserHelper: mapping manufacturing persons to their system users, and turning the
 * senders of successful task handovers into report users, which are saved, read back and deleted
 * per task report.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.ref;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class TransferUserHelperTest {

    @Test
    void manufacturingPersonsMapToTheirSystemUsers() {
        long user = newId();
        // The result maps each person id to its user id; an id with no person gives null, not an
        // empty map.
        DynamicObject person = save(record("mpdm_manuperson", "user", ref("bos_user", user)));

        assertEquals(Map.of(person.getPkValue(), user),
                TransferUserHelper.getHmsSysUser(Collections.singletonList(person.getPkValue())));
        assertNull(TransferUserHelper.getHmsSysUser(Collections.singletonList(newId())));
    }

    /**
     * createtime is given in epoch milliseconds, so the tests control the order of handovers.
     */
    private static void handover(long task, long sender, String status, long createtime) {
        save(record("pmts_task_handover", "task", ref("pmts_task", task), "sendersys", ref("bos_user", sender),
                "successstatus", status, "createtime", new Date(createtime)));
    }

    @Test
    void reportUsersAreTheSuccessfulHandoverSendersNewestFirst() {
        long task = newId();
        long first = newId();
        long second = newId();
        // Two handovers have status B and are returned; the newest one has status A and is left
        // out, so the order is second (2000) then first (1000).
        handover(task, first, "B", 1000L);
        handover(task, second, "B", 2000L);
        handover(task, newId(), "A", 3000L);
        DynamicObject report = record("pmts_taskreport", "id", newId(), "task", ref("pmts_task", task));

        DynamicObjectCollection senders = TransferUserHelper.queryTransferUserByTaskPks(Collections.singletonList(task));
        // The report points at the task, and its users are saved from the senders found for that
        // task.
        TransferUserHelper.saveReportUser(new DynamicObject[]{report}, senders);

        List<Long> users = TransferUserHelper.queryReportUser((Long) report.getPkValue());
        assertEquals(Arrays.asList(second, first), users);

        TransferUserHelper.deleteReportUser(Collections.singletonList(report.getPkValue()));
        // Once deleted, the report has no users and the query gives null rather than an empty
        // list.
        assertNull(TransferUserHelper.queryReportUser((Long) report.getPkValue()));
    }
}
