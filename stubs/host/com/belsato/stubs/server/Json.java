// Stands in for the JSON library of the lock service's REST server (org.json exists only inside the
// Robolectric sandbox). Objects are LinkedHashMap<String,Object>, arrays List<Object>, numbers Long or
// Double. The getters are as lenient as org.json's: numbers may come as text and text as numbers.
package com.belsato.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses a JSON object; an empty body is an empty object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        // A blank or null body gives an empty object here, whereas org.json's JSONObject
        // constructor throws for empty text.
        Json p = new Json(text == null || text.trim().isEmpty() ? "{}" : text);
        Object v = p.value();
        if (p.skip() != p.s.length() || !(v instanceof Map)) {
            throw new IllegalArgumentException("JSON: one object expected");
        }
        return (Map<String, Object>) v;
    }

    /** An object from key/value pairs, in order. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof Map || v instanceof Iterable) {
            boolean map = v instanceof Map;
            b.append(map ? '{' : '[');
            for (Object o : map ? ((Map<?, ?>) v).entrySet() : (Iterable<?>) v) {
                b.append(b.length() > 1 ? "," : "");
                b.append(map ? write(String.valueOf(((Map.Entry<?, ?>) o).getKey())) + ":" + write(((Map.Entry<?, ?>) o).getValue()) : write(o));
            }
            return b.append(map ? '}' : ']').toString();
        }
        if (v == null || v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        b.append('"');
        for (char c : v.toString().toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    public static String str(Map<String, Object> m, String key, String dflt) {
        Object v = m.get(key);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return v == null ? dflt : v.toString();
    }

    public static int integer(Map<String, Object> m, String key, int dflt) {
        return (int) dbl(m, key, dflt);
    }

    public static double dbl(Map<String, Object> m, String key, double dflt) {
        Object v = m.get(key);
        try {
            return v instanceof Number ? ((Number) v).doubleValue() : v instanceof String ? Double.parseDouble(((String) v).trim()) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private boolean next(char c) {
        boolean here = skip() < s.length() && s.charAt(i) == c;
        i += here ? 1 : 0;
        return here;
    }

    private void expect(char c) {
        if (!next(c)) {
            throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
        }
    }

    private Object value() {
        if (next('{') || next('[')) {
            boolean map = s.charAt(i - 1) == '{';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> a = new ArrayList<>();
            if (!next(map ? '}' : ']')) {
                do {
                    if (map) {
                        // Keys must be double-quoted here; org.json also accepts single-quoted and
                        // unquoted keys.
                        expect('"');
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } else {
                        a.add(value());
                    }
                } while (next(','));
                expect(map ? '}' : ']');
            }
            return map ? m : a;
        }
        if (next('"')) {
            return string();
        }
        // A JSON null is stored as Java null, whereas org.json stores its JSONObject.NULL sentinel
        // in its place.
        for (Object lit : new Object[] {true, false, null}) {
            if (s.startsWith(String.valueOf(lit), i)) {
                i += String.valueOf(lit).length();
                return lit;
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String num = s.substring(start, i);
        if (num.isEmpty()) {
            throw new IllegalArgumentException("JSON: value expected at " + i);
        }
        return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
    }

    /** The rest of a string whose opening quote has been read. */
    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c; i < s.length() && (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\' || i >= s.length()) {
                b.append(c);
            } else if (s.charAt(i) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 5;
            } else {
                char e = s.charAt(i++);
                b.append("nrtbf".indexOf(e) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(e)) : e);
            }
        }
        if (s.charAt(i - 1) != '"') {
            throw new IllegalArgumentException("JSON: unterminated string");
        }
        return b.toString();
    }
}
