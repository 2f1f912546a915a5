/*
 * Tests PurchaseInformation's parsing of purchase JSON. Values 0 to 3 of purchaseState map to
 * PURCHASED, CANCELLED, REFUNDED and UNKNOWN, with the product id read each time. A record without
 * purchaseState throws JSONException.
 */
package jp.valdavel.absolutesocks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseInformationTest {
    /**
     * Builds one purchase record with the state text spliced in before purchaseToken. That text
     * must end with a comma, or be empty to leave purchaseState out.
     */
    private static String purchase(final String state) {
        return "{\"orderId\":\"1\",\"packageName\":\"jp.valdavel.absolutesocks\","
                + "\"productId\":\"jp.valdavel.absolutesocks.pack001\",\"purchaseTime\":1,"
                + state + "\"purchaseToken\":\"t\"}";
    }

    @Test
    public void mapsPurchaseStates() throws JSONException {
        final PurchaseInformation.PurchaseState[] expected = {
            PurchaseInformation.PurchaseState.PURCHASED, PurchaseInformation.PurchaseState.CANCELLED,
            PurchaseInformation.PurchaseState.REFUNDED, PurchaseInformation.PurchaseState.UNKNOWN };
        // The loop index is both the purchaseState written and the index into expected, so state 3
        // must give UNKNOWN.
        for (int state = 0; state < expected.length; state++) {
            final PurchaseInformation info = new PurchaseInformation(purchase("\"purchaseState\":" + state + ","));
            assertEquals(expected[state], info.getPurchaseState());
            assertEquals("jp.valdavel.absolutesocks.pack001", info.getProductId());
        }
    }

    @Test
    public void refusesMissingRequiredField() {
        try {
            new PurchaseInformation(purchase(""));
            fail("a purchase without purchaseState was accepted");
        }
        catch (final JSONException expected) {
        }
    }
}
