// Stand-in for Firebase Realtime Database: the process-wide in-memory tree, ordering, value conversion and listener delivery.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionType;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/** Stored nodes are String, Long, Double, Boolean or a TreeMap ordered by {@link #KEYS}; they are never mutated once built. */
final class Store {
    static final Object LOCK = new Object();
    /** Test hook: when set, deliveries run through it instead of the main looper. */
    static Executor poster;
    private static Object root;
    /**
     * The .info branch always reports connected as true and serverTimeOffset as 0 in this stub,
     * unlike Firebase, where connected follows the client's link to the server and the offset is
     * estimated from it.
     */
    private static final Map<String, Object> INFO = new TreeMap<>(Map.of(".info", new TreeMap<>(Map.of("connected", true, "serverTimeOffset", 0L))));
    private static final List<Reg> regs = new ArrayList<>();

    private Store() {}

    // ---- paths and ordering ----

    static List<String> parse(String path) {
        if (path == null) throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            boolean info = out.isEmpty() && s.equals(".info");
            if (!info && !validKey(s)) throw new DatabaseException("Invalid Firebase Database path: " + path
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            out.add(s);
        }
        return out;
    }

    static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return List.copyOf(out);
    }

    private static boolean validKey(String k) {
        for (char c : k.toCharArray()) if (".#$[]/".indexOf(c) >= 0 || c < 32 || c == 127) return false;
        return true;
    }

    static Integer intKey(String k) {
        int n = k.length(), i = k.startsWith("-") ? 1 : 0;
        if (n == i || n - i > 10 || (k.charAt(i) == '0' && n > 1)) return null;
        for (int j = i; j < n; j++) if (k.charAt(j) < '0' || k.charAt(j) > '9') return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean b) return b ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long x && b instanceof Long y) return Long.compare(x, y);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    // ---- the tree (persistent: every write copies the maps along its path) ----

    static Object get(Object node, List<String> path) {
        for (String k : path) {
            if (!(node instanceof Map<?, ?> m)) return null;
            node = m.get(k);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map<?, ?> old) m.putAll((Map<String, Object>) old);
        Object c = put(m.get(path.get(i)), path, i + 1, value);
        if (c == null) m.remove(path.get(i)); else m.put(path.get(i), c);
        return m.isEmpty() ? null : m;
    }

    static Object read(List<String> path) {
        synchronized (LOCK) {
            return !path.isEmpty() && path.get(0).equals(".info") ? get(INFO, path) : get(root, path);
        }
    }

    static void write(List<String> path, Object value) {
        Map<List<String>, Object> one = new LinkedHashMap<>();
        one.put(path, value);
        write(one);
    }

    /** Writes already-normalized values at absolute paths, lets the feed server add its writes, then schedules the listeners they touch. */
    static void write(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
                if (!w.getKey().isEmpty() && w.getKey().get(0).equals(".info")) continue;
                root = put(root, w.getKey(), 0, w.getValue());
            }
            FeedServer.afterWrite(writes.keySet());
            for (Reg r : new ArrayList<>(regs)) {
                for (List<String> p : writes.keySet()) if (related(r.query.path, p)) { schedule(r); break; }
            }
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- normalizing written values ----

    static Object num(Number n) {
        if (n instanceof Double || n instanceof Float || n instanceof BigDecimal) {
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) <= 9.007199254740992E15 ? (Object) (long) d : (Object) d;
        }
        return n.longValue();
    }

    /** Turns any written value into stored form; {@code cur} is the value now at the same place (for server values). */
    @SuppressWarnings("unchecked")
    static Object norm(Object v, Object cur) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number n) return num(n);
        // A Character or an enum becomes its toString() text here, unlike Firebase, which rejects
        // a Character and writes an enum by its name(); the two differ when an enum overrides
        // toString.
        if (v instanceof Character || v instanceof Enum<?>) return v.toString();
        if (v instanceof Map<?, ?> m) {
            if (m.size() == 1 && m.containsKey(".sv")) return server(m.get(".sv"), cur);
            TreeMap<String, Object> out = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // A key of any type is turned into text here, unlike Firebase, which rejects a Map
                // with non-String keys.
                String k = String.valueOf(e.getKey());
                if (!validKey(k)) throw new DatabaseException("Invalid key: " + k + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                Object c = norm(e.getValue(), cur instanceof Map<?, ?> cm ? cm.get(k) : null);
                if (c != null) out.put(k, c);
            }
            return out.isEmpty() ? null : out;
        }
        // Arrays are written like Lists here, as objects keyed "0", "1" and so on, unlike
        // Firebase, which refuses to serialize arrays.
        if (v instanceof Collection<?> || v.getClass().isArray()) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (v instanceof Collection<?> c) { int i = 0; for (Object o : c) m.put(String.valueOf(i++), o); }
            else for (int i = 0; i < Array.getLength(v); i++) m.put(String.valueOf(i), Array.get(v, i));
            return norm(m, cur);
        }
        try {
            return norm(MAPPER.convertValue(v, Map.class), cur);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to serialize " + v.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    private static Object server(Object sv, Object cur) {
        if ("timestamp".equals(sv)) return System.currentTimeMillis();
        if (sv instanceof Map<?, ?> m && m.get("increment") instanceof Number d) {
            Number base = cur instanceof Number n ? n : 0L;
            if (base instanceof Long a && d instanceof Long b) return a + b;
            return num(base.doubleValue() + d.doubleValue());
        }
        throw new DatabaseException("Unknown server value: " + sv);
    }

    // ---- reading values back ----

    /** What getValue() returns: fresh Map (in the node's order) / List for array-like keys / leaf. */
    static Object plain(Object node) {
        if (!(node instanceof Map<?, ?> m)) return node;
        int max = -1;
        boolean array = true;
        for (Object k : m.keySet()) {
            Integer i = intKey((String) k);
            if (i == null || i < 0) { array = false; break; }
            max = Math.max(max, i);
        }
        if (array && max < 2 * m.size()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i <= max; i++) l.add(plain(m.get(String.valueOf(i))));
            return l;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, c) -> out.put((String) k, plain(c)));
        return out;
    }

    private static DatabaseException mismatch(Object node, Class<?> cls) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + cls.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> cls) {
        if (node == null) return null;
        Class<?> c = java.lang.invoke.MethodType.methodType(cls).wrap().returnType();
        Object r;
        if (c == Object.class) r = plain(node);
        else if (c == String.class || c == Boolean.class) {
            if (!c.isInstance(node)) throw mismatch(node, cls);
            r = node;
        } else if (Number.class.isAssignableFrom(c)) {
            if (!(node instanceof Number n)) throw mismatch(node, cls);
            // A number outside the target type's range is silently narrowed by intValue, longValue
            // and the like in this stub, unlike Firebase, which throws a DatabaseException for an
            // int or long request whose value does not fit.
            if (c == Integer.class) r = n.intValue();
            else if (c == Double.class) r = n.doubleValue();
            else if (c == Float.class) r = n.floatValue();
            else if (c == Short.class) r = n.shortValue();
            else if (c == Byte.class) r = n.byteValue();
            else if (c == Long.class) r = n.longValue();
            else r = n;
        } else if (Map.class.isAssignableFrom(c)) {
            if (!(node instanceof Map<?, ?> m)) throw mismatch(node, cls);
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put((String) k, plain(v)));
            r = out;
        } else if (Collection.class.isAssignableFrom(c)) {
            Object p = plain(node);
            if (p instanceof Map<?, ?> m) p = new ArrayList<>(m.values());
            if (!(p instanceof List<?>)) throw mismatch(node, cls);
            r = p;
        } else {
            if (!(node instanceof Map<?, ?>)) throw mismatch(node, cls);
            try {
                r = MAPPER.convertValue(node, c);
            } catch (IllegalArgumentException e) {
                throw new DatabaseException("Failed to convert value to " + cls.getName() + ": " + e.getMessage(), e);
            }
        }
        return (T) r;
    }

    // ---- POJO mapping: public getters/setters/fields, keys spelled like the field when one matches ignoring case ----

    static final ObjectMapper MAPPER = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.GETTER, Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.IS_GETTER, Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.SETTER, Visibility.PUBLIC_ONLY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .propertyNamingStrategy(new FieldSpelling())
            .addModule(new SimpleModule().setDeserializerModifier(new ListsFromObjects()))
            .build();

    private static final class FieldSpelling extends PropertyNamingStrategy {
        @Override
        public String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod m, String name) {
            return spell(m.getDeclaringClass(), name);
        }

        @Override
        public String nameForSetterMethod(MapperConfig<?> config, AnnotatedMethod m, String name) {
            return spell(m.getDeclaringClass(), name);
        }

        private static String spell(Class<?> k, String name) {
            for (Class<?> t = k; t != null && t != Object.class; t = t.getSuperclass())
                for (Field f : t.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(name)) return f.getName();
            return name;
        }
    }

    /** Lets a List or array property be read from an object with keys "0", "1", ... (how lists are stored). */
    private static final class ListsFromObjects extends BeanDeserializerModifier {
        @Override
        public JsonDeserializer<?> modifyCollectionDeserializer(DeserializationConfig c, CollectionType t, BeanDescription b, JsonDeserializer<?> d) {
            return new ObjectAsList(d, t);
        }

        @Override
        public JsonDeserializer<?> modifyArrayDeserializer(DeserializationConfig c, ArrayType t, BeanDescription b, JsonDeserializer<?> d) {
            return new ObjectAsList(d, t);
        }
    }

    private static final class ObjectAsList extends DelegatingDeserializer {
        private final JavaType type;

        ObjectAsList(JsonDeserializer<?> d, JavaType type) {
            super(d);
            this.type = type;
        }

        @Override
        protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> d) {
            return new ObjectAsList(d, type);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (!p.hasToken(JsonToken.START_OBJECT)) return super.deserialize(p, ctxt);
            Map<?, ?> m = ctxt.readValue(p, LinkedHashMap.class);
            TreeMap<String, Object> sorted = new TreeMap<>(KEYS);
            m.forEach((k, v) -> sorted.put(String.valueOf(k), v));
            Object list = plain(sorted);
            if (list instanceof Map<?, ?> mm) list = new ArrayList<>(mm.values());
            return MAPPER.convertValue(list, type);
        }
    }

    // ---- push ids: 8 chars of time, 12 of randomness bumped within a millisecond; sort in creation order ----

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastTime = -1;

    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        int i = 11;
        if (now > lastTime) {
            lastTime = now;
            i = -1;
        } else {
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++; else lastTime++;
        }
        if (i < 0) for (int j = 0; j < 12; j++) lastRandom[j] = RANDOM.nextInt(j == 0 ? 32 : 64);
        char[] id = new char[20];
        long t = lastTime;
        for (int j = 7; j >= 0; j--, t /= 64) id[j] = PUSH_CHARS.charAt((int) (t % 64));
        for (int j = 0; j < 12; j++) id[8 + j] = PUSH_CHARS.charAt(lastRandom[j]);
        return new String(id);
    }

    // ---- listeners ----

    static final class Reg {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true, pending, delivered;
        Object last;

        Reg(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    static void add(Query q, ValueEventListener l, boolean once) {
        if (l == null) throw new NullPointerException("listener must not be null");
        synchronized (LOCK) {
            Reg r = new Reg(q, l, once);
            regs.add(r);
            schedule(r);
        }
    }

    static void remove(Query q, ValueEventListener l) {
        synchronized (LOCK) {
            for (Reg r : new ArrayList<>(regs)) {
                if (r.listener == l && r.query.path.equals(q.path)) {
                    r.active = false;
                    regs.remove(r);
                }
            }
        }
    }

    private static void schedule(Reg r) {
        if (r.pending) return;
        r.pending = true;
        post(() -> deliver(r));
    }

    private static void deliver(Reg r) {
        Object v;
        synchronized (LOCK) {
            r.pending = false;
            if (!r.active) return;
            v = r.query.apply(read(r.query.path));
            if (r.delivered && Objects.equals(v, r.last)) return;
            r.delivered = true;
            r.last = v;
            if (r.once) {
                r.active = false;
                regs.remove(r);
            }
        }
        r.listener.onDataChange(new DataSnapshot(r.query.getRef(), v));
    }

    static void post(Runnable r) {
        if (poster != null) poster.execute(r);
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
