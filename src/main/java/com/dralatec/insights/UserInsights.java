/*
 * Holds the user's pay insights and converts them to and from the JSON shape used by both the
 * server response and the storage cache. That shape is an object with a pay key whose
 * payRankByGenre and top sub-objects map enum ordinals, written as strings, to numbers. Parsing is
 * lenient: a missing section or a bad value is logged and left out, so construction still yields
 * an object whose maps may be partial. toJSONObject writes the same ordinal keys back, so its
 * output parses back into equal maps.
 */
package com.dralatec.insights;

import com.dralatec.highway.HighwayLogUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInsights {

    /**
     * Final and set by both constructors, so it is never null; PayInsights is an inner class, so
     * each instance is bound to this UserInsights.
     */
    public final PayInsights PayInsights;

    public UserInsights() {
        this.PayInsights = new PayInsights();
    }

    public UserInsights(JSONObject userInsights) {
        JSONObject pay = null;

        try {
            // If pay is missing, pay stays null and PayInsights(null) gives empty maps.
            pay = userInsights.getJSONObject("pay");
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred while trying to fetch user pay insights when generating. error: " + e.getLocalizedMessage());
        }

        this.PayInsights = new PayInsights(pay);
    }

    public JSONObject toJSONObject() {
        JSONObject insights = new JSONObject();
        try {
            insights.put("pay", PayInsights.toJSONObject());
        } catch (JSONException e) {
            HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to convert user insights to JSON. error: " + e.getLocalizedMessage());
        }
        return insights;
    }

    public class PayInsights {

        /**
         * Keys are Genre values; in JSON each key is the genre's ordinal as a string, so {"2": 5}
         * maps Genre.values()[2] to 5.
         */
        public HashMap<Genre, Integer> PayRankByGenre =
                new HashMap<Genre, Integer>();

        /**
         * Keys are DayQuarter values, stored under the JSON key top with ordinal string keys and
         * double values.
         */
        public HashMap<DayQuarter, Double> TimeOfPurchase =
                new HashMap<DayQuarter, Double>();

        public PayInsights() {
            super();
        }

        public PayInsights(JSONObject payInsightsJson) {
            // Runs the no-argument constructor first, so both maps exist even when parsing stops
            // early.
            this();

            if (payInsightsJson == null) {
                return;
            }

            JSONObject payRankByGenre = null;
            try {
                payRankByGenre = payInsightsJson.getJSONObject("payRankByGenre");
                Iterator<String> keys = payRankByGenre.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // The key string is parsed as an index into Genre.values(); a value that
                        // isn't an int makes getInt throw, and that key is logged and skipped
                        // while the other keys continue.
                        PayRankByGenre.put(Genre.values()[Integer.parseInt(key)], payRankByGenre.getInt(key));
                    } catch (JSONException | RuntimeException e) {
                        HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to generate PayRankByGenre for key: " + key);
                    }
                }
            } catch (JSONException e) {
                // A missing payRankByGenre leaves that map empty but does not stop the parsing of
                // top.
                HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to generate PayInsights. couldn't get payRankByGenre.");
            }

            JSONObject timeOfPurchase = null;
            try {
                timeOfPurchase = payInsightsJson.getJSONObject("top");
                Iterator<String> keys = timeOfPurchase.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // Uses the same ordinal scheme with double values; for example, key "0"
                        // with 0.25 maps DayQuarter.values()[0] to 0.25.
                        TimeOfPurchase.put(DayQuarter.values()[Integer.parseInt(key)], timeOfPurchase.getDouble(key));
                    } catch (JSONException | RuntimeException e) {
                        HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to generate TimeOfPurchase for key: " + key);
                    }
                }
            } catch (JSONException e) {
                HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to generate PayInsights. couldn't get timeOfPurchase.");
            }
        }

        public JSONObject toJSONObject() {
            JSONObject pay = new JSONObject();
            JSONObject payRankByGenre = new JSONObject();

            for (Genre key : PayRankByGenre.keySet()) {
                try {
                    // Adding the empty string turns the ordinal into the string key that the
                    // parser reads back with Integer.parseInt.
                    payRankByGenre.put(key.ordinal() + "", PayRankByGenre.get(key));
                } catch (JSONException e) {
                    HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to prepare one of the PayRankByGenre vals. error: " + e.getLocalizedMessage());
                }
            }

            JSONObject timeOfPurchase = new JSONObject();

            for (DayQuarter key : TimeOfPurchase.keySet()) {
                try {
                    timeOfPurchase.put(key.ordinal() + "", TimeOfPurchase.get(key));
                } catch (JSONException e) {
                    HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to prepare one of the TimeOfPurchase vals. error: " + e.getLocalizedMessage());
                }
            }

            // Each section is added in its own try, so a failure in one still writes the other.
            try {
                pay.put("payRankByGenre", payRankByGenre);
            } catch (JSONException e) {
                HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to add payRankByGenre. error: " + e.getLocalizedMessage());
            }

            try {
                pay.put("top", timeOfPurchase);
            } catch (JSONException e) {
                HighwayLogUtils.LogError("DRALATEC UserInsights", "An error occurred when trying to add timeOfPurchase. error: " + e.getLocalizedMessage());
            }

            return pay;
        }
    }
}
