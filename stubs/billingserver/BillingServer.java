/*
 * Stand-in for the game's billing server, which can't be had here: an HTTP server on 127.0.0.1. It
 * accepts a BankCheckReceipt ({"status":"ok"}) when the receipt is genuine and is for the product
 * named by sq, and refuses it ({"status":"error"}) otherwise. It keeps every request that it gets
 * (receipt checks, pay logs, purchase statistics) in received.
 */
package billingserver;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.GooglePlayStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServer {
    private final HttpServer mServer;
    /** Each request: its action, a space, then its body. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public BillingServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String body = readAll(exchange.getRequestBody());
        received.add(query.get("action") + " " + body);

        String answer = "{\"status\":\"ok\"}";
        if ("BankCheckReceipt".equals(query.get("action")) && !genuine(query.get("sq"), body)) {
            answer = "{\"status\":\"error\",\"error\":\"receipt refused\"}";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Google Play's receipt holds the purchase data with the store's signature; Amazon's is the id
     * of a receipt that the store issued.
     */
    private static boolean genuine(String sq, String body) {
        try {
            JSONObject post = new JSONObject(body);
            if ("google".equals(post.optString("billing"))) {
                JSONObject receipt = new JSONObject(post.getString("transactionReceipt"));
                String data = receipt.getString("data");
                return GooglePlayStandIn.verify(data, receipt.getString("signature"))
                        && new JSONObject(data).getString("productId").equals(sq);
            }
            if ("amazon".equals(post.optString("billing"))) {
                return sq.equals(PurchasingService.skuOfReceipt(post.getString("transactionReceipt")));
            }
        } catch (JSONException e) {
        }
        return false;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
