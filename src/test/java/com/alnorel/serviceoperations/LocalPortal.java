/*
 * Serves scripted HTTPS answers to the app under test and records every request, so tests can
 * assert on what was sent. reset() starts the single server the first time it is called, then
 * empties the answers and the recorded requests. Tests then call answer() to queue replies for a
 * route and received() to read what arrived. The server reads its key pair from the same store
 * file that javax.net.ssl.trustStore names. handle runs on the server's own thread, so the answer
 * queues are guarded by the instance lock and the requests are kept in a copy-on-write list.
 */
package com.alnorel.serviceoperations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The portal's place in the tests: an HTTPS server on the port BuildConfig.BASE_URL names. Each
 * route answers what the test set (the last answer repeats, an unset route is 404), and every
 * request is kept. A route is the REST route after /avj-mobile/v1/, or else the path.
 */
final class LocalPortal {
    /**
     * One recorded request: its route as handle derived it, the exchange's header map, and the
     * full body bytes.
     */
    static final class Request {
        final String route;
        final Map<String, List<String>> headers;
        final byte[] body;

        Request(String route, Map<String, List<String>> headers, byte[] body) {
            this.route = route;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            List<String> values = headers.get(name);
            // Returns only the first value of a repeated header, and null when the header is
            // absent; the map is the exchange's Headers, which ignores name case on lookup.
            return values == null ? null : values.get(0);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Shared by every test in the JVM; it is created once and never stopped, because the port
     * comes from a fixed system property.
     */
    private static LocalPortal running;
    /**
     * A first-in, first-out queue of {status, body} pairs for each route; the body is either a
     * byte array or any object that is sent through toString.
     */
    private final Map<String, Deque<Object[]>> answers = new HashMap<>();
    /**
     * Copy-on-write, so received can iterate while handle appends from the server thread.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** The one server of this test JVM, with no answers set and no requests kept. */
    static synchronized LocalPortal reset() throws Exception {
        if (running == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // If the trust store property is unset, the FileInputStream constructor throws and no
            // server is created.
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source take the defaults, and the configurator
            // does not ask clients for certificates.
            tls.init(managers.getKeyManagers(), null, null);
            // Binds loopback on the avj.test.port property, which has to match the port in
            // BuildConfig.BASE_URL; if the property is missing, null is unboxed and this throws.
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("avj.test.port")), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // All of this runs under the class lock, so concurrent resets cannot create two
            // servers.
            running = new LocalPortal();
            // The root context catches every path, so requests outside the REST prefix are
            // recorded too.
            server.createContext("/", running::handle);
            server.start();
        }
        // Clearing under the instance lock keeps handle from picking an answer out of a
        // half-cleared map.
        synchronized (running) {
            running.answers.clear();
            running.requests.clear();
        }
        return running;
    }

    synchronized LocalPortal answer(String route, int status, Object body) {
        // Answers for one route queue in call order; chaining calls scripts a sequence such as 200
        // then 404.
        answers.computeIfAbsent(route, key -> new ArrayDeque<>()).add(new Object[] {status, body});
        return this;
    }

    List<Request> received(String route) {
        List<Request> matching = new ArrayList<>();
        // Matches the route exactly, in arrival order, and returns a new list rather than the live
        // one.
        for (Request request : requests) if (request.route.equals(route)) matching.add(request);
        return matching;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getQuery();
        // The route is everything after the prefix, so a query that follows an ampersand stays
        // part of it: ...v1/devices&x=1 is recorded as devices&x=1.
        String route = query != null && query.startsWith("rest_route=/avj-mobile/v1/")
                ? query.substring("rest_route=/avj-mobile/v1/".length()) : exchange.getRequestURI().getPath();
        // The request is recorded before an answer is chosen, so even 404s for unscripted routes
        // show up in received.
        requests.add(new Request(route, exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
        Object[] answer;
        synchronized (this) {
            Deque<Object[]> queued = answers.get(route);
            // With more than one answer queued the head is removed; the last answer is only
            // peeked, so it repeats. With 429 then 400 queued, the first request gets 429 and
            // every later one gets 400.
            answer = queued == null ? new Object[] {404, "{}"} : queued.size() > 1 ? queued.poll() : queued.peek();
        }
        byte[] body = answer[1] instanceof byte[] ? (byte[]) answer[1] : answer[1].toString().getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange that there is no body; 0 would select chunked
        // encoding.
        exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
