// Stand-in replacement of the app's servers for local runs and tests (not the real service).
// The customer "domain": one URL for every customer, XML body <Data><method>..</method>..</Data>,
// dispatched on <method>. Customers, services, request types, areas, descripts and states come
// from data/customers.xml, files from data/files/<id>.<ext>; device state lives in the Store.
// Replies: "OK " + payload (root <data>), or "NO CODE".
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class CustomerService {
    /** Methods that read customer data only, so they need no device id. */
    private static final String NO_DEVICE = "configinfo|getconsent|loadareas|customersplash|loaddescripts|getstatesbycustomer";

    private final Element customers;
    private final File filesDir;
    private final Store store;
    String base = "";

    CustomerService(File dataDir, Store store) throws IOException {
        Document d = Xml.parse(Files.readString(new File(dataDir, "customers.xml").toPath()));
        if (d == null) throw new IOException("customers.xml is not valid XML");
        customers = d.getDocumentElement();
        filesDir = new File(dataDir, "files");
        this.store = store;
    }

    Element customer(String sigla) {
        for (Element c : Xml.children(customers, "customer"))
            if (c.getAttribute("sigla").equalsIgnoreCase(sigla)) return c;
        return null;
    }

    private static List<Element> list(Element c, String group, String item) {
        return Xml.children(Xml.child(c, group), item);
    }

    String handle(String body) {
        Document doc = Xml.parse(body);
        if (doc == null) return "NO NOXMLPARS";
        Map<String, String> p = Xml.params(doc);
        p.replaceAll((k, v) -> k.equals("data") || k.equals("description") ? v : v.trim());
        String method = p.getOrDefault("method", "").toLowerCase();
        synchronized (store) { // an unknown method ends in call()'s default: NO NOMETHOD
            if (method.equals("loadfile")) return loadFile(p.getOrDefault("id", ""));
            Element c = customer(p.getOrDefault("customer", ""));
            if (c == null) return method.equals("customerinfo") ? "NO ERRNOCONFIG" : "NO SERVICENOTEXISTS";
            String dev = p.getOrDefault("deviceid", "");
            if (dev.isEmpty() && !method.matches(NO_DEVICE)) return "NO DEVICENOTVALID";
            try {
                return call(method, c, dev, p, doc);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return "NO INVALIDPARSFILE";
            }
        }
    }

    private String call(String method, Element c, String dev, Map<String, String> p, Document doc) {
        String sigla = c.getAttribute("sigla");
        Store.Device d = store.device(sigla, dev);
        StringBuilder b = new StringBuilder("<data>");
        switch (method) {
            case "customerinfo":
                if ("s".equalsIgnoreCase(p.get("config"))) d = register(c, dev, p.getOrDefault("useremail", ""));
                customerInfo(b, c, d);
                break;
            case "configinfo":
                b.append("<customer>");
                for (Element f : Xml.children(Xml.child(c, "configinfo"), null))
                    Xml.el(b, f.getTagName(), f.getTextContent().trim());
                b.append("</customer>");
                break;
            case "getconsent": {
                Element consent = Xml.child(c, "consent");
                Xml.el(b, "title", Xml.attr(consent, "title"), "description", consent == null ? "" : consent.getTextContent().trim());
                break;
            }
            case "resendconfirmationmail": {
                String mail = p.getOrDefault("useremail", "");
                if (d == null || !mail.contains("@")) return "NO INVALIDUSER";
                store.lastMail = mail;
                System.out.println("[E-MAIL] Para " + mail + ": confirme o seu registo em " + c.getAttribute("name")
                        + " abrindo " + base + "customer/confirm?customer=" + sigla + "&deviceid=" + dev);
                return "OK " + mail;
            }
            case "loadareas":
                b.append("<areas>");
                for (Element a : list(c, "areas", "area"))
                    Xml.wrap(b, "area", "id", a.getAttribute("id"), "title", a.getAttribute("title"));
                b.append("</areas>");
                break;
            case "customersplash": {
                String id = c.getAttribute("splash");
                byte[] data = fileBytes(id);
                if (data != null && !id.equals(p.get("oldid")))
                    Xml.wrap(b, "file", "id", id, "data", b64(data));
                break;
            }
            case "loaddescripts":
                b.append("<descripts>");
                for (Element e : list(c, "descripts", "descript")) {
                    String cat = p.getOrDefault("id", "");
                    if (!cat.isEmpty() && !cat.equals(e.getAttribute("category"))) continue;
                    Xml.el(b.append("<descript>"), "id", e.getAttribute("id"), "int1", e.getAttribute("seconds"),
                            "charfield1", e.getAttribute("link"));
                    Xml.wrap(b.append("<image1>"), "file", "id", e.getAttribute("image")).append("</image1>");
                    Xml.el(b, "title", e.getAttribute("title"), "text", e.getAttribute("text")).append("</descript>");
                }
                b.append("</descripts>");
                break;
            case "getrequeststype": {
                Element rt = requestType(c, p.getOrDefault("requesttype", ""));
                if (rt == null) return "NO NOTFOUND";
                requestTypeDetail(b.append("<requests>"), c, rt, dev).append("</requests>");
                break;
            }
            case "setrequesttypeauthorization": {
                Element rt = requestType(c, p.getOrDefault("requesttypeid", ""));
                String answer = p.getOrDefault("authdescription", "").toUpperCase();
                if (rt == null) return "NO NOTFOUND";
                if (!answer.matches("[SN]")) return "NO NOVALIDSTATUS";
                store.consentsOf(sigla, dev).put(rt.getAttribute("id"), answer);
                return "OK " + answer;
            }
            case "createrequest":
                return createRequest(c, dev, p);
            case "getrequestsbyrequester":
                requestList(b, c, dev, p.getOrDefault("moduleid", ""), p.getOrDefault("mode", ""));
                break;
            case "getstatesbycustomer":
                b.append("<states>");
                for (Element s : list(c, "states", "state"))
                    Xml.wrap(b, "state", "id", s.getAttribute("id"), "title", s.getAttribute("title"), "color", s.getAttribute("color"));
                b.append("</states>");
                break;
            case "getrequestdetail": {
                Store.Request r = ownRequest(sigla, dev, p.get("rid"));
                if (r == null) return "NO NOTFOUND";
                List<Store.Entry> h = new ArrayList<>(r.history);
                Collections.reverse(h); // newest first, as the history list shows them
                b.append("<history>");
                for (Store.Entry e : h)
                    Xml.wrap(b, "entry", "type", e.type, "description", e.description, "datacreation", e.datacreation,
                            "statetitle", e.statetitle, "statecolor", e.statecolor, "auxtext", e.auxtext);
                b.append("</history>");
                break;
            }
            case "savecommentrequest": {
                Store.Request r = ownRequest(sigla, dev, p.get("rid"));
                String text = p.getOrDefault("comment", "");
                if (r == null) return "NO NOTFOUND";
                if (text.isEmpty()) return "NO NOXMLDATA";
                return "OK " + addEntry(c, r, "client", text, "").datacreation;
            }
            case "savemoraqui":
                return saveMoraqui(sigla, dev, p, doc);
            case "removemoraqui": {
                List<Store.Moraqui> list = store.moraquisOf(sigla, dev);
                String guid = p.getOrDefault("moraquiid", "");
                if (!list.removeIf(m -> m.guid.equals(guid))) return "NO NOTFOUND";
                for (int i = 0; i < list.size(); i++) list.get(i).order = i + 1;
                return "OK " + guid;
            }
            case "getmoraquilistbyrequester": {
                List<Store.Moraqui> list = new ArrayList<>(store.moraquisOf(sigla, dev));
                if ("desc".equalsIgnoreCase(p.get("orderby"))) Collections.reverse(list);
                b.append("<moraquilist>");
                for (Store.Moraqui m : list)
                    Xml.wrap(b, "moraqui", "id", m.guid, "theorder", String.valueOf(m.order), "title", m.title, "code", m.code);
                b.append("</moraquilist>");
                break;
            }
            case "forgetrequester":
                return "OK " + store.forget(sigla, dev);
            case "saveprefs":
                if (d == null) return "NO INVALIDUSER";
                d.prefs = p.getOrDefault("data", "");
                return "OK " + d.prefs;
            default:
                return "NO NOMETHOD";
        }
        return "OK " + b.append("</data>");
    }

    /** Creates or updates the device's registration; a changed e-mail must be validated again. */
    Store.Device register(Element c, String dev, String email) {
        String sigla = c.getAttribute("sigla");
        Store.Device d = store.device(sigla, dev);
        if (d == null) {
            d = new Store.Device();
            d.customer = sigla;
            d.deviceid = dev;
            d.email = null;
            store.devices.put(Store.key(sigla, dev), d);
        }
        if (email != null && !email.equals(d.email)) {
            d.email = email;
            d.valid = !"s".equals(c.getAttribute("validateemail"));
        }
        return d;
    }

    // customerinfo payload (the shape Globals / DataList / ServiceData / Config / ImageFile read):
    // <data><customer><field tag="useractive|uservalid|emailchecked|name">..</field></customer>
    //  <configs><config key=".." type="file|resource|value|default">[<file><id/></file>|<value/>]</config></configs>
    //  <files><file name="splash"><id/></file></files>
    //  <services><service><id/><title/><type/><color/><files><file><id/></file></files>
    //   [<moduleid/><detailiconcolor/> for estado] [<requests><request><id/><title/><color/><files/></request></requests>]
    //  </service></services></data>
    private void customerInfo(StringBuilder b, Element c, Store.Device d) {
        String active = d != null && d.active ? "s" : "n", valid = d != null && d.valid ? "s" : "n";
        b.append("<customer>");
        String[] fields = {"useractive", active, "uservalid", valid, "emailchecked", valid, "name", c.getAttribute("name")};
        for (int i = 0; i < fields.length; i += 2)
            b.append("<field tag=\"").append(fields[i]).append("\">").append(Xml.esc(fields[i + 1])).append("</field>");
        b.append("</customer><configs>");
        for (Element cf : list(c, "configs", "config")) {
            String type = cf.getAttribute("type"), value = cf.getAttribute("value");
            b.append("<config key=\"").append(Xml.esc(cf.getAttribute("key"))).append("\" type=\"").append(Xml.esc(type)).append('"');
            if (type.equals("file")) Xml.wrap(b.append('>'), "file", "id", value).append("</config>");
            else if (type.equals("value") || type.equals("resource")) Xml.el(b.append('>'), "value", value).append("</config>");
            else b.append("/>");
        }
        b.append("</configs><files>");
        if (!c.getAttribute("splash").isEmpty())
            Xml.el(b.append("<file name=\"splash\">"), "id", c.getAttribute("splash")).append("</file>");
        b.append("</files><services>");
        for (Element s : list(c, "services", "service")) {
            Xml.el(b.append("<service>"), "id", s.getAttribute("id"), "title", s.getAttribute("title"),
                    "type", s.getAttribute("type"), "color", s.getAttribute("color"));
            Xml.files(b, s.getAttribute("icon"));
            if (s.getAttribute("type").equals("estado"))
                Xml.el(b, "moduleid", s.getAttribute("moduleid"), "detailiconcolor", s.getAttribute("detailiconcolor"));
            List<Element> types = Xml.children(s, "requesttype");
            if (!types.isEmpty()) {
                b.append("<requests>");
                for (Element rt : types)
                    Xml.files(Xml.el(b.append("<request>"), "id", rt.getAttribute("id"), "title", rt.getAttribute("title"),
                            "color", rt.getAttribute("color")), rt.getAttribute("icon")).append("</request>");
                b.append("</requests>");
            }
            b.append("</service>");
        }
        b.append("</services>");
    }

    private Element requestType(Element c, String id) {
        for (Element s : list(c, "services", "service"))
            for (Element rt : Xml.children(s, "requesttype"))
                if (rt.getAttribute("id").equals(id)) return rt;
        return null;
    }

    /** The state with that id; for a null id the first one (where new requests start). */
    private Element state(Element c, String id) {
        List<Element> states = list(c, "states", "state");
        for (Element s : states)
            if (s.getAttribute("id").equals(id)) return s;
        return id == null && !states.isEmpty() ? states.get(0) : null;
    }

    /** One request type with its fields; a card type also carries the state of the device's last request. */
    private StringBuilder requestTypeDetail(StringBuilder b, Element c, Element rt, String dev) {
        String sigla = c.getAttribute("sigla"), id = rt.getAttribute("id");
        boolean card = ((Element) rt.getParentNode()).getAttribute("type").equals("cartao");
        Store.Request last = null;
        for (Store.Request r : store.requestsOf(sigla, dev))
            if (r.typeId.equals(id)) last = r;
        String approved = "", msg = "", pdf = "";
        if (card && last != null) {
            approved = Xml.attr(state(c, last.stateId), "approval");
            String ref = rt.getAttribute("title") + " (n.º " + last.rid + ")";
            if (approved.equals("P")) msg = "O seu pedido de " + ref + " está em análise.";
            if (approved.equals("A")) pdf = rt.getAttribute("pdf");
            if (approved.equals("R")) {
                String why = "";
                for (Store.Entry e : last.history)
                    if (e.type.equals("server")) why = e.description; // the council's last word
                msg = "O seu pedido de " + ref + " foi recusado: " + why;
            }
        }
        boolean ask = "s".equals(rt.getAttribute("consent")) && !"S".equals(store.consentsOf(sigla, dev).get(id));
        Xml.el(b.append("<request>"), "id", id, "title", rt.getAttribute("title"), "color", rt.getAttribute("color"));
        Xml.el(Xml.files(b, rt.getAttribute("icon")), "isauthorization", ask ? "S" : "N",
                "msgauthorization", Xml.text(rt, "authorization"), "currentrequestapprovedtype", approved,
                "resultmsg", msg, "pdfid", pdf);
        b.append("<fields>");
        for (Element f : Xml.children(rt, "field")) {
            String value = "";
            if (card && last != null)
                for (Store.Field v : last.fields)
                    if (v.id.equals(f.getAttribute("id"))) value = String.join(",", v.values);
            Xml.el(b.append("<field>"), "id", f.getAttribute("id"), "title", f.getAttribute("title"), "tag", f.getAttribute("tag"),
                    "type", f.getAttribute("type"), "mandatory", f.getAttribute("mandatory"), "value", value);
            b.append("<options>");
            for (Element o : Xml.children(f, "option"))
                Xml.wrap(b, "option", "id", o.getAttribute("id"), "title", o.getAttribute("title"));
            b.append("</options></field>");
        }
        return b.append("</fields></request>");
    }

    private String createRequest(Element c, String dev, Map<String, String> p) {
        Element rt = requestType(c, p.getOrDefault("type", ""));
        if (rt == null) return "NO NOTFOUND";
        String xml = p.getOrDefault("data", "").trim();
        Document data = Xml.parse(htmlEntities(xml));
        if (data == null) return xml.isEmpty() ? "NO NOXMLDATA" : "NO INVALIDPARSFILE";
        Store.Request r = new Store.Request();
        r.rid = store.nextRid++;
        r.customer = c.getAttribute("sigla");
        r.deviceid = dev;
        r.typeId = rt.getAttribute("id");
        r.title = p.getOrDefault("title", "").isEmpty() ? rt.getAttribute("title") : p.get("title");
        r.lat = p.getOrDefault("lat", "");
        r.lon = p.getOrDefault("lon", "");
        r.description = p.getOrDefault("description", "");
        r.datecreation = Store.now();
        for (Element fe : Xml.children(data.getDocumentElement(), "field")) {
            Store.Field f = new Store.Field();
            f.id = Xml.text(fe, "id");
            f.title = Xml.text(fe, "title");
            f.tag = Xml.text(fe, "tag");
            f.type = Xml.text(fe, "type");
            for (Element v : Xml.children(Xml.child(fe, "values"), "value")) {
                Element file = null;
                for (Element x : Xml.children(v, null))
                    if (x.getTagName().matches("file\\d+")) file = x;
                if (file == null) {
                    f.values.add(v.getTextContent().trim());
                } else { // an attached image: kept as a file the app can load back by id
                    String id = "req" + r.rid + "_" + f.id.replaceAll("\\W", "") + "_" + f.values.size();
                    store.files.put(id, Base64.getMimeDecoder().decode(file.getTextContent().trim()));
                    f.values.add(id);
                }
            }
            r.fields.add(f);
        }
        store.requests.add(r);
        r.stateId = Xml.attr(state(c, null), "id");
        addEntry(c, r, "server", "Pedido registado: " + rt.getAttribute("title") + ".", "Estado");
        return "OK " + r.rid;
    }

    /** The device's requests; moduleid (a service id) limits them to that service's types, a numeric mode to one rid. */
    private void requestList(StringBuilder b, Element c, String dev, String module, String mode) {
        List<String> types = new ArrayList<>();
        for (Element s : list(c, "services", "service"))
            if (s.getAttribute("id").equals(module))
                for (Element rt : Xml.children(s, "requesttype")) types.add(rt.getAttribute("id"));
        b.append("<requests>");
        for (Store.Request r : store.requestsOf(c.getAttribute("sigla"), dev)) {
            if (!types.isEmpty() && !types.contains(r.typeId)) continue;
            if (mode.matches("\\d+") && !mode.equals(String.valueOf(r.rid))) continue;
            Element st = state(c, r.stateId);
            Xml.wrap(b, "request", "rid", String.valueOf(r.rid), "datecreation", r.datecreation,
                    "type", Xml.attr(requestType(c, r.typeId), "title"), "state", Xml.attr(st, "title"),
                    "statecolor", Xml.attr(st, "color"), "lat", r.lat, "lon", r.lon);
        }
        b.append("</requests>");
    }

    private Store.Request ownRequest(String sigla, String dev, String rid) {
        for (Store.Request r : store.requestsOf(sigla, dev))
            if (String.valueOf(r.rid).equals(rid)) return r;
        return null;
    }

    /** Appends a history entry carrying the request's current state. */
    private Store.Entry addEntry(Element c, Store.Request r, String type, String text, String aux) {
        Element st = state(c, r.stateId);
        Store.Entry e = new Store.Entry();
        e.type = type;
        e.description = text;
        e.datacreation = Store.now();
        e.statetitle = Xml.attr(st, "title");
        e.statecolor = Xml.attr(st, "color");
        e.auxtext = aux;
        r.history.add(e);
        return e;
    }

    /** Test scenario: the council moves a request to another state, with a message. */
    boolean changeState(int rid, String stateId, String message) {
        for (Store.Request r : store.requests) {
            Element c = customer(r.customer);
            if (r.rid != rid || state(c, stateId) == null) continue;
            r.stateId = stateId;
            addEntry(c, r, "server", message, "Novo estado");
            return true;
        }
        return false;
    }

    /** A code already saved by the device keeps its guid (a re-sent save updates it). */
    private String saveMoraqui(String sigla, String dev, Map<String, String> p, Document doc) {
        String code = p.getOrDefault("code", "");
        if (code.isEmpty()) return "NO NOXMLDATA";
        List<Store.Moraqui> list = store.moraquisOf(sigla, dev);
        Store.Moraqui m = null;
        for (Store.Moraqui x : list)
            if (x.code.equals(code)) m = x;
        if (m == null) {
            m = new Store.Moraqui();
            m.guid = UUID.randomUUID().toString();
            m.code = code;
            m.order = list.size() + 1;
            list.add(m);
        }
        m.title = p.getOrDefault("title", "");
        m.latitude = p.getOrDefault("latitude", "");
        m.longitude = p.getOrDefault("longitude", "");
        m.validfrom = p.getOrDefault("validfrom", "");
        String qr = Xml.text(Xml.child(doc.getDocumentElement(), "qrcode"), "file");
        try {
            m.qrcode = qr.isEmpty() ? null : Base64.getMimeDecoder().decode(qr);
        } catch (IllegalArgumentException e) {
            m.qrcode = null;
        }
        return "OK " + m.guid;
    }

    private String loadFile(String id) {
        byte[] data = store.files.get(id);
        if (data == null) data = fileBytes(id);
        return data == null ? "NO NOTFOUND" : "OK " + Xml.el(new StringBuilder(), "data", b64(data));
    }

    private byte[] fileBytes(String id) {
        if (!id.matches("[A-Za-z0-9_-]+")) return null;
        File[] found = filesDir.listFiles((dir, name) -> name.startsWith(id + "."));
        try {
            return found == null || found.length == 0 ? null : Files.readAllBytes(found[0].toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }

    // The app writes createrequest's field titles with an HTML escaper, so named HTML entities
    // (e.g. &ccedil;) may appear: they become characters before the XML parser sees them.
    private static final List<String> LATIN1 = List.of(("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf"
            + " laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12"
            + " frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute"
            + " Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN"
            + " szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml"
            + " eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" "));
    private static final Pattern ENTITY = Pattern.compile("&(#?[A-Za-z0-9]+);|&");

    static String htmlEntities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String n = m.group(1), r;
            if (n == null) r = "&amp;";
            else if (n.matches("amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+")) r = m.group();
            else if (LATIN1.contains(n)) r = String.valueOf((char) (160 + LATIN1.indexOf(n)));
            else if (n.equals("euro")) r = "\u20ac";
            else r = "&amp;" + n + ";";
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        return m.appendTail(b).toString();
    }
}
