/*
 * Stand-in for the SDK's server, which can't be had here: a small HTTP server on the loopback
 * address, started in-process, that answers the library's requests and echoes their "action".
 * BankCheckReceipt checks that a receipt is complete and new; iuas_get_gamecenter and
 * iuas_test_gamecenter answer with stubs/gamecenter.json; anything else gets 404.
 */
package ru.pelraro.mrgservice.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class MRGSServer {
    private final HttpServer server;
    private final Set<String> checkedReceipts = new HashSet<>();

    private MRGSServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static MRGSServer start() throws IOException {
        return new MRGSServer();
    }

    /**
     * The URL to give as "serverUrl".
     */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String action = request.optString("action");
            JSONObject reply = new JSONObject().put("action", action);
            if (action.equals("BankCheckReceipt")) {
                checkReceipt(request.optJSONObject("SENDING_PARAMS"), reply);
            } else if (action.equals("iuas_get_gamecenter") || action.equals("iuas_test_gamecenter")) {
                reply.put("response", new JSONObject(Files.readString(Path.of("stubs", "gamecenter.json"))));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * firstPaymentUser is 1 for the first receipt accepted and 0 after it.
     */
    private synchronized void checkReceipt(JSONObject params, JSONObject reply) throws JSONException {
        String data = params == null ? "" : params.optString("GOOGLE_DATA");
        String signature = params == null ? "" : params.optString("GOOGLE_SIGNATURE");
        if (data.isEmpty() || signature.isEmpty()) {
            reply.put("errorText", "GOOGLE_DATA or GOOGLE_SIGNATURE is empty");
        } else if (!checkedReceipts.add(data)) {
            reply.put("errorText", "GOOGLE_DATA was checked before");
        } else {
            reply.put("firstPaymentUser", checkedReceipts.size() == 1 ? 1 : 0);
        }
    }
}
