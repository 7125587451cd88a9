/*
 * Stand-in for the payment server at payline.example, a billing service that is not rebuilt here.
 * It answers POST /ver1/function.aspx as the app reads it: form fields in, {err, text} JSON out,
 * the function chosen by the ordinal of C.Functions in "Func". Products come from a small table
 * keyed by ProductKey; a purchase or a transaction is unpaid ("False") unless a test's own call
 * marks it paid. The test JVM resolves payline.example to 127.0.0.1 (src/test/resources/hosts).
 */
package payline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaylineServer {
    public static final String NO_ERRORS = "ir.dralevel.NO_ERRORS_MESSAGE";

    private final HttpServer server;
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Set<String> purchases = new HashSet<>();
    private final Set<String> paidTransactions = new HashSet<>();

    public PaylineServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ver1/function.aspx", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void addProduct(String productKey, String title, String price, String description) throws Exception {
        products.put(productKey, new JSONObject().put("ProductTitle", title).put("ProductPrice", price)
                .put("ProductDescription", description));
    }

    public void markPurchased(String productKey, String userId) {
        purchases.add(productKey + "/" + userId);
    }

    public void markTransactionPaid(long transId) {
        paidTransactions.add(String.valueOf(transId));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String err = NO_ERRORS;
        String text = "";
        switch (form.getOrDefault("Func", "")) {
        case "1": // GetProduct
            JSONObject product = products.get(form.get("ProductKey"));
            if (product == null)
                err = "Unknown product " + form.get("ProductKey");
            else
                text = new JSONArray().put(product).toString();
            break;
        case "2": // IsPurchase
            text = purchases.contains(form.get("ProductKey") + "/" + form.get("UserId")) ? "True" : "False";
            break;
        case "3": // CheckTransaction
            text = paidTransactions.contains(form.get("trans_id")) ? "True" : "False";
            break;
        default:
            err = "Unknown function " + form.get("Func");
        }
        byte[] reply;
        try {
            reply = new JSONObject().put("err", err).put("text", text).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
