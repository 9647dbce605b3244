// Stand-in replacement of the app's servers for local runs and tests (not the real service):
// the config server, the customer XML server and the residence-information service on one port,
// JDK only (com.sun.net.httpserver). Data from plain files in stubs/server/data, state in memory.
//   java -cp <classes> stubserver.ReplacementServer [port] [dataDir] [hierarchyFile]
// Paths: /config/hierarchy|appreg|servapp (JSON), /customer (XML, dispatched on <method>),
// /residence/fidelizar|validar|informar (JSON); doubled slashes are accepted.
// In-process: ReplacementServer s = ReplacementServer.start(0, dataDir); s.baseUrl(); s.stop();
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ReplacementServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store = new Store();
    private final CustomerService customers;
    private final ConfigService config;
    private final ResidenceService residence;
    private final String base;
    private static final Pattern METHOD = Pattern.compile("<method>\\s*([^<]*?)\\s*</method>");

    private ReplacementServer(int port, File dataDir, String hierarchyFile) throws IOException {
        customers = new CustomerService(dataDir, store);
        config = new ConfigService(dataDir, store, customers);
        residence = new ResidenceService(dataDir, store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        customers.base = base;
        config.base = base;
        setHierarchyFile(hierarchyFile);
        http.start();
    }

    /** Starts on that port (0 = any free one) with the data of dataDir and its hierarchy.json. */
    public static ReplacementServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, "hierarchy.json");
    }

    /** Same, serving another hierarchy file of dataDir (e.g. hierarchy-multi.json, hierarchy-update.json). */
    public static ReplacementServer start(int port, File dataDir, String hierarchyFile) throws IOException {
        return new ReplacementServer(port, dataDir, hierarchyFile);
    }

    public int port() { return http.getAddress().getPort(); }

    /** {@code http://127.0.0.1:PORT/} */
    public String baseUrl() { return base; }

    /** The app's config base setting: {@code http://127.0.0.1:PORT/config/}. */
    public String configBase() { return base + "config/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Picks the hierarchy file served from now on (a file name inside the data directory). */
    public void setHierarchyFile(String name) { config.hierarchyFile = name; }

    private void serve(HttpExchange ex) throws IOException {
        String reply;
        boolean json = true;
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // From the raw request target: URI parsing would read "//x" as an authority.
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "")
                    .replaceAll("/{2,}", "/").replaceAll("(.)/$", "$1");
            switch (path) {
                case "/config/hierarchy": reply = config.hierarchy(body); break;
                case "/config/appreg": reply = config.appreg(body); break;
                case "/config/servapp": reply = config.servapp(body); break;
                case "/residence/fidelizar": reply = residence.fidelizar(body); break;
                case "/residence/validar": reply = residence.validar(body); break;
                case "/residence/informar": reply = residence.informar(body); break;
                case "/customer": reply = customers.handle(body); json = false; break;
                case "/customer/confirm": reply = confirm(ex.getRequestURI().getRawQuery()); json = false; break;
                default: reply = "NO NOTFOUND"; json = false; status = 404;
            }
            Matcher m = METHOD.matcher(body);
            String method = json ? path.substring(path.lastIndexOf('/') + 1) : m.find() ? m.group(1).toLowerCase() : "";
            synchronized (store) { store.calls.merge(method, 1, Integer::sum); }
            System.out.println("[servidor] " + path + (json ? "" : " " + method) + " -> "
                    + (reply.length() > 70 ? reply.substring(0, 70) + "..." : reply).replace('\n', ' '));
        } catch (Exception e) {
            e.printStackTrace();
            reply = "NO SERVERERROR";
            json = false;
            status = 500;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The link printed in the confirmation e-mail: GET /customer/confirm?customer=..&deviceid=.. */
    private String confirm(String query) {
        Map<String, String> q = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return validateEmail(q.get("customer"), q.get("deviceid")) ? "E-mail confirmado." : "Registo não encontrado.";
    }

    // ---- test hooks and accessors (the returned records are the live ones) ----

    /** Marks the device's e-mail as confirmed; false when the device is not registered. */
    public boolean validateEmail(String customer, String deviceid) {
        synchronized (store) {
            Store.Device d = store.device(customer, deviceid);
            if (d != null) d.valid = true;
            return d != null;
        }
    }

    /** Sets active/valid of a registration, creating it when missing. */
    public void setUserState(String customer, String deviceid, boolean active, boolean valid) {
        synchronized (store) {
            Store.Device d = store.device(customer, deviceid);
            if (d == null && customers.customer(customer) == null) throw new IllegalArgumentException(customer);
            if (d == null) d = customers.register(customers.customer(customer), deviceid, "");
            d.active = active;
            d.valid = valid;
        }
    }

    /** Moves a request to a state of its customer (adds a server history entry with the message). */
    public boolean setRequestState(int rid, String stateId, String message) {
        synchronized (store) { return customers.changeState(rid, stateId, message); }
    }

    public Store.Device registration(String customer, String deviceid) { synchronized (store) { return store.device(customer, deviceid); } }

    public List<Store.Device> registrations() { synchronized (store) { return new ArrayList<>(store.devices.values()); } }

    public List<Store.Request> requests() { synchronized (store) { return new ArrayList<>(store.requests); } }

    public List<Store.Moraqui> moraquis(String customer, String deviceid) {
        synchronized (store) { return new ArrayList<>(store.moraquisOf(customer, deviceid)); }
    }

    /** "S", "N" or null: the device's answer to a request type's consent. */
    public String consent(String customer, String deviceid, String requestTypeId) {
        synchronized (store) { return store.consentsOf(customer, deviceid).get(requestTypeId); }
    }

    /** BI of the identity the device validated through /validar, or null. */
    public String residenceOf(String deviceid) { synchronized (store) { return store.residences.get(deviceid); } }

    /** The last SMS code printed by /fidelizar ("" before any). */
    public String lastSmsCode() { synchronized (store) { return store.lastSms; } }

    /** The address of the last confirmation e-mail printed by resendconfirmationmail ("" before any). */
    public String lastConfirmationEmail() { synchronized (store) { return store.lastMail; } }

    /** Calls received for an XML method ("customerinfo") or a JSON path ("hierarchy", "appreg", "validar"). */
    public int calls(String name) { synchronized (store) { return store.calls.getOrDefault(name, 0); } }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        ReplacementServer s = start(port, data, args.length > 2 ? args[2] : "hierarchy.json");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Servidor de substituição em " + s.baseUrl() + " (config: " + s.configBase()
                + ", clientes: " + s.baseUrl() + "customer, residência: " + s.baseUrl() + "residence)");
        new CountDownLatch(1).await();
    }
}
