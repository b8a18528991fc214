/*
 * Mod entry point constructed by Forge: it registers a display test, the client spec, the server
 * spec as a common config named gd656peek-server.toml, and the network channel. The display test
 * advertises a string built from the mod version, the literal "+net." and the network protocol
 * version, and accepts a remote side only when its string is exactly equal; the isServer flag is
 * not consulted, so clients and servers are judged alike. When ModList has no container for this
 * id, "unknown" takes the mod version's place, so two sides that both miss it still match on
 * protocol alone.
 */
package org.solrovex.gd656peek;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.solrovex.gd656peek.network.PeekNetworking;
import org.slf4j.Logger;

// Mod主入口：负责模组初始化、配置注册和网络通道注册
// 在Forge mod加载流程中，@Mod注解标记的类为mod的主要入口点
@Mod(Gd656peek.MODID)
public class Gd656peek {

    public static final String MODID = "gd656peek";
    // 日志输出：通过SLF4J记录mod初始化完成
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Mod构造函数：注册版本兼容性检查、配置和网络通道
     * 该构造函数由Forge在mod加载时自动调用
     */
    public Gd656peek() {
        // 获取Mod事件总线（返回值未使用）
        FMLJavaModLoadingContext.get().getModEventBus();
        
        // 注册扩展点：定义版本兼容性检查逻辑
        // 1. 版本号：使用getNetworkCompatibilityVersion返回的版本字符串
        // 2. 兼容性检查：比较本地与远端的版本字符串是否一致
        ModLoadingContext.get().registerExtensionPoint(IExtensionPoint.DisplayTest.class,
                () -> new IExtensionPoint.DisplayTest(
                        Gd656peek::getNetworkCompatibilityVersion, // 获取版本字符串的函数
                        // 版本兼容性检查函数：(远程版本字符串, 是否为服务端) -> 是否兼容
                        (remoteVersionString, isServer) -> getNetworkCompatibilityVersion().equals(remoteVersionString)));
        
        // 注册客户端配置：包含侧头角度、自动侧头与输入模式等
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        // 注册服务器端配置：包含横移距离、按键开关、侧头时长与冷却等
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ServerConfig.SPEC,
            "gd656peek-server.toml");
        
        // 初始化网络通道
        PeekNetworking.register();
        // Reached only when every registration before it returned without throwing.
        LOGGER.info("GD656Peek initialized");
    }

    /**
     * 获取网络兼容版本号：组合Mod版本和网络协议版本
     * 用于客户端-服务器版本兼容性检查
     * 
     * @return 组合版本字符串，格式：MOD版本+net.网络协议版本
     */
    private static String getNetworkCompatibilityVersion() {
        // 获取Mod版本：从ModList查询MODID对应的Mod容器版本信息，转换为字符串
        // 未找到Mod容器时使用 "unknown"
        String modVersion = ModList.get().getModContainerById(MODID)
            .map(container -> container.getModInfo().getVersion().toString())
            .orElse("unknown");
        
        // 返回版本字符串：格式为MOD_VERSION+net.PROTOCOL_VERSION
        return modVersion + "+net." + PeekNetworking.getProtocolVersion();
    }
}
