/*
 * Fetches the latest exchange rates over HTTP, saves them as named settings through the view
 * model, and writes the raw response to the user's document in Firestore. attach stores the
 * activity context and starts a connection check. The answer comes back to onConnectionChecked,
 * which starts RateFetchTask on a new thread. That task enqueues a Volley request, and its
 * listeners parse the response with parseRates, insert the settings and call uploadRates. The
 * stored context must be a FragmentActivity, because every error dialog and the view model lookup
 * cast it to one.
 */
package com.torrorex.calculythm.exchange;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.torrorex.calculythm.callbacks.TextCallback;
import com.torrorex.calculythm.db.callback.UnitConsumer;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.db.viewmodel.FunctionViewModel;
import com.torrorex.calculythm.dialogs.DialogUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRateUpdater implements TextCallback {

    /**
     * ExchangeRateUpdater: Fetch and parse the latest exchange rates from 'api.exchangeratesapi.io'
     * then stores them in the database and uploads them to user_rates in Firestore
     */

    private Context context;

    /**
     * Immutable result of one parse, holding what the database insert and the Firestore upload
     * each need, so both come from the same response.
     */
    private static class RatesSnapshot {
        final String userId;
        final String date;
        final String ratesJson;
        final Setting[] rates;

        RatesSnapshot(String userId, String date, String ratesJson, Setting[] rates) {
            this.userId = userId;
            this.date = date;
            this.ratesJson = ratesJson;
            this.rates = rates;
        }
    }

    /**
     * Reads the "date" string and 32 named doubles from the "rates" object. If any key is missing
     * or is not numeric, getDouble throws JSONException and the whole parse returns null, so no
     * partial set of rates is ever built.
     */
    private RatesSnapshot parseRates(JSONObject jsonObject, String userId) {
        try {
            String date = jsonObject.getString("date");
            JSONObject rates = jsonObject.getJSONObject("rates");
            double AUD = rates.getDouble("AUD");
            double BGN = rates.getDouble("BGN");
            double BRL = rates.getDouble("BRL");
            double CAD = rates.getDouble("CAD");
            double CHF = rates.getDouble("CHF");
            double CNY = rates.getDouble("CNY");
            double CZK = rates.getDouble("CZK");
            double DKK = rates.getDouble("DKK");
            double GBP = rates.getDouble("GBP");
            double HKD = rates.getDouble("HKD");
            double HRK = rates.getDouble("HRK");
            double HUF = rates.getDouble("HUF");
            double IDR = rates.getDouble("IDR");
            double ILS = rates.getDouble("ILS");
            double INR = rates.getDouble("INR");
            double ISK = rates.getDouble("ISK");
            double JPY = rates.getDouble("JPY");
            double KRW = rates.getDouble("KRW");
            double MXN = rates.getDouble("MXN");
            double MYR = rates.getDouble("MYR");
            double NOK = rates.getDouble("NOK");
            double NZD = rates.getDouble("NZD");
            double PHP = rates.getDouble("PHP");
            double PLN = rates.getDouble("PLN");
            double RON = rates.getDouble("RON");
            double RUB = rates.getDouble("RUB");
            double SEK = rates.getDouble("SEK");
            double SGD = rates.getDouble("SGD");
            double THB = rates.getDouble("THB");
            double TRY = rates.getDouble("TRY");
            double USD = rates.getDouble("USD");
            double ZAR = rates.getDouble("ZAR");

            // Each value becomes a string setting stamped with the response date. For example,
            // "USD": 1.1 becomes Setting("exch_usd", "1.1", date). EUR is added with the fixed
            // value "1" rather than read from the response, giving 33 entries in all.
            Setting[] ratesToInsertToDatabase = {
                    new Setting("exch_aud", String.valueOf(AUD), date),
                    new Setting("exch_bgn", String.valueOf(BGN), date),
                    new Setting("exch_brl", String.valueOf(BRL), date),
                    new Setting("exch_cad", String.valueOf(CAD), date),
                    new Setting("exch_chf", String.valueOf(CHF), date),
                    new Setting("exch_cny", String.valueOf(CNY), date),
                    new Setting("exch_czk", String.valueOf(CZK), date),
                    new Setting("exch_dkk", String.valueOf(DKK), date),
                    new Setting("exch_gbp", String.valueOf(GBP), date),
                    new Setting("exch_hkd", String.valueOf(HKD), date),
                    new Setting("exch_hrk", String.valueOf(HRK), date),
                    new Setting("exch_huf", String.valueOf(HUF), date),
                    new Setting("exch_idr", String.valueOf(IDR), date),
                    new Setting("exch_ils", String.valueOf(ILS), date),
                    new Setting("exch_inr", String.valueOf(INR), date),
                    new Setting("exch_isk", String.valueOf(ISK), date),
                    new Setting("exch_jpy", String.valueOf(JPY), date),
                    new Setting("exch_krw", String.valueOf(KRW), date),
                    new Setting("exch_mxn", String.valueOf(MXN), date),
                    new Setting("exch_myr", String.valueOf(MYR), date),
                    new Setting("exch_nok", String.valueOf(NOK), date),
                    new Setting("exch_nzd", String.valueOf(NZD), date),
                    new Setting("exch_php", String.valueOf(PHP), date),
                    new Setting("exch_pln", String.valueOf(PLN), date),
                    new Setting("exch_ron", String.valueOf(RON), date),
                    new Setting("exch_rub", String.valueOf(RUB), date),
                    new Setting("exch_sek", String.valueOf(SEK), date),
                    new Setting("exch_sgd", String.valueOf(SGD), date),
                    new Setting("exch_thb", String.valueOf(THB), date),
                    new Setting("exch_try", String.valueOf(TRY), date),
                    new Setting("exch_usd", String.valueOf(USD), date),
                    new Setting("exch_zar", String.valueOf(ZAR), date),
                    new Setting("exch_eur", "1", date)};

            // ratesJson is the whole response re-serialised, so fields beyond the 32 parsed rates
            // are uploaded as well.
            return new RatesSnapshot(userId, date, jsonObject.toString(), ratesToInsertToDatabase);
        } catch (JSONException e) {
            // A null result is checked by the caller, which then skips both the database insert
            // and the Firestore upload and shows the update-failed error.
            return null;
        }
    }

    /**
     * Runs on the RateFetchTask thread but only enqueues the request. Volley delivers both
     * listeners on the main thread, where showing dialogs and using the view model is allowed.
     */
    private void fetchLatestRates(final Context context, final String userId) {
        // A new request queue is created on every fetch, and stopped once its one answer is in.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject jsonObject) {
                // Stops the per-fetch queue on both outcomes so its dispatcher threads do not
                // outlive the single request.
                requestQueue.stop();
                if (jsonObject != null) {
                    // Uses the stored field rather than the parameter; both hold the same context,
                    // set by attach.
                    FunctionViewModel viewModel = new ViewModelProvider((FragmentActivity) ExchangeRateUpdater.this.context).get(FunctionViewModel.class);
                    // The insert and upload run inside the callback for the "exch_eur" lookup, so
                    // they happen only once that lookup answers.
                    viewModel.findByName(new UnitConsumer() {
                        @Override
                        public void accept(Setting setting) {
                            try {
                                RatesSnapshot snapshot = parseRates(jsonObject, userId);
                                // Shows the update-failed error when the parse returns null. Any
                                // exception thrown by the insert or the upload shows the same
                                // error through the catch below.
                                if (snapshot != null && snapshot.rates.length > 0) {
                                    viewModel.insertAll(snapshot.rates);
                                    uploadRates(snapshot);
                                } else {
                                    DialogUtils.showError((FragmentActivity) context, "error_mess_update_failed");
                                }
                            } catch (Exception e) {
                                DialogUtils.showError((FragmentActivity) context, "error_mess_update_failed");
                            }
                        }
                    }, "exch_eur");
                } else {
                    DialogUtils.showError((FragmentActivity) context, "error_mess_update_failed");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestQueue.stop();
                DialogUtils.showError((FragmentActivity) context, "error_mess_update_failed");
            }
        };

        // A system property can replace the endpoint; otherwise the default URL is used. The
        // request has a null body, and the response must be a JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, System.getProperty("exchange.rates.url", "https://api.exchangeratesapi.io/latest"), null, successListener, errorListener);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds a three-field map: the raw JSON, its date and the user ID.
     */
    private void uploadRates(RatesSnapshot snapshot) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        if (snapshot != null) {
            String userId = snapshot.userId;
            Map<String, String> rates = new HashMap<>();
            rates.put("ratesECB", snapshot.ratesJson);
            rates.put("dateECB", snapshot.date);
            rates.put("userId", userId);
            // The document ID is the user ID, and set without merge options replaces the whole
            // document, so each user keeps only the latest snapshot.
            Task<Void> uploadRatesTask = firestore.collection("user_rates").document(userId).set(rates);
            uploadRatesTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });
            uploadRatesTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        }
    }

    /**
     * Carries the user ID into the background thread; it reads the outer class's context when it
     * runs.
     */
    private class RateFetchTask implements Runnable {
        final String userId;

        RateFetchTask(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            fetchLatestRates(context, userId);
        }
    }

    /**
     * Reacts to a connection check; only "Connected" with callerTag "Update_Firebase_Key" triggers a
     * fetch, where payload carries the user ID.
     */
    @Override
    public void onConnectionChecked(final String connectionStatus, final String callerTag, final String payload) {
        // Any other status value does nothing.
        switch (connectionStatus) {
            case "Connected":
                // Under "Connected", only the "Update_Firebase_Key" tag starts a fetch; other tags
                // are ignored.
                switch (callerTag) {
                    case "Update_Firebase_Key":
                        // A new thread is started for each successful check, so repeated checks
                        // can run fetches in parallel.
                        Thread myThread = new Thread(new RateFetchTask(payload));
                        myThread.start();
                        break;
                }
                break;
            case "Offline":
                DialogUtils.showError((FragmentActivity) context, "error_mess_no_internet_exch");
                break;
            // Rechecks after 10,000 ms with the same tag and payload, and keeps looping while the
            // status stays "Delayed". The Handler is bound to the looper of the thread that
            // received this callback.
            case "Delayed":
                //Check the connection again after a few seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionGate.checkConnection(context, ExchangeRateUpdater.this, callerTag, payload);
                    }
                }, 10000);

                break;
        }
    }

    /**
     * Stores the context every dialog and the view model read, then checks the connection; its
     * answer comes back to onConnectionChecked with the user ID.
     */
    public void attach(Context context) {
        // Must be set before the connection check answers, because onConnectionChecked and every
        // later step read this field.
        this.context = context;

        //Create a calendar with CET time zone
        TimeZone timeZoneCET = TimeZone.getTimeZone("CET");
        GregorianCalendar calendarECB = new GregorianCalendar(timeZoneCET);
        calendarECB.setTimeInMillis(System.currentTimeMillis());
        // Requires a signed-in Firebase user; with none, getCurrentUser returns null and this call
        // throws. The user ID travels as the payload and becomes the Firestore document ID.
        ConnectionGate.checkConnection(context, this, "Update_Firebase_Key", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }
}
