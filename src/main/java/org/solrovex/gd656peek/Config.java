/*
 * Declares the client peek settings as a Forge config spec and copies their current values into
 * public static fields whenever Forge loads or reloads that config, so the rest of the mod reads
 * plain fields instead of querying the spec. reloadFromDisk is a manual path that loads
 * gd656peek-client.toml from the config directory, binds it to the spec and bakes again. The input
 * mode is kept as text in the file, checked against the PeekInputMode ids, and turned back into
 * the enum on every bake.
 */
package org.solrovex.gd656peek;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = Gd656peek.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
// 客户端配置入口：接管侧头角度、自动触发与输入模式等视觉/交互参数的配置管理。
public final class Config {
    /**
     * Used only during static initialization: each define call appends one key in order, and
     * build() fixes the set, so any new setting has to be defined before SPEC is built.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // 以下为固定的视觉常量，不写入配置文件。
    public static final double FIRST_PERSON_ROLL_MULT = 55.0;
    public static final double THIRD_PERSON_ROLL_MULT = 0.7;
    public static final double THIRD_PERSON_SHIFT_BLOCKS_MAX = 0.15;
    public static final double PLAYER_LEAN_ANGLE = 15.0;

    /**
     * Spec handles stay private; callers read the baked copies below, which change only inside
     * bake.
     */
    private static final ForgeConfigSpec.DoubleValue LEAN_ANGLE_CONFIG;
    private static final ForgeConfigSpec.DoubleValue THIRD_PERSON_LEAN_ANGLE_CONFIG;
    private static final ForgeConfigSpec.BooleanValue AUTO_PEEK_ALLOW_STANDING_CONFIG;
    private static final ForgeConfigSpec.BooleanValue AUTO_PEEK_REQUIRE_AIM_CONFIG;
    private static final ForgeConfigSpec.BooleanValue AUTO_PEEK_ALLOW_CROUCH_CONFIG;
    private static final ForgeConfigSpec.BooleanValue DUAL_PEEK_RESETS_CONFIG;
    private static final ForgeConfigSpec.ConfigValue<String> PEEK_INPUT_MODE_CONFIG;

    public static final ForgeConfigSpec SPEC;

    static {
        LEAN_ANGLE_CONFIG = BUILDER
                .comment("侧头角度")
                .defineInRange("leanAngle", 15.0, 0.0, 30.0);
        THIRD_PERSON_LEAN_ANGLE_CONFIG = BUILDER
                .comment("第三人称侧头角度（摄像机滚转）")
                .defineInRange("thirdPersonLeanAngle", 15.0, 0.0, 30.0);
        AUTO_PEEK_ALLOW_STANDING_CONFIG = BUILDER
                .comment("是否启用站立时自动侧头")
                .define("autoPeekAllowStanding", false);
        AUTO_PEEK_REQUIRE_AIM_CONFIG = BUILDER
                .comment("是否仅在开镜时触发自动侧头（检测 TACZ 开镜状态）")
                .define("autoPeekRequireAim", true);
        AUTO_PEEK_ALLOW_CROUCH_CONFIG = BUILDER
                .comment("是否启用下蹲时触发自动侧头")
                .define("autoPeekAllowCrouch", true);
        DUAL_PEEK_RESETS_CONFIG = BUILDER
                .comment("是否启用同时按下双 Peek 键回正")
                .define("dualPeekResets", false);
        // The validator rejects non-strings and unknown ids; because isValid lowercases first,
        // "Toggle" passes while "press" fails.
        PEEK_INPUT_MODE_CONFIG = BUILDER
                .comment("探头切换模式，可选值：hold（长按）、toggle（切换）")
                .define("peekInputMode",
                        PeekInputMode.HOLD.id,
                        value -> value instanceof String text && PeekInputMode.isValid(text));
        SPEC = BUILDER.build();
    }

    // 当前配置状态：加载或重载时同步配置值。
    public static double leanAngle;
    public static double thirdPersonLeanAngle;
    public static boolean autoPeekAllowStanding;
    public static boolean autoPeekRequireAim;
    public static boolean autoPeekAllowCrouch;
    public static boolean dualPeekResets;
    /**
     * Starts at HOLD so isToggleMode answers false before the first bake; the other fields keep
     * Java defaults, 0.0 and false, until then.
     */
    public static PeekInputMode peekInputMode = PeekInputMode.HOLD;

    private Config() {
    }

    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        // Both of this mod's configs raise these events, so comparing the spec identity keeps the
        // client bake from running for the server config.
        if (event.getConfig().getSpec() == SPEC) {
            bake();
        }
    }

    @SubscribeEvent
    static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            bake();
        }
    }

    // 将ForgeConfigSpec当前值同步到静态字段，后续代码直接读取静态字段。
    // 注意：bake方法应在配置重载或加载事件中调用，以确保静态字段使用最新配置值。
    private static void bake() {
        leanAngle = LEAN_ANGLE_CONFIG.get();
        thirdPersonLeanAngle = THIRD_PERSON_LEAN_ANGLE_CONFIG.get();
        autoPeekAllowStanding = AUTO_PEEK_ALLOW_STANDING_CONFIG.get();
        autoPeekRequireAim = AUTO_PEEK_REQUIRE_AIM_CONFIG.get();
        autoPeekAllowCrouch = AUTO_PEEK_ALLOW_CROUCH_CONFIG.get();
        dualPeekResets = DUAL_PEEK_RESETS_CONFIG.get();
        // fromId lowercases too, so a stored "TOGGLE" still yields TOGGLE.
        peekInputMode = PeekInputMode.fromId(PEEK_INPUT_MODE_CONFIG.get());
    }

    // 便捷方法：判断当前探头输入模式是否为 toggle（切换）模式。
    public static boolean isToggleMode() {
        return peekInputMode == PeekInputMode.TOGGLE;
    }

    /**
     * Creates the config directory if missing and loads the file synchronously; any exception is
     * swallowed and only reported as false. The builder has no autosave and nothing calls save, so
     * values are read here, not written back.
     */
    public static boolean reloadFromDisk() {
        Path persistentPath = FMLPaths.CONFIGDIR.get().resolve("gd656peek-client.toml");
        try {
            Files.createDirectories(persistentPath.getParent());
            try (CommentedFileConfig file = CommentedFileConfig.builder(persistentPath)
                    .sync()
                    .build()) {
                file.load();
                SPEC.setConfig(file);
                bake();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public enum PeekInputMode {
        HOLD("hold"),
        TOGGLE("toggle");

        private final String id;

        PeekInputMode(String id) {
            this.id = id;
        }

        // 根据配置文本解析模式，未识别时默认回退到 hold。
        public static PeekInputMode fromId(String id) {
            // Null goes straight to "hold"; other text is lowercased with Locale.ROOT so matching
            // does not vary with the system locale, e.g. "HOLD" becomes "hold".
            String normalized = id == null ? HOLD.id : id.toLowerCase(Locale.ROOT);
            for (PeekInputMode value : values()) {
                if (value.id.equals(normalized)) {
                    return value;
                }
            }
            return HOLD;
        }

        // 判断配置文本是否是受支持的探头输入模式。
        public static boolean isValid(String id) {
            // Null maps to the empty string, which matches no id, so null is invalid here even
            // though fromId would turn it into HOLD.
            String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT);
            for (PeekInputMode value : values()) {
                if (value.id.equals(normalized)) {
                    return true;
                }
            }
            return false;
        }
    }
}
