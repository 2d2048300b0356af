/*
 * Tests the revenue strategies from RevenueCalcStrategyFactory and RevenueRollupService on unsaved
 * bills built in memory. calc builds one row and runs the strategy chosen for a node type and
 * calculation type. The rollup tests build rows linked by id and pid and check that each parent's
 * planrevenue becomes the sum of its direct children, either over the whole bill or by climbing
 * from one edited row through a SimpleDataModel.
 */
package kd.pmc.pmts.business.planrevenue.calc;

import static kd.pmc.pmts.business.TestData.entry;
import static kd.pmc.pmts.business.TestData.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.SimpleDataModel;

class RevenueCalcTest {

    /**
     * Key of the bill's row collection, used to build rows and to read them back by position.
     */
    private static final String ENTRY = "pmts_planrevenue_e";

    /**
     * values alternate field name and value, so their count must be even and each even position a
     * String. The factory returns null for some pairs, and calc would then throw
     * NullPointerException, so it only suits pairs that have a strategy.
     */
    private static BigDecimal calc(String nodeType, String calType, Object... values) {
        DynamicObject row = record("pmts_planrevenue_e", "nodetype", nodeType);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return RevenueCalcStrategyFactory.getStrategy(nodeType, calType).calc(row);
    }

    @Test
    void materialRevenueIsQtyTimesPriceCappedByAPositiveIncomeLimit() {
        // 3 × 50 = 150 with no limit set.
        assertEquals(new BigDecimal("150"), calc("M", null, "qty", new BigDecimal("3"), "taxunitprice", new BigDecimal("50")));
        // The product 150 is cut to the limit of 120.
        assertEquals(new BigDecimal("120"), calc("M", "R", "qty", new BigDecimal("3"), "taxunitprice", new BigDecimal("50"),
                "incomelimit", new BigDecimal("120")));
        // A zero limit is not treated as a cap, so the full 150 stays.
        assertEquals(new BigDecimal("150"), calc("M", null, "qty", new BigDecimal("3"), "taxunitprice", new BigDecimal("50"),
                "incomelimit", BigDecimal.ZERO));
        // Without a unit price the result is zero rather than null.
        assertEquals(BigDecimal.ZERO, calc("M", null, "qty", new BigDecimal("3")));
    }

    @Test
    void contractRevenueAtRateIsIncomeLimitTimesRateOverHundred() {
        // 1000 × 12.5 / 100 = 125; BigDecimal equality compares scale too, so the expected value
        // carries the ten decimal places the strategy returns.
        assertEquals(new BigDecimal("125.0000000000"), calc("C", "R", "incomelimit", new BigDecimal("1000"),
                "rate", new BigDecimal("12.5")));
        // Node type "S" with calculation type "R" gets a strategy, but one that yields zero here.
        assertEquals(BigDecimal.ZERO, calc("S", "R", "incomelimit", new BigDecimal("1000")));
    }

    @Test
    void onlyMaterialRowsAndRateContractsAreCalculatedLive() {
        assertNull(RevenueCalcStrategyFactory.getStrategy("C", "M"));
        assertNull(RevenueCalcStrategyFactory.getStrategy("W", "R"));
        assertNull(RevenueCalcStrategyFactory.getStrategy(null, "R"));
        // the material strategy itself refuses other node types
        assertNull(new MaterialCalcStrategy().calc(record(ENTRY, "nodetype", "C")));
    }

    /** Rows 1 (W) <- 2 (C) <- 3, 4 (M), and 1 <- 5 (C) <- 6 (M); row 7 points outside the bill. */
    private static DynamicObject threeLevelBill() {
        DynamicObject bill = record("pmts_planrevenue");
        // The 99 on the top row is stale and must be replaced, not added to.
        entry(bill, ENTRY, "id", 1L, "pid", 0L, "planrevenue", new BigDecimal("99"));
        entry(bill, ENTRY, "id", 2L, "pid", 1L);
        entry(bill, ENTRY, "id", 3L, "pid", 2L, "planrevenue", new BigDecimal("10"));
        entry(bill, ENTRY, "id", 4L, "pid", 2L, "planrevenue", new BigDecimal("5"));
        entry(bill, ENTRY, "id", 5L, "pid", 1L);
        entry(bill, ENTRY, "id", 6L, "pid", 5L, "planrevenue", new BigDecimal("7"));
        // Row 7's parent id 70 matches no row, so its 1000 reaches no total.
        entry(bill, ENTRY, "id", 7L, "pid", 70L, "planrevenue", new BigDecimal("1000"));
        return bill;
    }

    /**
     * row is the zero-based position in the collection, so position 1 is the row with id 2.
     */
    private static BigDecimal revenue(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection(ENTRY).get(row).getBigDecimal("planrevenue");
    }

    @Test
    void rollupAllSumsChildrenOnEveryLevel() {
        DynamicObject bill = threeLevelBill();
        new RevenueRollupService().rollupAll(bill);
        // Position 1 gets 10 + 5 = 15 from rows 3 and 4, position 4 (id 5) gets 7 from row 6, and
        // the top gets 15 + 7 = 22.
        assertEquals(new BigDecimal("15"), revenue(bill, 1));
        assertEquals(new BigDecimal("7"), revenue(bill, 4));
        assertEquals(new BigDecimal("22"), revenue(bill, 0));
        // a second run gives the same totals: parents are replaced, not added to
        new RevenueRollupService().rollupAll(bill);
        assertEquals(new BigDecimal("22"), revenue(bill, 0));
    }

    @Test
    void rollupFromEntryRewritesEachAncestorOnTheFormModel() {
        DynamicObject bill = threeLevelBill();
        new RevenueRollupService().rollupAll(bill);
        IDataModel model = new SimpleDataModel(bill);

        // Raises row id 3 from 10 to 30 through the model, then climbs from it: its parent becomes
        // 30 + 5 = 35 and the top 35 + 7 = 42, while the other branch keeps 7.
        model.setValue("planrevenue", new BigDecimal("30"), 2);
        new RevenueRollupService().rollupFromEntry(model, 2);

        assertEquals(new BigDecimal("35"), revenue(bill, 1));
        assertEquals(new BigDecimal("42"), revenue(bill, 0));
        assertEquals(new BigDecimal("7"), revenue(bill, 4));
    }

    @Test
    void rollupFromEntryAfterAFormEditOfARowThatHadNoRevenue() {
        DynamicObject bill = record("pmts_planrevenue");
        entry(bill, ENTRY, "id", 1L, "pid", 0L, "nodetype", "P");
        entry(bill, ENTRY, "id", 2L, "pid", 1L, "nodetype", "W");
        entry(bill, ENTRY, "id", 3L, "pid", 2L, "nodetype", "M", "qty", new BigDecimal("2"),
                "taxunitprice", new BigDecimal("10"), "planrevenue", new BigDecimal("20"));
        entry(bill, ENTRY, "id", 4L, "pid", 2L, "nodetype", "M", "qty", BigDecimal.ONE,
                "taxunitprice", new BigDecimal("7"));
        IDataModel model = new SimpleDataModel(bill);

        // The strategy reads the row back from the model after the quantity change, so it prices 3
        // × 7 = 21.
        model.setValue("qty", new BigDecimal("3"), 3);
        model.setValue("planrevenue", RevenueCalcStrategyFactory.getStrategy("M", null)
                .calc(model.getEntryRowEntity(ENTRY, 3)), 3);
        new RevenueRollupService().rollupFromEntry(model, 3);

        // The W row adds the existing 20 and the new 21 to 41, and the P row takes the same 41
        // from its single child.
        assertEquals(new BigDecimal("21"), revenue(bill, 3));
        assertEquals(new BigDecimal("41"), revenue(bill, 1));
        assertEquals(new BigDecimal("41"), revenue(bill, 0));
        // The bill header's own planrevenue stays unset; only rows are written.
        assertNull(bill.get("planrevenue"));
    }

    @Test
    void rollupFromEntryStopsAtACycleAndAtARowOutOfRange() {
        DynamicObject bill = record("pmts_planrevenue");
        entry(bill, ENTRY, "id", 1L, "pid", 2L, "planrevenue", new BigDecimal("4"));
        entry(bill, ENTRY, "id", 2L, "pid", 1L, "planrevenue", new BigDecimal("6"));
        IDataModel model = new SimpleDataModel(bill);

        // Rows with ids 1 and 2 are each other's parent, so a climb with no stop would never end.
        new RevenueRollupService().rollupFromEntry(model, 0);
        // Position 5 does not exist in a two-row bill; the call must return without error or
        // change.
        new RevenueRollupService().rollupFromEntry(model, 5);

        // row 1 is summed from row 0, then row 0 from row 1, and the climb stops at row 1 again
        assertEquals(new BigDecimal("4"), revenue(bill, 1));
        assertEquals(new BigDecimal("4"), revenue(bill, 0));
    }
}
