/*
 * Delegates are keyed by action name, and send picks one from the request map's "action" entry
 * before anything is queued. The whole request map, action included, becomes the JSON body. Only
 * HTTP 200 counts as success and passes the raw reply text. Any other status or an I/O error
 * reaches uploadFailed with a short error text and the reply parsed as a JSON object, or null.
 * Both callbacks run on the worker thread, not the caller's.
 */
package ru.pelraro.mrgservice;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POSTs each request as JSON to the server, one at a time off the calling thread, and hands the
 * reply to the delegate registered for the request's action.
 */
public class MRGSTransferManager {
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String response, MRGSMap cfg);

        void uploadFailed(MRGSMap cfg, String error, MRGSMap response);
    }

    private final String serverUrl;
    private final Map<String, MRGSTransferManagerDelegate> delegates = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    MRGSTransferManager(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    void registerDelegate(String action, MRGSTransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    /**
     * An action with no delegate is logged and dropped.
     */
    void send(final MRGSMap cfg) {
        final MRGSTransferManagerDelegate delegate = delegates.get(cfg.get("action"));
        if (delegate == null) {
            MRGSLog.error("MRGSTransferManager no delegate for " + cfg.get("action"));
            return;
        }
        // The delegate is chosen now, so registering another one for the same action later doesn't
        // change requests already queued.
        executor.execute(() -> upload(cfg, delegate));
    }

    private void upload(MRGSMap cfg, MRGSTransferManagerDelegate delegate) {
        String body = null;
        String error;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(cfg).toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which can be null,
            // hence the check below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try (InputStream stream = in) {
                    body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            if (status == 200) {
                delegate.uploadFinished(body, cfg);
                return;
            }
            error = "HTTP " + status;
        } catch (IOException e) {
            error = e.toString();
        }
        // After an I/O error body is still null, so the parsed response passed here is null too.
        delegate.uploadFailed(cfg, error, MRGSJson.mapWithString(body));
    }
}
