// Stand-in replacement of the app's servers for local runs and tests (not the real service).
// In-memory state: registered devices, requests with their history, consents, mor'aqui codes,
// uploaded files and residence sessions. A device's state is keyed by (customer, deviceid).
// Callers synchronize on the Store instance.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    /** A device registered with a customer (by appreg or by a configuring customerinfo). */
    public static final class Device {
        public String customer, deviceid, email = "";
        public final Map<String, String> props = new LinkedHashMap<>();
        public boolean active = true, valid;
        public String prefs = "";
    }

    public static final class Field {
        public String id, title, tag, type;
        public final List<String> values = new ArrayList<>();
    }

    public static final class Entry {
        public String type, description, datacreation, statetitle, statecolor, auxtext;
    }

    public static final class Request {
        public int rid;
        public String customer, deviceid, typeId, title, lat, lon, description, datecreation, stateId;
        public final List<Field> fields = new ArrayList<>();
        public final List<Entry> history = new ArrayList<>();
    }

    public static final class Moraqui {
        public String guid, title, code, latitude, longitude, validfrom;
        public long order;
        public byte[] qrcode;
    }

    /** One /fidelizar token: the identity it was issued for and the SMS code it waits for. */
    public static final class Session {
        public String token, bi, deviceId;
        public int code, failures;
        public long expires;
        public boolean used;
    }

    final Map<String, Device> devices = new LinkedHashMap<>();
    final List<Request> requests = new ArrayList<>();
    final Map<String, Map<String, String>> consents = new HashMap<>();
    final Map<String, List<Moraqui>> moraquis = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** deviceId -> BI of the identity it validated with /validar. */
    final Map<String, String> residences = new HashMap<>();
    /** Calls received, by XML method or JSON path name. */
    final Map<String, Integer> calls = new HashMap<>();
    int nextRid = 1001;
    String lastSms = "", lastMail = "";

    static String key(String customer, String deviceid) { return customer + "\n" + deviceid; }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()); }

    Device device(String customer, String deviceid) { return devices.get(key(customer, deviceid)); }

    List<Request> requestsOf(String customer, String deviceid) {
        List<Request> l = new ArrayList<>();
        for (Request r : requests)
            if (r.customer.equals(customer) && r.deviceid.equals(deviceid)) l.add(r);
        return l;
    }

    List<Moraqui> moraquisOf(String customer, String deviceid) {
        return moraquis.computeIfAbsent(key(customer, deviceid), k -> new ArrayList<>());
    }

    Map<String, String> consentsOf(String customer, String deviceid) {
        return consents.computeIfAbsent(key(customer, deviceid), k -> new HashMap<>());
    }

    /** forgetrequester: drops everything the server keeps about the device for that customer. */
    int forget(String customer, String deviceid) {
        String k = key(customer, deviceid);
        int n = devices.remove(k) == null ? 0 : 1;
        List<Request> mine = requestsOf(customer, deviceid);
        requests.removeAll(mine);
        for (Request r : mine) files.keySet().removeIf(id -> id.startsWith("req" + r.rid + "_"));
        List<Moraqui> m = moraquis.remove(k);
        Map<String, String> c = consents.remove(k);
        n += mine.size() + (m == null ? 0 : m.size()) + (c == null ? 0 : c.size());
        if (residences.remove(deviceid) != null) n++;
        sessions.values().removeIf(s -> deviceid.equals(s.deviceId));
        return n;
    }
}
