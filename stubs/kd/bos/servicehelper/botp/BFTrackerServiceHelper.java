/*
 * Stand-in for the host platform's bill-link tracker: reads the links that ConvertServiceHelper
 * recorded from each target row to its source row.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {

    /** Each link is {target row, source row}. */
    private static final List<BFRowId[]> LINKS = new ArrayList<>();

    private BFTrackerServiceHelper() {
    }

    static synchronized void addLink(BFRowId target, BFRowId source) {
        LINKS.add(new BFRowId[]{target, source});
    }

    /** One node per given row, holding its source rows, each again with its own sources. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityName, String entryKey, Long[] billIds,
                                                        Long[] entryIds, Object option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (int i = 0; i < billIds.length; i++) {
            nodes.add(linkUpNode(new BFRowId(tableId(entityName), billIds[i], entryIds[i])));
        }
        return nodes;
    }

    public static List<BFRow> loadSourceRowIds(String entityName, String entryKey, Long[] billIds,
                                               Long[] entryIds, Object option) {
        List<BFRow> rows = new ArrayList<>();
        for (int i = 0; i < billIds.length; i++) {
            BFRowId row = new BFRowId(tableId(entityName), billIds[i], entryIds[i]);
            for (BFRowId[] link : links()) {
                if (link[0].equals(row)) {
                    rows.add(new BFRow(link[0], link[1]));
                }
            }
        }
        return rows;
    }

    /** Bill id -> the links from its rows to their sources. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityName, Long[] billIds) {
        return findBills(entityName, billIds, 0);
    }

    /** Bill id -> the links from rows made out of it. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityName, Long[] billIds) {
        return findBills(entityName, billIds, 1);
    }

    private static Map<Long, List<BFRow>> findBills(String entityName, Long[] billIds, int side) {
        Map<Long, List<BFRow>> bills = new LinkedHashMap<>();
        for (Long billId : billIds) {
            for (BFRowId[] link : links()) {
                if (link[side].getMainTableId().equals(tableId(entityName)) && link[side].getBillId().equals(billId)) {
                    bills.computeIfAbsent(billId, k -> new ArrayList<>()).add(new BFRow(link[0], link[1]));
                }
            }
        }
        return bills;
    }

    private static BFRowLinkUpNode linkUpNode(BFRowId row) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(row);
        for (BFRowId[] link : links()) {
            if (link[0].equals(row)) {
                node.getSNodes().put(link[1], linkUpNode(link[1]));
            }
        }
        return node;
    }

    private static synchronized List<BFRowId[]> links() {
        return new ArrayList<>(LINKS);
    }

    private static Long tableId(String entityName) {
        return EntityMetadataCache.loadMainTableDefine(entityName).getTableId();
    }
}
