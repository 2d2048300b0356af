/*
 * Tests ReleaseHelper code numbers and manufacturer lookups. Code numbers come from a counter rule
 * stored per prefix, group and version. createCodeNumber and createCodeNumbers move the stored
 * counter forward. getCodeNumber shows the next code without storing anything. createNumber
 * formats codes from an unsaved rule object and leaves its value unchanged.
 */
package kd.pmc.pmts.business.helper;

import static kd.pmc.pmts.business.TestData.newId;
import static kd.pmc.pmts.business.TestData.record;
import static kd.pmc.pmts.business.TestData.ref;
import static kd.pmc.pmts.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class ReleaseHelperTest {

    @Test
    void createCodeNumbersContinuesTheSavedCounterOfItsGroupAndVersion() {
        long group = newId();
        // With no rule yet, the counter starts at 1 and each code is prefix, version, then a
        // 7-digit number: "LG" + "3" + "0000001"; after three codes the stored value is 3.
        assertArrayEquals(new String[]{"LG30000001", "LG30000002"}, ReleaseHelper.createCodeNumbers("LG", group, 3, 2));
        assertEquals("LG30000003", ReleaseHelper.createCodeNumber("LG", group, 3));
        // another version of the same group has a counter of its own
        assertEquals("LG40000001", ReleaseHelper.createCodeNumber("LG", group, 4));
        assertEquals(3L, ReleaseHelper.queryLicOrgCordRule("LG", group, 3).getLong("value"));
    }

    @Test
    void getCodeNumberFormatsTheNextCodeWithoutSavingIt() {
        DynamicObject licOrg = record("pmts_licensegroup", "id", newId(), "number", "LG");
        // The stored value 41 makes 42 the next number, with the separator between prefix, version
        // and number.
        DynamicObject rule = ReleaseHelper.createCodeRule("LG", licOrg.getPkValue(), "5");
        rule.set("value", 41L);
        rule.set("splitsign", "-");
        save(rule);

        assertEquals("LG-5-0000042", ReleaseHelper.getCodeNumber(licOrg, 5));
        // The preview stays at 42 until createCodeNumber uses that number up, and then the preview
        // moves on to 43; a null group leaves out the prefix, and a null version leaves out the
        // version as well.
        assertEquals("LG-5-0000042", ReleaseHelper.getCodeNumber(licOrg, 5));
        assertEquals("LG-5-0000042", ReleaseHelper.createCodeNumber("LG", licOrg.getPkValue(), 5));
        assertEquals("LG-5-0000043", ReleaseHelper.getCodeNumber(licOrg, 5));
        assertEquals("30000001", ReleaseHelper.getCodeNumber(null, 3));
        assertEquals("0000001", ReleaseHelper.getCodeNumber(null, null));
    }

    @Test
    void createNumberLeavesTheRuleUnchanged() {
        DynamicObject rule = ReleaseHelper.createCodeRule("A", 1L, "3");
        rule.set("value", 41L);
        rule.set("splitsign", "-");
        // Consecutive codes start at value + 1 (42, 43) and the rule's value stays 41; a null
        // version leaves an empty place between the two separators.
        assertArrayEquals(new String[]{"A-3-0000042", "A-3-0000043"}, ReleaseHelper.createNumber(rule, "A", 3, 2));
        assertEquals(41L, rule.getLong("value"));
        assertArrayEquals(new String[]{"A--0000042"}, ReleaseHelper.createNumber(rule, "A", null, 1));
    }

    @Test
    void manufacturerIsFoundThroughAnyModelField() {
        long model = newId();
        long engine = newId();
        long maker = newId();
        // The model type links its model through modeltrdf7 and the engine type through
        // modeltwof7; asking for a model manufacturer with the engine id finds no model type and
        // gives null.
        save(record("mpdm_mrtype", "modeltrdf7", ref("mpdm_model", model), "manufacturer", ref("bd_supplier", maker)));
        save(record("mpdm_enginetype", "modeltwof7", ref("mpdm_model", engine), "manufacturer", ref("bd_supplier", maker)));

        assertEquals(maker, ReleaseHelper.queryModelManufacturer(model));
        assertEquals(maker, ReleaseHelper.queryEngineManufacturer(engine));
        assertNull(ReleaseHelper.queryModelManufacturer(engine));
    }
}
