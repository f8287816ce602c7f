/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.infrastructure.data_structures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A legacy object in its text form: a bracketed set with an optional name and named fields (a ":"
 * after a blank or a bracket starts a field name), each field holding a value or a nested set,
 * e.g. {@code (host1 :color (blue) :sic (:name ("cn=x")))}.
 */
public class Fwset {

    private final String name;
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    private Fwset(String name) {
        this.name = name;
    }

    public static Fwset fromString(String text) {
        return new Parser(text).set();
    }

    public String getName() {
        return name;
    }

    /** The value found by following the field names of the path, or null when there is none. */
    public String getString(String[] path) {
        Object value = this;
        for (String field : path) {
            if (!(value instanceof Fwset)) {
                return null;
            }
            value = ((Fwset) value).fields.get(field);
        }
        return value == null ? null : value.toString();
    }

    /** The text form again. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(");
        if (name != null) {
            text.append(name);
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            text.append(text.length() > 1 ? " " : "").append(':').append(field.getKey()).append(' ');
            text.append(value instanceof Fwset ? value.toString() : "(" + value + ")");
        }
        return text.append(')').toString();
    }

    /** Reads the text form: brackets, ":field" names, quoted or bare values. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<String>();
        private int pos;

        Parser(String source) {
            int i = 0;
            while (i < source.length()) {
                char c = source.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == ':') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '"') {
                    int end = source.indexOf('"', i + 1);
                    end = end < 0 ? source.length() : end;
                    tokens.add(source.substring(i, Math.min(end + 1, source.length())));
                    i = end + 1;
                } else {
                    int start = i;
                    while (i < source.length() && "()".indexOf(source.charAt(i)) < 0
                            && !Character.isWhitespace(source.charAt(i))) {
                        i++;
                    }
                    tokens.add(source.substring(start, i));
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : ")";
        }

        private String next() {
            String token = peek();
            pos++;
            return token;
        }

        Fwset set() {
            if ("(".equals(peek())) {
                next();
            }
            StringBuilder name = new StringBuilder();
            while (!":".equals(peek()) && !")".equals(peek())) {
                name.append(name.length() > 0 ? " " : "").append(unquote(next()));
            }
            Fwset set = new Fwset(name.length() > 0 ? name.toString() : null);
            while (":".equals(peek())) {
                next();
                String field = next();
                set.fields.put(field, value());
            }
            next();
            return set;
        }

        private Object value() {
            if (!"(".equals(peek())) {
                return unquote(next());
            }
            int start = pos;
            next();
            if (":".equals(peek())) {
                pos = start;
                return set();
            }
            StringBuilder text = new StringBuilder();
            while (!")".equals(peek())) {
                if ("(".equals(peek())) {
                    pos = start;
                    return set();
                }
                text.append(text.length() > 0 ? " " : "").append(unquote(next()));
            }
            next();
            return text.toString();
        }

        private static String unquote(String token) {
            return token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")
                    ? token.substring(1, token.length() - 1) : token;
        }
    }
}
