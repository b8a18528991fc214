// Stand-in for Forge's ModContainer: a loaded mod's id, version, event bus, extensions and configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public class ModContainer {
    private final ModInfo modInfo;
    private final IEventBus eventBus = IEventBus.create();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();
    final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, ArtifactVersion version) {
        modInfo = new ModInfo(modId, version);
    }

    public String getModId() {
        return modInfo.modId();
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        // Package-private here, where Forge's ModContainer makes registerExtensionPoint public.
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensionPoints.get(point)).map(extension -> point.cast(extension.get()));
    }

    public record ModInfo(String modId, ArtifactVersion getVersion) {
    }
}
