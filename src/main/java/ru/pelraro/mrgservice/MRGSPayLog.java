/*
 * Keeps one process-wide purchase log in a StringBuilder, where the static log methods append
 * lines prefixed with Unix seconds. clear or sendToServer ends each purchase; sendToServer hands
 * the text to MRGSTransferManager as a PayLog action and empties the log, so each line is sent
 * once. All access locks the single instance, so static and instance methods share one monitor.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * The purchase log: each step of a purchase, with its time. A failure sends it to the billing
 * server and a success drops it, unless a step that failed on the way asked with setSendForce for
 * it to be sent.
 */
public class MRGSPayLog {
    private static final MRGSPayLog _instance = new MRGSPayLog();

    private final StringBuilder _log = new StringBuilder();
    private boolean _sendForce = false;

    public static MRGSPayLog instance() {
        return _instance;
    }

    public static void log(String tag, String message) {
        log(tag, message, null);
    }

    public static void log(String tag, String message, MRGSPurchaseItem item) {
        // Example: tag "Buy", message "start" and an item with sku gold_100 give "Buy: start (sku
        // gold_100)".
        String line = tag + ": " + message + (item == null ? "" : " (sku " + item.sku + ")");
        MRGSLog.v(line);
        // The same lock as the synchronized instance methods, so a line can't land between a
        // send's copy of the log and its reset.
        synchronized (_instance) {
            _instance._log.append(MRGS.timeUnix()).append(' ').append(line).append('\n');
        }
    }

    /**
     * The bundle's keys and values, as text for the log.
     */
    public static String convert(Bundle bundle) {
        if (bundle == null) {
            return "(null)";
        }
        StringBuilder text = new StringBuilder();
        for (String key : bundle.keySet()) {
            // Example: a bundle with RESPONSE_CODE 0 gives "{RESPONSE_CODE=0}"; keys come in the
            // bundle's own order.
            text.append(text.length() == 0 ? "{" : ", ").append(key).append('=').append(bundle.get(key));
        }
        return text.length() == 0 ? "{}" : text.append('}').toString();
    }

    public static void setSendForce() {
        synchronized (_instance) {
            _instance._sendForce = true;
        }
    }

    /**
     * Drops the log after a success, or sends it when setSendForce asked for that.
     */
    public synchronized void clear() {
        if (_sendForce) {
            // The forced send also empties the log and resets the flag.
            sendToServer("[Forced]");
        } else {
            _log.setLength(0);
        }
    }

    public synchronized void sendToServer(String answer) {
        MRGSMap GETParams = new MRGSMap();
        GETParams.put("action", "PayLog");
        MRGSMap POSTParams = new MRGSMap();
        POSTParams.put("answer", answer);
        // The text is copied into the map before the log is emptied below, so emptying doesn't
        // change what is sent.
        POSTParams.put("log", _log.toString());
        POSTParams.put("platform", "Android");
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", GETParams);
        params2Send.put("POST", POSTParams);
        // A PayLog action, not BankCheckReceipt, so MRGSTransferManager passes its answer to no
        // billing.
        MRGSTransferManager.addToSendingBuffer(params2Send);
        _log.setLength(0);
        _sendForce = false;
    }
}
