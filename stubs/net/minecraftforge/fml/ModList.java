// Stand-in for Forge's ModList: the mods the loader found, by id.
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Containers are kept in the order ModLoader adds them, keyed by mod id.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Collection<ModContainer> containers() {
        return mods.values();
    }

    void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
