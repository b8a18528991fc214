/*
 * Declares the server-side peek settings as a Forge spec registered as a common config, and keeps
 * public static copies of them that the rest of the mod reads. Those copies are filled two ways:
 * bake copies from the spec when Forge loads or reloads the config, and reloadFromDisk reads the
 * global gd656peek-server.toml directly, replacing missing, mistyped or out-of-range entries with
 * defaults or clamped values and saving the file back. Before a server starts, ForgeEvents first
 * copies an older per-world file into the global location when no user file existed at mod
 * construction, then reloads from disk, so the disk values override what bake stored from the
 * spec.
 */
package org.solrovex.gd656peek;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = Gd656peek.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
// 服务器配置入口：接管玩家Peek偏移、按键开关/间隔、旁观者与游泳状态等风格参数的配置管理。
public final class ServerConfig {
    /**
     * Used only by the static block; keys are defined in order and frozen by build() into SPEC.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Defaults and bounds live in constants because both the spec definitions and the read*
     * helpers use them, keeping the Forge path and the direct file read on the same ranges and
     * fallbacks.
     */
    private static final double DEFAULT_PLAYER_LATERAL_OFFSET = 0.3;
    private static final double MIN_PLAYER_LATERAL_OFFSET = 0.0;
    private static final double MAX_PLAYER_LATERAL_OFFSET = 3.0;

    private static final double DEFAULT_PEEK_DURATION_SECONDS = 0.2;
    private static final double MIN_PEEK_DURATION_SECONDS = 0.0;
    private static final double MAX_PEEK_DURATION_SECONDS = 5.0;
    private static final double DEFAULT_PEEK_INTERVAL_SECONDS = 0.0;
    private static final double MIN_PEEK_INTERVAL_SECONDS = 0.0;
    private static final double MAX_PEEK_INTERVAL_SECONDS = 5.0;
    private static final boolean DEFAULT_KEY_PEEK_ENABLED = true;
    private static final boolean DEFAULT_BETTER_PEEK_MODEL_ENABLED = true;
    private static final boolean DEFAULT_DISABLE_PEEK_IN_SPECTATOR_MODE = true;
    private static final boolean DEFAULT_DISABLE_PEEK_IN_SWIM_POSE = true;

    private static final ForgeConfigSpec.DoubleValue PLAYER_LATERAL_OFFSET_CONFIG;
    private static final ForgeConfigSpec.BooleanValue KEY_PEEK_ENABLED_CONFIG;
    private static final ForgeConfigSpec.DoubleValue PEEK_DURATION_SECONDS_CONFIG;
    private static final ForgeConfigSpec.DoubleValue PEEK_INTERVAL_SECONDS_CONFIG;
    private static final ForgeConfigSpec.BooleanValue BETTER_PEEK_MODEL_ENABLED_CONFIG;
    private static final ForgeConfigSpec.BooleanValue DISABLE_PEEK_IN_SPECTATOR_MODE_CONFIG;
    private static final ForgeConfigSpec.BooleanValue DISABLE_PEEK_IN_SWIM_POSE_CONFIG;

    public static final ForgeConfigSpec SPEC;

    static {
        PLAYER_LATERAL_OFFSET_CONFIG = BUILDER
                .comment("玩家实体侧头偏移格数")
                .defineInRange("playerLateralOffset", DEFAULT_PLAYER_LATERAL_OFFSET, MIN_PLAYER_LATERAL_OFFSET, MAX_PLAYER_LATERAL_OFFSET);
        KEY_PEEK_ENABLED_CONFIG = BUILDER
                .comment("是否启用按键探头")
                .define("keyPeekEnabled", DEFAULT_KEY_PEEK_ENABLED);
        PEEK_DURATION_SECONDS_CONFIG = BUILDER
                .comment("单次侧头总时长（秒），从居中到完全侧头所需时间")
                .defineInRange("peekDurationSeconds",
                        DEFAULT_PEEK_DURATION_SECONDS,
                        MIN_PEEK_DURATION_SECONDS,
                        MAX_PEEK_DURATION_SECONDS);
        PEEK_INTERVAL_SECONDS_CONFIG = BUILDER
                .comment("侧头按键冷却时间（秒），在冷却内按下的左右侧头都会被忽略，0 为无冷却")
                .defineInRange("peekIntervalSeconds",
                        DEFAULT_PEEK_INTERVAL_SECONDS,
                        MIN_PEEK_INTERVAL_SECONDS,
                        MAX_PEEK_INTERVAL_SECONDS);
        BETTER_PEEK_MODEL_ENABLED_CONFIG = BUILDER
                .comment("是否启用更好的侧头模型")
                .define("betterPeekModelEnabled", DEFAULT_BETTER_PEEK_MODEL_ENABLED);
        DISABLE_PEEK_IN_SPECTATOR_MODE_CONFIG = BUILDER
                .comment("是否在旁观者模式禁用Peek")
                .define("disablePeekInSpectatorMode", DEFAULT_DISABLE_PEEK_IN_SPECTATOR_MODE);
        DISABLE_PEEK_IN_SWIM_POSE_CONFIG = BUILDER
                .comment("是否在趴下/游泳时禁用Peek")
                .define("disablePeekInSwimPose", DEFAULT_DISABLE_PEEK_IN_SWIM_POSE);
        SPEC = BUILDER.build();
    }

    // 当前服务器配置状态：在配置加载、重载或从磁盘读取时同步。
    public static double playerLateralOffset;
    public static boolean keyPeekEnabled;
    public static double peekDurationSeconds;
    public static double peekIntervalSeconds;
    public static boolean betterPeekModelEnabled;
    public static boolean disablePeekInSpectatorMode;
    public static boolean disablePeekInSwimPose;

    // Read as the mod is constructed, before Forge creates the global file with its defaults, so
    // that file doesn't count as one the user already had.
    private static boolean persistentConfigPresent = Files.exists(getPersistentConfigPath());

    private ServerConfig() {
    }

    /**
     * Mod-bus listeners are kept apart from ForgeEvents, which sits on the Forge bus because
     * server lifecycle events are posted there.
     */
    @Mod.EventBusSubscriber(modid = Gd656peek.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Events {
        private Events() {
        }

        // 配置文件加载事件：对ForgeConfigSpec相关配置执行初始化写入静态字段。
        @SubscribeEvent
        static void onLoad(ModConfigEvent event) {
            // Both of the mod's configs raise these events, so the spec identity check keeps
            // client config loads from overwriting these fields.
            if (event.getConfig().getSpec() == SPEC) {
                bake();
            }
        }

        // 配置重载事件：对ForgeConfigSpec相关配置执行重载后再写入静态字段。
        // 注意：运行中修改配置值并不会立刻生效，而只有在加载或重载时才会同步。
        @SubscribeEvent
        static void onReload(ModConfigEvent.Reloading event) {
            if (event.getConfig().getSpec() == SPEC) {
                bake();
            }
        }
    }

    // 服务器启动前事件：从旧版位置迁移配置并重载配置。
    @Mod.EventBusSubscriber(modid = Gd656peek.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        private ForgeEvents() {
        }

        @SubscribeEvent
        static void onServerAboutToStart(ServerAboutToStartEvent event) {
            MinecraftServer server = event.getServer();
            // Migration runs first so that a copied legacy file is the one the reload reads; the
            // reload then overrides whatever bake stored from the spec.
            migrateLegacyServerConfig(server);
            ServerConfig.reloadFromDisk();
        }
    }
    // 将ForgeConfigSpec当前值同步到静态字段，后续代码直接读取静态字段。
    private static void bake() {
        playerLateralOffset = PLAYER_LATERAL_OFFSET_CONFIG.get();
        keyPeekEnabled = KEY_PEEK_ENABLED_CONFIG.get();
        peekDurationSeconds = PEEK_DURATION_SECONDS_CONFIG.get();
        peekIntervalSeconds = PEEK_INTERVAL_SECONDS_CONFIG.get();
        betterPeekModelEnabled = BETTER_PEEK_MODEL_ENABLED_CONFIG.get();
        disablePeekInSpectatorMode = DISABLE_PEEK_IN_SPECTATOR_MODE_CONFIG.get();
        disablePeekInSwimPose = DISABLE_PEEK_IN_SWIM_POSE_CONFIG.get();
    }

    /**
     * Only the sign of direction matters: negative yields +playerLateralOffset, positive the
     * negated value, zero gives 0; e.g. with 0.3, direction -2 gives 0.3f and 5 gives -0.3f.
     */
    public static float offsetForDirection(int direction) {
        if (direction < 0) {
            return (float) playerLateralOffset;
        } else if (direction > 0) {
            return -(float) playerLateralOffset;
        }
        return 0.0f;
    }

    /**
     * The server argument is unused; this overload simply delegates.
     */
    public static boolean reloadFromDisk(MinecraftServer server) {
        return reloadFromDisk();
    }

    /**
     * Reads the global file directly instead of going through the spec; each read* helper writes
     * fixes into the file and the explicit save, with autosave on, persists them. Any exception
     * returns false, and fields assigned before the failure keep their new values.
     */
    public static boolean reloadFromDisk() {
        Path persistentPath = getPersistentConfigPath();
        try {
            Files.createDirectories(persistentPath.getParent());
            try (CommentedFileConfig file = CommentedFileConfig.builder(persistentPath)
                    .sync()
                    .autosave()
                    .build()) {
                // Loading must come first; otherwise every key would look missing and the helpers
                // would reset the file to defaults.
                file.load();
                playerLateralOffset = readPlayerLateralOffset(file);
                keyPeekEnabled = readKeyPeekEnabled(file);
                peekDurationSeconds = readPeekDurationSeconds(file);
                peekIntervalSeconds = readPeekIntervalSeconds(file);
                betterPeekModelEnabled = readBetterPeekModelEnabled(file);
                disablePeekInSpectatorMode = readDisablePeekInSpectatorMode(file);
                disablePeekInSwimPose = readDisablePeekInSwimPose(file);
                file.save();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // 获取持久化配置文件路径：位于全局 config 目录下。
    // 例如：C:\Users\用户名\AppData\Roaming\.minecraft\config\gd656peek-server.toml
    private static Path getPersistentConfigPath() {
        // Same file name the mod constructor registers the spec under, so Forge's managed file and
        // this direct read point at one file.
        return FMLPaths.CONFIGDIR.get().resolve("gd656peek-server.toml");
    }

    /**
     * A null server skips migration and leaves persistentConfigPresent unchanged, so a later call
     * can still migrate.
     */
    private static void migrateLegacyServerConfig(MinecraftServer server) {
        if (server == null) {
            return;
        }

        Path persistentPath = getPersistentConfigPath();
        // An existing global file takes precedence, so migration runs at most once per install:
        // the reload after the first start writes the global file, so it counts from then on.
        if (persistentConfigPresent && Files.exists(persistentPath)) {
            return;
        }
        // Set before any copy is tried, so later starts in this process skip migration once the
        // global file exists, even if no legacy file was found or the copy failed.
        persistentConfigPresent = true;

        // The old per-world location is the world root plus serverconfig; it is copied only over
        // an absent global file or the one Forge just created, so a user's file is never
        // overwritten.
        Path legacyPath = server.m_129843_(LevelResource.f_78182_)
            .resolve("serverconfig")
            .resolve("gd656peek-server.toml");
        // No legacy file means nothing to migrate; the global file is left as it is.
        if (!Files.exists(legacyPath)) {
            return;
        }

        try {
            Files.createDirectories(persistentPath.getParent());
            // Copy failures are ignored so server start continues, and the reload that follows
            // reads whatever global file is present.
            Files.copy(legacyPath, persistentPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * Missing or non-numeric values fall back to the default and are written back; numbers are
     * clamped to 0–3 and rewritten only if clamping changed them, e.g. 4.5 becomes 3.0 and is
     * saved while 1.2 is left alone. An integer such as 1 passes as a Number and returns 1.0
     * without a rewrite.
     */
    private static double readPlayerLateralOffset(CommentedFileConfig file) {
        Object raw = file.get("playerLateralOffset");
        double value = raw instanceof Number number ? number.doubleValue() : DEFAULT_PLAYER_LATERAL_OFFSET;
        double clamped = Math.max(MIN_PLAYER_LATERAL_OFFSET, Math.min(MAX_PLAYER_LATERAL_OFFSET, value));
        if (!(raw instanceof Number) || Double.compare(clamped, value) != 0) {
            file.set("playerLateralOffset", clamped);
        }
        return clamped;
    }

    /**
     * Only an actual Boolean is kept; any other type, including the string "true", is replaced by
     * the default true and written back.
     */
    private static boolean readKeyPeekEnabled(CommentedFileConfig file) {
        Object raw = file.get("keyPeekEnabled");
        boolean value = raw instanceof Boolean bool ? bool : DEFAULT_KEY_PEEK_ENABLED;
        if (!(raw instanceof Boolean)) {
            file.set("keyPeekEnabled", value);
        }
        return value;
    }

    /**
     * Same clamp-and-rewrite rule as the lateral offset with a 0–5 second range, e.g. -1 becomes
     * 0.0 and is saved.
     */
    private static double readPeekDurationSeconds(CommentedFileConfig file) {
        Object raw = file.get("peekDurationSeconds");
        double value = raw instanceof Number number ? number.doubleValue() : DEFAULT_PEEK_DURATION_SECONDS;
        double clamped = Math.max(MIN_PEEK_DURATION_SECONDS, Math.min(MAX_PEEK_DURATION_SECONDS, value));
        if (!(raw instanceof Number) || Double.compare(clamped, value) != 0) {
            file.set("peekDurationSeconds", clamped);
        }
        return clamped;
    }

    /**
     * Same rule with a 0–5 second range and default 0, e.g. 7 is clamped to 5.0 and saved.
     */
    private static double readPeekIntervalSeconds(CommentedFileConfig file) {
        Object raw = file.get("peekIntervalSeconds");
        double value = raw instanceof Number number ? number.doubleValue() : DEFAULT_PEEK_INTERVAL_SECONDS;
        double clamped = Math.max(MIN_PEEK_INTERVAL_SECONDS, Math.min(MAX_PEEK_INTERVAL_SECONDS, value));
        if (!(raw instanceof Number) || Double.compare(clamped, value) != 0) {
            file.set("peekIntervalSeconds", clamped);
        }
        return clamped;
    }

    /**
     * Same rule as readKeyPeekEnabled, falling back to true.
     */
    private static boolean readBetterPeekModelEnabled(CommentedFileConfig file) {
        Object raw = file.get("betterPeekModelEnabled");
        boolean value = raw instanceof Boolean bool ? bool : DEFAULT_BETTER_PEEK_MODEL_ENABLED;
        if (!(raw instanceof Boolean)) {
            file.set("betterPeekModelEnabled", value);
        }
        return value;
    }

    /**
     * Same Boolean rule, falling back to true, so spectator peeking stays disabled when the entry
     * is absent or mistyped.
     */
    private static boolean readDisablePeekInSpectatorMode(CommentedFileConfig file) {
        Object raw = file.get("disablePeekInSpectatorMode");
        boolean value = raw instanceof Boolean bool ? bool : DEFAULT_DISABLE_PEEK_IN_SPECTATOR_MODE;
        if (!(raw instanceof Boolean)) {
            file.set("disablePeekInSpectatorMode", value);
        }
        return value;
    }

    /**
     * Same Boolean rule with default true, so swim-pose peeking stays disabled when the entry is
     * absent or mistyped.
     */
    private static boolean readDisablePeekInSwimPose(CommentedFileConfig file) {
        Object raw = file.get("disablePeekInSwimPose");
        boolean value = raw instanceof Boolean bool ? bool : DEFAULT_DISABLE_PEEK_IN_SWIM_POSE;
        if (!(raw instanceof Boolean)) {
            file.set("disablePeekInSwimPose", value);
        }
        return value;
    }
}
