/*
 * Finds which Citizens NPCs carry a model name and reports each NPC's spawn state. Detection first
 * walks the live NPC registry, trying each NPC's metadata store and then any model-like trait
 * through reflection. It then reads Citizens' saves.yml, where the best-scoring key path under
 * each NPC supplies a model, and live results win for the same id. Every candidate passes one
 * normalizer that accepts only short identifier-like text, and reflective or file failures are
 * swallowed, so detection yields partial or empty results instead of throwing.
 */
package fr.nornevia.bmnpcforcereload;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class CitizensBridge {
    /**
     * Metadata keys are tried in this order, and the first whose value normalizes to a model name
     * wins.
     */
    private static final List<String> METADATA_KEYS = List.of(
            "model",
            "model_name",
            "model-name",
            "bettermodel",
            "better_model",
            "bettermodel_model",
            "blueprint",
            "blueprint_name"
    );

    /**
     * Any failure while reaching the registry yields null, which callers treat as a missing NPC.
     */
    public NPC npc(int id) { try { return CitizensAPI.getNPCRegistry().getById(id); } catch (Throwable t) { return null; } }
    public Inspection inspect(int id) {
        NPC npc = npc(id);
        if (npc == null) return new Inspection(false, false, false, "-", null);
        // Spawned counts only when an entity is present, so location stays null for despawned NPCs
        // and chunkLoaded is then false.
        boolean spawned = npc.isSpawned() && npc.getEntity() != null;
        Location location = spawned ? npc.getEntity().getLocation() : null;
        return new Inspection(true, spawned, location != null && location.getChunk().isLoaded(), location == null ? "-" : location.getWorld().getName(), location);
    }

    public List<DetectedNpc> detectConfiguredModels() {
        // Keyed by NPC id with insertion order, so registry order is kept and each id appears
        // once.
        Map<Integer, DetectedNpc> detected = new LinkedHashMap<>();
        try {
            Object registry = CitizensAPI.getNPCRegistry();
            // Works whether the registry is Iterable or only exposes a public iterator() method;
            // null means neither, and the live pass is skipped.
            Iterator<?> iterator = iteratorOf(registry);
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Object value = iterator.next();
                    if (!(value instanceof NPC npc)) continue;
                    Optional<DetectedModel> model = detectModel(npc);
                    model.ifPresent(found -> detected.put(npc.getId(), new DetectedNpc(npc.getId(), safeNpcName(npc), found.model(), found.source())));
                }
            }
        } catch (Throwable ignored) { }
        // putIfAbsent lets saves.yml fill only ids the live pass did not resolve, and those are
        // appended after the live results.
        for (DetectedNpc saved : detectFromCitizensSaves()) detected.putIfAbsent(saved.npcId(), saved);
        return new ArrayList<>(detected.values());
    }

    private List<DetectedNpc> detectFromCitizensSaves() {
        List<DetectedNpc> result = new ArrayList<>();
        try {
            Plugin citizensPlugin = Bukkit.getPluginManager().getPlugin("Citizens");
            if (citizensPlugin == null) return result;
            File savesFile = new File(citizensPlugin.getDataFolder(), "saves.yml");
            if (!savesFile.isFile()) return result;
            YamlConfiguration saves = YamlConfiguration.loadConfiguration(savesFile);
            ConfigurationSection npcRoot = saves.getConfigurationSection("npc");
            if (npcRoot == null) npcRoot = saves.getConfigurationSection("npcs");
            if (npcRoot == null) return result;
            for (String rawId : npcRoot.getKeys(false)) {
                int npcId;
                try {
                    npcId = Integer.parseInt(rawId);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                ConfigurationSection npcSection = npcRoot.getConfigurationSection(rawId);
                if (npcSection == null) continue;
                Optional<SavedCandidate> candidate = findSavedModel(npcSection, "");
                if (candidate.isEmpty()) continue;
                NPC liveNpc = npc(npcId);
                // The display name comes from the live NPC when the id still exists, otherwise
                // npc_<id>, e.g. npc_7.
                String npcName = liveNpc == null ? "npc_" + npcId : safeNpcName(liveNpc);
                SavedCandidate found = candidate.get();
                result.add(new DetectedNpc(npcId, npcName, found.model(), "citizens-saves:" + found.path()));
            }
        } catch (Throwable ignored) { }
        return result;
    }

    /**
     * Depth-first search for the highest-scoring scalar under a section. Nested sections compete
     * with their siblings by score, and on equal scores the first one met is kept because only a
     * strictly higher score replaces it.
     */
    private Optional<SavedCandidate> findSavedModel(ConfigurationSection section, String parentPath) {
        SavedCandidate best = null;
        for (String key : section.getKeys(false)) {
            String path = parentPath.isBlank() ? key : parentPath + "." + key;
            Object value = section.get(key);
            if (value instanceof ConfigurationSection child) {
                Optional<SavedCandidate> nested = findSavedModel(child, path);
                if (nested.isPresent() && (best == null || nested.get().score() > best.score())) best = nested.get();
                continue;
            }
            Optional<String> normalized = normalizeModel(value);
            if (normalized.isEmpty()) continue;
            int score = scoreSavedPath(path, key);
            if (score <= 0) continue;
            SavedCandidate candidate = new SavedCandidate(normalized.get(), path, score);
            if (best == null || candidate.score() > best.score()) best = candidate;
        }
        return Optional.ofNullable(best);
    }

    // Ranks how likely a saves.yml path holds the model name; 0 means not a candidate.
    private int scoreSavedPath(String path, String leafKey) {
        // Underscores and hyphens are dropped before matching, so traits.better_model.model_name
        // becomes traits.bettermodel.modelname and scores 100, while traits.foo.model scores 70
        // and a top-level model key scores 50.
        String normalizedPath = path.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        String normalizedLeaf = leafKey.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        if (normalizedPath.contains("bettermodel")) {
            if (normalizedLeaf.contains("model") || normalizedLeaf.contains("blueprint") || normalizedLeaf.equals("name") || normalizedLeaf.equals("id") || normalizedLeaf.equals("key")) return 100;
            return 90;
        }
        if (normalizedPath.contains("modeltrait") || normalizedPath.contains("modelengine")) return 80;
        if (normalizedLeaf.equals("model") || normalizedLeaf.equals("modelname") || normalizedLeaf.equals("blueprint") || normalizedLeaf.equals("blueprintname")) return normalizedPath.contains("trait") ? 70 : 50;
        return 0;
    }

    /**
     * Metadata wins over traits. Among traits, the order of the trait collection decides which
     * matching trait is read first, and the first trait yielding a value wins.
     */
    private Optional<DetectedModel> detectModel(NPC npc) {
        Optional<DetectedModel> metadata = detectFromMetadata(npc);
        if (metadata.isPresent()) return metadata;

        for (Object trait : traitsOf(npc)) {
            if (trait == null) continue;
            // The fully qualified name is checked, so a package segment containing model or better
            // also qualifies the trait.
            String className = trait.getClass().getName().toLowerCase(Locale.ROOT);
            if (!className.contains("model") && !className.contains("better")) continue;
            Optional<String> model = extractModelValue(trait);
            if (model.isPresent()) return Optional.of(new DetectedModel(model.get(), "trait:" + trait.getClass().getSimpleName()));
        }
        return Optional.empty();
    }

    private Optional<DetectedModel> detectFromMetadata(NPC npc) {
        try {
            // data() is looked up reflectively on the runtime class, and any failure, including a
            // missing method, means no metadata result.
            Object store = npc.getClass().getMethod("data").invoke(npc);
            if (store == null) return Optional.empty();
            for (String key : METADATA_KEYS) {
                Optional<String> model = normalizeModel(invokeMetadataGetter(store, key));
                if (model.isPresent()) return Optional.of(new DetectedModel(model.get(), "metadata:" + key));
            }
        } catch (Throwable ignored) { }
        return Optional.empty();
    }

    /**
     * Tries public get overloads whose first parameter is String, passing the key alone or the key
     * plus a default for the second parameter. The first overload that returns without throwing
     * decides the result, even a null one, and getMethods gives no fixed order.
     */
    private Object invokeMetadataGetter(Object store, String key) {
        for (Method method : store.getClass().getMethods()) {
            if (!method.getName().equals("get")) continue;
            if (method.getParameterCount() < 1) continue;
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes[0] != String.class) continue;
            try {
                if (method.getParameterCount() == 1) return method.invoke(store, key);
                if (method.getParameterCount() == 2) {
                    return method.invoke(store, key, defaultValue(parameterTypes[1]));
                }
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * A Collection is returned as is and any other Iterable is copied into a list; a missing
     * method, a failure or any other return type yields an empty list.
     */
    private Collection<?> traitsOf(NPC npc) {
        try {
            Object value = npc.getClass().getMethod("getTraits").invoke(npc);
            if (value instanceof Collection<?> collection) return collection;
            if (value instanceof Iterable<?> iterable) {
                List<Object> result = new ArrayList<>();
                iterable.forEach(result::add);
                return result;
            }
        } catch (Throwable ignored) { }
        return List.of();
    }

    /**
     * Accessor names are tried in list order, each matched case-insensitively against public
     * no-argument methods that return a value. Only when none yields a model are instance fields
     * whose names contain model or blueprint read, walking up from the runtime class to, but
     * excluding, Object.
     */
    private Optional<String> extractModelValue(Object object) {
        Set<String> preferredNames = new LinkedHashSet<>(List.of(
                "getModel", "model", "getModelName", "modelName",
                "getBlueprint", "blueprint", "getBlueprintName", "blueprintName",
                "getKey", "key"
        ));
        for (String preferredName : preferredNames) {
            for (Method method : object.getClass().getMethods()) {
                if (!method.getName().equalsIgnoreCase(preferredName)) continue;
                if (method.getParameterCount() != 0) continue;
                if (method.getReturnType() == Void.TYPE) continue;
                try {
                    Optional<String> value = normalizeModel(method.invoke(object));
                    if (value.isPresent()) return value;
                } catch (Throwable ignored) { }
            }
        }
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("model") && !name.contains("blueprint")) continue;
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    // Opening a non-public field may fail, and such fields, like throwing
                    // accessors, are skipped.
                    field.setAccessible(true);
                    Optional<String> value = normalizeModel(field.get(object));
                    if (value.isPresent()) return value;
                } catch (Throwable ignored) { }
            }
        }
        return Optional.empty();
    }

    /**
     * Accepts text, enum constants and objects whose class simple name contains key, using their
     * trimmed string form.
     */
    private Optional<String> normalizeModel(Object value) {
        if (value == null) return Optional.empty();
        if (!(value instanceof CharSequence) && !(value instanceof Enum<?>) && !value.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("key")) return Optional.empty();
        String text = String.valueOf(value).trim();
        // Blank text, the literal null in any case, and text over 128 characters are rejected.
        if (text.isBlank() || text.equalsIgnoreCase("null") || text.length() > 128) return Optional.empty();
        // Only letters, digits and _ . / : - are allowed, so mobs/guard_01 passes while guard 01
        // fails on the space.
        if (!text.matches("[A-Za-z0-9_./:-]+")) return Optional.empty();
        return Optional.of(text);
    }

    private Iterator<?> iteratorOf(Object registry) {
        if (registry instanceof Iterable<?> iterable) return iterable.iterator();
        try {
            Object value = registry.getClass().getMethod("iterator").invoke(registry);
            return value instanceof Iterator<?> result ? result : null;
        } catch (Throwable ignored) { return null; }
    }

    private String safeNpcName(NPC npc) {
        try {
            String name = npc.getName();
            return name == null || name.isBlank() ? "npc_" + npc.getId() : name;
        } catch (Throwable ignored) { return "npc_" + npc.getId(); }
    }

    /**
     * Reflective invoke rejects null for a primitive parameter, so each primitive gets its zero
     * value and reference types receive null.
     */
    private Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == Boolean.TYPE) return false;
        if (type == Byte.TYPE) return (byte) 0;
        if (type == Short.TYPE) return (short) 0;
        if (type == Integer.TYPE) return 0;
        if (type == Long.TYPE) return 0L;
        if (type == Float.TYPE) return 0F;
        if (type == Double.TYPE) return 0D;
        if (type == Character.TYPE) return '\0';
        return null;
    }

    /**
     * world is "-" and location is null whenever the NPC is missing or not spawned with an entity.
     */
    public record Inspection(boolean exists, boolean spawned, boolean chunkLoaded, String world, Location location) {}

    /**
     * source names where the model came from: metadata:<key>, trait:<simple class name> or
     * citizens-saves:<dotted path>.
     */
    public record DetectedNpc(int npcId, String npcName, String model, String source) {}

    private record DetectedModel(String model, String source) {}

    private record SavedCandidate(String model, String path, int score) {}
}
