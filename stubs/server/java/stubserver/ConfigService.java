// Stand-in replacement of the app's servers for local runs and tests (not the real service).
// The configuration base: POST hierarchy (the customer tree and app versions, from a hierarchy
// file in data/, with this server's own address written into domain and fidelizar), appreg (a
// GeoJSON Feature whose properties register the device) and servapp (same tree, unused by the app).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class ConfigService {
    private final File dataDir;
    private final Store store;
    private final CustomerService customers;
    volatile String hierarchyFile = "hierarchy.json";
    String base = "";

    ConfigService(File dataDir, Store store, CustomerService customers) {
        this.dataDir = dataDir;
        this.store = store;
        this.customers = customers;
    }

    /** The hierarchy file with "_" keys dropped and domain/fidelizar pointing at this server. */
    @SuppressWarnings("unchecked")
    Map<String, Object> tree() throws IOException {
        Map<String, Object> h = (Map<String, Object>) Json.parse(Files.readString(new File(dataDir, hierarchyFile).toPath()));
        h.keySet().removeIf(k -> k.startsWith("_"));
        fill((List<Object>) h.get("hierarchies"));
        return h;
    }

    @SuppressWarnings("unchecked")
    private void fill(List<Object> nodes) {
        if (nodes == null) return;
        for (Object o : nodes) {
            Map<String, Object> n = (Map<String, Object>) o;
            // An absolute address in the file is kept (e.g. to point a customer at a dead server).
            if (n.get("sigla") != null && !String.valueOf(n.get("domain")).startsWith("http"))
                n.put("domain", base + "customer");
            if (!String.valueOf(n.get("fidelizar")).startsWith("http"))
                n.put("fidelizar", base + "residence");
            fill((List<Object>) n.get("descendants"));
        }
    }

    String hierarchy(String body) {
        return treeJson();
    }

    /** The servers of the app: the same customer tree (no screen of the app asks for it). */
    String servapp(String body) {
        return treeJson();
    }

    private String treeJson() {
        try {
            return Json.write(tree());
        } catch (Exception e) {
            return Json.write(Json.obj("status", 500, "message", "Hierarquia indisponível: " + e.getMessage()));
        }
    }

    /** Registers the device: every property of the Feature is kept, whatever its key. */
    String appreg(String body) {
        Map<String, String> props;
        try {
            props = Json.leaves(Json.parse(body), new LinkedHashMap<>(), null);
        } catch (RuntimeException e) {
            return Json.write(Json.obj("status", 400, "message", "Pedido inválido."));
        }
        String sigla = props.getOrDefault("customer", ""), dev = props.getOrDefault("deviceid", "");
        Element c = customers.customer(sigla);
        if (c == null) return Json.write(Json.obj("status", 404, "message", "Cliente desconhecido."));
        if (dev.isEmpty()) return Json.write(Json.obj("status", 400, "message", "Dispositivo sem identificador."));
        synchronized (store) {
            Store.Device d = customers.register(c, dev, props.getOrDefault("email", ""));
            d.props.putAll(props);
            return Json.write(Json.obj("status", 200, "customer", d.customer, "deviceid", dev,
                    "active", d.active, "valid", d.valid));
        }
    }
}
