/*
 * Stand-in for the push server (TPNS, a hosted server the app registers with), written for this
 * project from PushHelper's requests. A small HTTP server on the loopback interface, built on the
 * JDK's com.sun.net.httpserver; runs and tests start it and point the app's push server URL at it.
 */
package tpns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers GET requests to any path ending in /tpns:
 * <ul>
 * <li>cmd=reg_client with os, appid, udid, lang, model, token, dev, interval: keeps the registration
 * of that udid for that os (a new one for the same udid and os replaces the old);</li>
 * <li>cmd=mapping with os, appid, uid, udid, interval: adds uid to the udid's mappings;</li>
 * <li>cmd=rm_mapping with os, appid, uid, udid: removes uid from the udid's mappings.</li>
 * </ul>
 * os, appid, udid, token and uid must also be non-empty. The answer is 200 with a short text, 400
 * when cmd is unknown or a parameter is missing, 404 for another path and 405 for another method.
 * Every request is recorded with its answer. Mappings are per udid, whichever os sent them.
 */
public class PushServer {
    private static final List<String> REG_CLIENT_PARAMS =
            Arrays.asList("os", "appid", "udid", "lang", "model", "token", "dev", "interval");
    private static final List<String> MAPPING_PARAMS = Arrays.asList("os", "appid", "uid", "udid", "interval");
    private static final List<String> RM_MAPPING_PARAMS = Arrays.asList("os", "appid", "uid", "udid");
    private static final Set<String> NON_EMPTY_PARAMS =
            new LinkedHashSet<>(Arrays.asList("os", "appid", "udid", "token", "uid"));

    private HttpServer server;
    /** udid, then os, to the registration. */
    private final Map<String, Map<String, Registration>> registrations = new LinkedHashMap<>();
    /** udid to its mapped uids. */
    private final Map<String, Set<String>> mappings = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    /** One reg_client as received. */
    public static final class Registration {
        private final String token;

        Registration(Map<String, String> params) {
            token = params.get("token");
        }

        public String getToken() {
            return token;
        }
    }

    /** One request as received, with the status it was answered with. */
    public static final class Request {
        private final Map<String, String> params;
        private final int status;

        Request(Map<String, String> params, int status) {
            this.params = Collections.unmodifiableMap(params);
            this.status = status;
        }

        /** The query parameters, decoded, in the order sent. */
        public Map<String, String> getParams() {
            return params;
        }

        public String getCmd() {
            return params.get("cmd");
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Starts listening on 127.0.0.1 at port, or at a free port when port is 0 (see getPort).
     */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The udids that have at least one registration. */
    public synchronized Set<String> getRegisteredUdids() {
        return new LinkedHashSet<>(registrations.keySet());
    }

    /** The registration of one udid for one os, or null. */
    public synchronized Registration getRegistration(String udid, String os) {
        Map<String, Registration> byOs = registrations.get(udid);
        return byOs == null ? null : byOs.get(os);
    }

    /** Every request received so far, oldest first. */
    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * Waits until at least count requests have been received or timeoutMillis has passed, since the
     * app sends its requests asynchronously. Returns whether count was reached.
     */
    public synchronized boolean awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requests.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        int status;
        String text;
        synchronized (this) {
            if (!path.endsWith("/tpns")) {
                status = 404;
                text = "no such path: " + path;
            } else if (!"GET".equals(method)) {
                status = 405;
                text = "only GET";
            } else {
                String cmd = params.get("cmd");
                List<String> required = "reg_client".equals(cmd) ? REG_CLIENT_PARAMS
                        : "mapping".equals(cmd) ? MAPPING_PARAMS
                        : "rm_mapping".equals(cmd) ? RM_MAPPING_PARAMS
                        : null;
                String absent = required == null ? null : missing(params, required);
                if (required == null) {
                    status = 400;
                    text = "unknown cmd: " + cmd;
                } else if (absent != null) {
                    status = 400;
                    text = "missing parameter: " + absent;
                } else {
                    status = 200;
                    text = apply(cmd, params);
                }
            }
            requests.add(new Request(params, status));
            notifyAll();
        }
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Changes the state for a valid request and gives the answer text. */
    private String apply(String cmd, Map<String, String> params) {
        String udid = params.get("udid");
        String uid = params.get("uid");
        if ("reg_client".equals(cmd)) {
            Map<String, Registration> byOs = registrations.get(udid);
            if (byOs == null) {
                byOs = new LinkedHashMap<>();
                registrations.put(udid, byOs);
            }
            byOs.put(params.get("os"), new Registration(params));
            return "registered " + udid + " (" + params.get("os") + ")";
        } else if ("mapping".equals(cmd)) {
            Set<String> uids = mappings.get(udid);
            if (uids == null) {
                uids = new LinkedHashSet<>();
                mappings.put(udid, uids);
            }
            uids.add(uid);
            return "mapped " + uid + " to " + udid;
        } else {
            Set<String> uids = mappings.get(udid);
            boolean removed = uids != null && uids.remove(uid);
            if (uids != null && uids.isEmpty()) {
                mappings.remove(udid);
            }
            return (removed ? "unmapped " : "was not mapped: ") + uid + " from " + udid;
        }
    }

    /** The first required parameter that is absent (or empty where it must not be), else null. */
    private static String missing(Map<String, String> params, List<String> required) {
        for (String name : required) {
            String value = params.get(name);
            if (value == null || (value.isEmpty() && NON_EMPTY_PARAMS.contains(name))) {
                return name;
            }
        }
        return null;
    }

    /**
     * Splits the raw query at & and =, then percent-decodes each part. A plus sign is kept as it is,
     * since the app encodes spaces as %20; a part that is not valid percent-encoding is kept raw.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String part) {
        try {
            return URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return part;
        }
    }
}
