// Part of the host platform stand-in: its settings, the registration files of the parts, the entity types, and what it shows.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Host {
    private static Properties settings;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final List<String> SHOWN = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final Map<String, Class<?>> KINDS = Map.of("text", String.class, "int", Integer.class, "long", Long.class,
            "decimal", BigDecimal.class, "bool", Boolean.class, "date", Date.class);

    private Host() {
    }

    /** host.properties, then each registration file that it names. */
    public static synchronized Properties settings() {
        if (settings == null) {
            Properties p = new Properties();
            read(p, "host.properties");
            for (String name : p.getProperty("registrations", "").split(",")) {
                if (!name.trim().isEmpty()) {
                    read(p, name.trim());
                }
            }
            settings = p;
        }
        return settings;
    }

    private static void read(Properties p, String resource) {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    public static String setting(String key) {
        return settings().getProperty(key);
    }

    /** The class names registered under a key, e.g. op.scp_check.audit. */
    public static List<String> registered(String key) {
        String v = setting(key);
        List<String> list = new ArrayList<>();
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    /** Creates the plug-ins registered under a key. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> plugins(String key) {
        List<T> list = new ArrayList<>();
        for (String cls : registered(key)) {
            list.add((T) instantiate(cls));
        }
        return list;
    }

    public static Object instantiate(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    /** The key under which an entity's bills are stored (entities read under two keys share one store). */
    public static String canonical(String entity) {
        String alias = setting("alias." + entity);
        return alias == null ? entity : alias;
    }

    /** The type of an entity; a new one learns its fields from the bills already stored under the entity. */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = entity.startsWith("bd_") || entity.startsWith("bos_") ? new BasedataEntityType(entity) : new BillEntityType(entity);
            TYPES.put(entity, type);
            declare(entity, type);
            for (kd.bos.dataentity.entity.DynamicObject bill : Store.all(entity)) {
                Store.learn(type, bill);
            }
        }
        return type;
    }

    /** Whether the part declares the fields of a form (fields.<form>...): then it has those fields alone, besides those its stored bills hold. */
    public static boolean declares(String entity) {
        String prefix = "fields." + entity;
        return settings().stringPropertyNames().stream().anyMatch(k -> k.equals(prefix) || k.startsWith(prefix + "."));
    }

    /**
     * The fields a part declares for a form: fields.<form>=<field>:<type>,... on the head, fields.<form>.<entry>=...
     * on an entry's rows, fields.<form>.<entry>.<subentry>=... on a sub-entry's; a type is text, int, long, decimal,
     * bool, date, the base-data entity a field refers to, or multi:<entity> for several references.
     */
    private static void declare(String entity, DynamicObjectType type) {
        String prefix = "fields." + entity;
        for (String key : new TreeSet<>(settings().stringPropertyNames())) {
            if (!key.equals(prefix) && !key.startsWith(prefix + ".")) {
                continue;
            }
            DynamicObjectType holder = type;
            for (String entry : key.substring(prefix.length()).split("\\.")) {
                if (!entry.isEmpty()) {
                    holder.registerEntry(entry, holder.entryType(entry));
                    holder = holder.entryType(entry);
                }
            }
            for (String field : list(setting(key))) {
                String[] nameType = field.split(":", 2);
                String kind = nameType[1];
                Class<?> value = KINDS.get(kind);
                DynamicProperty p = value != null ? new DynamicProperty(nameType[0])
                        : kind.startsWith("multi:") ? new MulBasedataProp(nameType[0]) : new BasedataProp(nameType[0]);
                p.setPropertyType(value);
                if (p instanceof BasedataProp) {
                    ((BasedataProp) p).setBaseEntityId(kind);
                } else if (p instanceof MulBasedataProp) {
                    ((MulBasedataProp) p).setBaseEntityId(kind.substring("multi:".length()));
                }
                holder.addProperty(p);
            }
        }
    }

    /** The types made so far for the entities that share this entity's store. */
    static synchronized List<MainEntityType> sharing(String entity) {
        List<MainEntityType> list = new ArrayList<>();
        TYPES.forEach((k, t) -> {
            if (canonical(k).equals(canonical(entity))) {
                list.add(t);
            }
        });
        return list;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static void seenId(long id) {
        IDS.accumulateAndGet(id, Math::max);
    }

    /** Records what the host shows to the user; the launcher prints it after each step. */
    public static synchronized void show(String kind, Object detail) {
        SHOWN.add(kind + ": " + Json.text(detail));
    }

    public static synchronized List<String> takeShown() {
        List<String> list = new ArrayList<>(SHOWN);
        SHOWN.clear();
        return list;
    }

    public static synchronized List<String> shown() {
        return new ArrayList<>(SHOWN);
    }

    /** Forgets all data, types and output: a fresh host. */
    public static synchronized void reset() {
        TYPES.clear();
        SHOWN.clear();
        Store.clear();
        Outside.clear();
        Convert.clear();
        kd.bos.servicehelper.workflow.WorkflowServiceHelper.clear();
        Session.reset();
        Forms.clear();
        IDS.set(1_000_000L);
    }

    public static List<String> list(String csv) {
        return csv == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(csv.split("\\s*,\\s*")));
    }
}
