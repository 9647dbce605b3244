// Stand-in replacement of the app's servers for local runs and tests (not the real service).
// Minimal JSON reader/writer: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or
// Double, plus String, Boolean and null.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text == null ? "" : text.trim());
        Object v = p.s.isEmpty() ? null : p.value();
        if (p.i < p.s.length()) throw new IllegalArgumentException("JSON: trailing text at " + p.i);
        return v;
    }

    /** The top object, or an empty map when the text is not a JSON object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        try {
            Object o = parse(text);
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (RuntimeException ignore) { }
        return new LinkedHashMap<>();
    }

    /** Every scalar leaf of a tree keyed by its lower-cased name without '_' (first one wins). */
    @SuppressWarnings("unchecked")
    static Map<String, String> leaves(Object o, Map<String, String> out, String key) {
        if (o instanceof Map)
            ((Map<String, Object>) o).forEach((k, v) -> leaves(v, out, k));
        else if (o instanceof List)
            for (Object x : (List<Object>) o) leaves(x, out, key);
        else if (o != null && key != null)
            out.putIfAbsent(key.toLowerCase().replace("_", ""), str(o));
        return out;
    }

    /** Whole numbers without ".0", so numeric ids and codes read as typed. */
    static String str(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o) && !((Double) o).isInfinite())
            return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    private Object value() {
        ws();
        char c = s.charAt(i);
        Object v;
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            if (!close('{', '}')) do {
                ws(); String k = string(); ws(); expect(':');
                m.put(k, value());
            } while (more('}'));
            v = m;
        } else if (c == '[') {
            List<Object> l = new ArrayList<>();
            if (!close('[', ']')) do l.add(value()); while (more(']'));
            v = l;
        } else if (c == '"') v = string();
        else if (s.startsWith("true", i)) { i += 4; v = Boolean.TRUE; }
        else if (s.startsWith("false", i)) { i += 5; v = Boolean.FALSE; }
        else if (s.startsWith("null", i)) { i += 4; v = null; }
        else {
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + i);
            v = n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }
        ws();
        return v;
    }

    /** Consumes the opening bracket; true (and consumes it) when the closing one follows at once. */
    private boolean close(char open, char end) {
        expect(open); ws();
        if (i < s.length() && s.charAt(i) == end) { i++; return true; }
        return false;
    }

    /** After an item: true on ',', false on the closing bracket. */
    private boolean more(char end) {
        ws();
        if (i < s.length() && s.charAt(i) == ',') { i++; return true; }
        expect(end);
        return false;
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append("nrtbf".indexOf(e) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(e)) : e);
        }
        return b.toString();
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private void expect(char c) {
        if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: expected '" + c + "' at " + i);
        i++;
    }

    @SuppressWarnings("unchecked")
    static String write(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return str(o);
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object x : (List<Object>) o) b.append(b.length() == 0 ? "[" : ",").append(write(x));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return "\"" + b + "\"";
    }

    /** Reply object from key/value pairs: Json.obj("status", 200, "token", t). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }
}
