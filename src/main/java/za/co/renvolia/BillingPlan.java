/*
 * Holds a fixed description of the planned teacher subscription: a monthly per-teacher price, a
 * trial length, and switches showing billing, trials and access limits are not active.
 */
package za.co.renvolia;

import org.json.JSONObject;

final class BillingPlan {
    private BillingPlan() { }

    /**
     * Builds a new object on each call; 2000 minor units of ZAR is R20.00 a month, and students
     * are charged nothing.
     */
    static JSONObject configuration() throws Exception {
        return new JSONObject()
                .put("planId", "teacher-monthly-zar20")
                .put("status", "ON_HOLD")
                .put("currency", "ZAR")
                .put("monthlyPriceMinor", 2000)
                .put("priceIncludesCardProcessing", true)
                .put("trialCalendarMonths", 3)
                .put("billingUnit", "teacher")
                .put("studentChargeMinor", 0)
                .put("paymentMethodPlanned", "online_card")
                .put("paymentProvider", "NOT_SELECTED")
                .put("liveBillingEnabled", false)
                .put("trialActivationEnabled", false)
                .put("accessRestrictionsEnabled", false);
    }
}
