// Stand-in replacement of the app's servers for local runs and tests (not the real service).
// The residence-information service: /fidelizar checks an identity against data/residents.json
// and issues a token plus an SMS code (printed to the console instead of sent), /validar checks
// that code (three failures block the token) and links the device to the identity, /informar
// returns the linked identity's residence data. Bare JSON replies carrying a status.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class ResidenceService {
    private static final int MAX_FAILURES = 3;
    private final Store store;
    private final List<Map<String, Object>> residents = new ArrayList<>();
    private final int validade;
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    ResidenceService(File dataDir, Store store) throws IOException {
        this.store = store;
        Map<String, Object> data = Json.object(Files.readString(new File(dataDir, "residents.json").toPath()));
        for (Object o : (List<Object>) data.getOrDefault("residents", new ArrayList<>()))
            residents.add((Map<String, Object>) o);
        validade = Integer.parseInt(Json.str(data.getOrDefault("validade", 10L)));
    }

    /** A request field; keys are compared without case and '_' (data_nascimento = dataNascimento). */
    private static String field(Map<String, String> f, String key) { return f.getOrDefault(key, "").trim(); }

    private static Map<String, String> fields(String body) {
        try {
            return Json.leaves(Json.parse(body), new LinkedHashMap<>(), null);
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private static String s(Map<String, Object> m, String k) { return m.get(k) == null ? "" : Json.str(m.get(k)); }

    String fidelizar(String body) {
        Map<String, String> f = fields(body);
        String bi = field(f, "bilheteidentidade"), eleitor = field(f, "numeroeleitor"), grupo = field(f, "numerogrupo");
        String birth = field(f, "datanascimento");
        Map<String, Object> who = null;
        for (Map<String, Object> r : residents) {
            boolean byBi = !bi.isEmpty() && bi.equalsIgnoreCase(s(r, "bi"));
            boolean byVoter = bi.isEmpty() && !eleitor.isEmpty() && eleitor.equals(s(r, "eleitor"))
                    && (grupo.isEmpty() || grupo.equals(s(r, "grupo")));
            if ((byBi || byVoter) && sameDay(birth, s(r, "nascimento"))) who = r;
        }
        if (who == null)
            return Json.write(Json.obj("status", 404, "token", "", "validade", validade,
                    "message", "Os dados indicados não correspondem a nenhum eleitor recenseado."));
        Store.Session t = new Store.Session();
        t.token = UUID.randomUUID().toString();
        t.bi = s(who, "bi");
        t.deviceId = field(f, "deviceid");
        t.code = 100000 + random.nextInt(900000);
        t.expires = System.currentTimeMillis() + validade * 60_000L;
        synchronized (store) {
            store.sessions.put(t.token, t);
            store.lastSms = String.valueOf(t.code);
        }
        System.out.println("[SMS] Para " + s(who, "telefone") + ": o seu código de validação é " + t.code
                + " (válido " + validade + " minutos).");
        return Json.write(Json.obj("status", 200, "token", t.token, "validade", validade));
    }

    /** Birth dates travel as epoch seconds of a day picked on the device: compared by calendar day. */
    private static boolean sameDay(String seconds, String isoDate) {
        try {
            long sec = (long) Double.parseDouble(seconds);
            LocalDate want = LocalDate.parse(isoDate);
            Instant at = Instant.ofEpochSecond(sec);
            return want.equals(LocalDate.ofInstant(at, ZoneOffset.UTC))
                    || want.equals(LocalDate.ofInstant(at.plusSeconds(12 * 3600), ZoneOffset.UTC))
                    || want.equals(LocalDate.ofInstant(at, ZoneId.systemDefault()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    String validar(String body) {
        Map<String, String> f = fields(body);
        String code = field(f, "code");
        synchronized (store) {
            Store.Session t = store.sessions.get(field(f, "token"));
            if (t == null || t.used)
                return Json.write(Json.obj("status", 404, "message", "Pedido de validação desconhecido."));
            if (System.currentTimeMillis() > t.expires)
                return Json.write(Json.obj("status", 410, "message", "O código expirou. Peça um novo código."));
            if (t.failures >= MAX_FAILURES)
                return Json.write(Json.obj("status", 429, "message", "Demasiadas tentativas. Peça um novo código."));
            if (!code.equals(String.valueOf(t.code))) {
                t.failures++;
                return Json.write(Json.obj("status", 401, "message", "Código errado.",
                        "tentativas", MAX_FAILURES - t.failures));
            }
            t.used = true;
            String dev = field(f, "deviceid");
            store.residences.put(dev.isEmpty() ? t.deviceId : dev, t.bi);
            return Json.write(Json.obj("status", 200, "message", "Identidade validada."));
        }
    }

    @SuppressWarnings("unchecked")
    String informar(String body) {
        Map<String, String> f = fields(body);
        String bi;
        synchronized (store) { bi = store.residences.get(field(f, "deviceid")); }
        Map<String, Object> who = null;
        for (Map<String, Object> r : residents)
            if (s(r, "bi").equals(bi)) who = r;
        if (who == null)
            return Json.write(Json.obj("status", 401, "message", "Este dispositivo ainda não foi validado."));
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) who.getOrDefault("dados", Map.of())).entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) e.getValue());
            String v = s(item, "value");
            if ("date".equals(item.get("type")) && v.matches("\\d{4}-\\d{2}-\\d{2}")) // sent as epoch seconds
                item.put("value", String.valueOf(LocalDate.parse(v).atTime(12, 0).toEpochSecond(ZoneOffset.UTC)));
            data.put(e.getKey(), item);
        }
        long ms = System.currentTimeMillis();
        return Json.write(Json.obj("status", 200,
                "query_date", String.format(Locale.ROOT, "%d.%03d", ms / 1000, ms % 1000), "data", data));
    }
}
