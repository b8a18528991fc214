/*
 * Checks how the client and server config files are read, corrected and written back, using one
 * load of the mod into a temporary game directory. The client file is written before loading, so
 * the very first read already meets an out-of-range value and an upper-case mode. Later tests
 * rewrite the files and reload them either through the mod loader or through the config classes'
 * own reload calls.
 */
package org.solrovex.gd656peek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir
    static Path gameDir;
    static Path clientFile;
    static Path serverFile;

    @BeforeAll
    static void load() throws Exception {
        clientFile = gameDir.resolve("config/gd656peek-client.toml");
        serverFile = gameDir.resolve("config/gd656peek-server.toml");
        Files.createDirectories(clientFile.getParent());
        // 45 lies above the allowed range and "TOGGLE" is upper case; the first read clamps the
        // angle to 30 and still reads the mode as toggle.
        Files.writeString(clientFile, "leanAngle = 45\npeekInputMode = \"TOGGLE\"\n");
        ModLoader.load(Dist.CLIENT, gameDir);
    }

    @Test
    void clientConfigIsCorrectedBakedAndReloaded() throws Exception {
        assertEquals(30.0, Config.leanAngle);
        assertTrue(Config.isToggleMode());
        // The corrected value is also written back to the file.
        assertTrue(Files.readString(clientFile).contains("leanAngle = 30.0"));

        // An unrecognised mode falls back to the non-toggle mode.
        Files.writeString(clientFile, "leanAngle = 20.0\npeekInputMode = \"sideways\"\n");
        ModLoader.reloadConfigs();
        assertEquals(20.0, Config.leanAngle);
        assertFalse(Config.isToggleMode());

        Files.writeString(clientFile, "leanAngle = 25.0\npeekInputMode = \"toggle\"\n");
        // reloadFromDisk returns true on a successful read, without going through the mod loader.
        assertTrue(Config.reloadFromDisk());
        assertEquals(25.0, Config.leanAngle);
        assertTrue(Config.isToggleMode());
    }

    @Test
    void serverReloadClampsDefaultsWrongTypesAndWritesTheFileBack() throws Exception {
        // Each line exercises one correction: offset 5 clamps to 3, a string where a boolean
        // belongs falls back to the default true, a negative duration clamps to 0, and a valid
        // interval is kept.
        Files.writeString(serverFile, "playerLateralOffset = 5\nkeyPeekEnabled = \"yes\"\npeekDurationSeconds = -1.0\npeekIntervalSeconds = 0.5\n");
        assertTrue(ServerConfig.reloadFromDisk());
        assertEquals(3.0, ServerConfig.playerLateralOffset);
        assertTrue(ServerConfig.keyPeekEnabled);
        assertEquals(0.0, ServerConfig.peekDurationSeconds);
        assertEquals(0.5, ServerConfig.peekIntervalSeconds);
        CommentedConfig written = new TomlParser().parse(Files.readString(serverFile));
        assertEquals(3.0, written.<Double>get("playerLateralOffset"));
        assertEquals(true, written.get("keyPeekEnabled"));
        assertEquals(0.0, written.<Double>get("peekDurationSeconds"));
        // A key missing from the file is written back with its default value.
        assertEquals(true, written.get("betterPeekModelEnabled"));
    }

    @Test
    void serverStartMigratesTheLegacyWorldConfigOnlyWithoutAGlobalOne() throws Exception {
        Path world = gameDir.resolve("saves/world");
        Files.createDirectories(world.resolve("serverconfig"));
        // The legacy per-world file holds 1.5, so its value can be told apart from the global
        // file's.
        Files.writeString(world.resolve("serverconfig/gd656peek-server.toml"), "playerLateralOffset = 1.5\n");
        // The global file that the mod's loading created doesn't stop the first migration.
        new MinecraftServer(world).start();
        assertEquals(1.5, ServerConfig.playerLateralOffset);

        // Once a global file with its own value exists, that value is used rather than the world
        // file's.
        Files.writeString(serverFile, "playerLateralOffset = 1.0\n");
        new MinecraftServer(world).start();
        assertEquals(1.0, ServerConfig.playerLateralOffset);

        // With the global file deleted, the world file is migrated again and the global file is
        // rewritten from it.
        Files.delete(serverFile);
        new MinecraftServer(world).start();
        assertEquals(1.5, ServerConfig.playerLateralOffset);
        assertTrue(Files.readString(serverFile).contains("playerLateralOffset = 1.5"));
    }
}
