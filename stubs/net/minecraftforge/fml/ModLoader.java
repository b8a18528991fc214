// Stand-in for Forge's mod loader: finds the mods on the class path by their META-INF/mods.toml,
// constructs them, registers their event subscribers, loads their configs and, on the client,
// collects their key mappings. Optional mods installed beside them are listed by id.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Only mods.toml files found on the class path are read, and the ids passed as installed are
 * listed without being constructed.
 */
public final class ModLoader {
    private ModLoader() {
    }

    public static void load(Dist dist, Path gameDir, String... installedMods) throws IOException, ReflectiveOperationException, URISyntaxException {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL modsToml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            // The classes counted as a mod's are all those under the folder holding META-INF, so
            // this only works when mods.toml sits in a directory; a jar URL makes Path.of throw,
            // unlike Forge, which reads mods from jars.
            List<Class<?>> classes = classesInRoot(Path.of(modsToml.toURI()).getParent().getParent(), loader);
            for (Config mod : toml.<List<Config>>get("mods")) {
                ModContainer container = new ModContainer(mod.get("modId"), new DefaultArtifactVersion(mod.get("version")));
                ModList.get().add(container);
                construct(container, classes);
            }
        }
        // As Forge lists a mod's jar in mods/; the stand-in has no jar to read a version from.
        for (String modId : installedMods) {
            ModList.get().add(new ModContainer(modId, new DefaultArtifactVersion("0")));
        }
        for (ModContainer container : ModList.get().containers()) {
            for (ModConfig config : container.configs) {
                // SERVER configs are never loaded here, unlike Forge, which loads them from the
                // world's serverconfig folder when a server starts.
                if (config.getType() == ModConfig.Type.COMMON || config.getType() == ModConfig.Type.CLIENT && dist.isClient()) {
                    config.load(FMLPaths.CONFIGDIR.get());
                }
            }
            if (dist.isClient()) {
                container.getEventBus().post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_.keyMappings));
            }
        }
    }

    // What Forge's config watcher does when the files change on disk.
    public static void reloadConfigs() {
        ModList.get().containers().forEach(container -> container.configs.forEach(ModConfig::reload));
    }

    private static void construct(ModContainer container, List<Class<?>> classes) throws ReflectiveOperationException {
        ModLoadingContext.get().setActiveContainer(container);
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(container.getModId())) {
                type.getConstructor().newInstance();
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(container.getModId())
                    && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(type);
            }
        }
    }

    // Classes are loaded without initialising them, so only the annotations are read.
    private static List<Class<?>> classesInRoot(Path root, ClassLoader loader) throws IOException, ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
            }
        }
        return classes;
    }
}
