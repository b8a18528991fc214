// Stand-in for Forge's ModConfig: a mod's config spec and its file under the config folder.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedFileConfig file;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    // Opens the file, creating it when missing, sets it on the spec and posts Loading.
    public void load(Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file = CommentedFileConfig.builder(configDir.resolve(fileName)).sync().build();
        read(new ModConfigEvent.Loading(this));
    }

    // Forge's file watcher: reads the file again, sets it again and posts Reloading.
    public void reload() {
        read(new ModConfigEvent.Reloading(this));
    }

    private void read(ModConfigEvent event) {
        file.load();
        spec.setConfig(file);
        container.getEventBus().post(event);
    }

    public enum Type { CLIENT, COMMON, SERVER }
}
