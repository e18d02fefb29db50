// Stand-in for Bukkit's ConfigurationSection with Bukkit's rules: dotted paths into nested sections,
// keys kept as strings in file order, set(path, null) removes, getInt/getLong only from numbers,
// getBoolean only from booleans, getString from any scalar, the default when absent.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * The deep flag is ignored and only this section's own keys come back, while Bukkit adds
     * nested paths when it is true.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map<?, ?> m ? new ConfigurationSection().fill(m) : value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof ConfigurationSection)) {
            if (value == null) return;
            map.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) map.get(head)).set(path.substring(dot + 1), value);
    }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public String getString(String path, String def) { Object v = get(path); return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public boolean isString(String path) { return get(path) instanceof String; }
    public boolean isInt(String path) { return get(path) instanceof Integer; }

    protected ConfigurationSection fill(Map<?, ?> values) {
        values.forEach((k, v) -> map.put(String.valueOf(k), v instanceof Map<?, ?> m ? new ConfigurationSection().fill(m) : v));
        return this;
    }
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
