/*
 * Checks that simulateButtonClick clicks one toolbar item of the view's "tbmain" toolbar for type
 * "10030", and for "10020" shows a tip and clicks nothing.
 */
package kd.pmc.pmts.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.SimpleFormView;
import kd.bos.form.control.Toolbar;

class MaterialAutoBotpHelperTest {

    @Test
    void selfMadePartsClickThePushProductionOrderItem() {
        Toolbar toolbar = new Toolbar("tbmain");
        SimpleFormView view = new SimpleFormView(toolbar);

        MaterialAutoBotpHelper.simulateButtonClick("10030", view, "tbmain");

        assertEquals(1, toolbar.getClicks().size());
        // The single recorded click holds two keys, "pushproductorder" and then "pushprodorder".
        assertArrayEquals(new String[]{"pushproductorder", "pushprodorder"}, toolbar.getClicks().get(0));
        assertTrue(view.getTips().isEmpty());
    }

    @Test
    void otherTypesShowATipAndClickNothing() {
        Toolbar toolbar = new Toolbar("tbmain");
        SimpleFormView view = new SimpleFormView(toolbar);

        MaterialAutoBotpHelper.simulateButtonClick("10020", view, "tbmain");

        assertTrue(toolbar.getClicks().isEmpty());
        // Exactly one tip is shown, and the toolbar records no click.
        assertEquals(Collections.singletonList("仅自制件/外购件/外协件支持关联生成。"), view.getTips());
    }
}
