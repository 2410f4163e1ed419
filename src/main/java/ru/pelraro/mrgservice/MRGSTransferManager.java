/*
 * Every addToSendingBuffer call sends one request on its own thread, so requests may finish in any
 * order. send picks the receiving billing before posting, then routes a network failure or an
 * answer without status "ok" to requestFail and an "ok" answer to requestSuccess. params must hold
 * "GET" and "POST" MRGSMaps, and MRGService's app context must be set, since post reads the server
 * address from its assets.
 */
package ru.pelraro.mrgservice;

import global.utility.AppUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends parameter maps to the billing server, on a background thread: "GET" as the query and
 * "POST" as a JSON body. The server's address is the asset "billing-server". The answer to a
 * BankCheckReceipt goes to the billing named by POST "billing", unless SENDING_PARAMS holds
 * PAYMENT_STAT_ONLY.
 */
public class MRGSTransferManager {

    public static void addToSendingBuffer(final MRGSMap params) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                send(params);
            }
        });
    }

    private static void send(MRGSMap params) {
        MRGSMap GETParams = (MRGSMap) params.get("GET");
        // The GET "sq" value names the item in the billing's callbacks; null when absent.
        String itemId = (String) GETParams.get("sq");
        MRGSBilling billing = null;
        // Only receipt checks get a billing; other actions, PayLog among them, are sent and their
        // answers dropped.
        if ("BankCheckReceipt".equals(GETParams.get("action"))
                && !Boolean.TRUE.equals(params.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY"))) {
            billing = billingNamed(params.getFromPath("POST", "billing"));
        }
        String answer;
        try {
            answer = post(GETParams, (MRGSMap) params.get("POST"));
        } catch (IOException e) {
            MRGSLog.error("MRGSTransferManager: no answer to " + GETParams, e);
            if (billing != null) {
                // The billing learns of the failure with the params it sent, prefixed "[Network]".
                billing.requestFail("[Network] " + e, itemId, params);
            }
            return;
        }
        if (billing != null) {
            MRGSMap answerMap = (MRGSMap) MRGSJson.mapWithString(answer);
            // Only a JSON object whose status is the string "ok" counts; an answer that is no JSON
            // object makes answerMap null and goes to requestFail.
            if (answerMap != null && "ok".equals(answerMap.valueForKey("status"))) {
                billing.requestSuccess(answer, itemId, params);
            } else {
                billing.requestFail("[SrvAns] " + answer, itemId, params);
            }
        }
    }

    private static MRGSBilling billingNamed(Object name) {
        if ("google".equals(name)) {
            return MRGSGoogleBilling.instance();
        }
        if ("amazon".equals(name)) {
            return MRGSAmazonBilling.instance();
        }
        return null;
    }

    private static String post(MRGSMap GETParams, MRGSMap POSTParams) throws IOException {
        InputStream setting = MRGService.getAppContext().getAssets().open("billing-server");
        // The asset's text is the base URL that the query is appended to.
        StringBuilder url = AppUtility.inputStreamToString(setting);
        setting.close();
        char separator = '?';
        for (Map.Entry<String, Object> param : GETParams.entrySet()) {
            url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            // setDoOutput makes the request a POST carrying the JSON body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(MRGSJson.stringWithMap(POSTParams).getBytes("UTF-8"));
            out.close();
            // For HTTP error statuses getInputStream throws IOException, so an error reply counts
            // as no answer and reaches requestFail as "[Network]".
            return AppUtility.inputStreamToString(connection.getInputStream()).toString();
        } finally {
            // In finally, so the connection is released even when reading fails.
            connection.disconnect();
        }
    }
}
