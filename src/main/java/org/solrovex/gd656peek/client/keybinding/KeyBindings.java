/*
 * Declares the left and right peek key mappings and hands both to Forge when the client's mod
 * event bus fires the key-mapping registration event.
 */
package org.solrovex.gd656peek.client.keybinding;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.solrovex.gd656peek.Gd656peek;

// 左右侧头按键：默认 Z / C，在按键绑定界面的 GD656Peek 分类下。
@Mod.EventBusSubscriber(modid = Gd656peek.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KeyBindings {
    private static final String CATEGORY = "key.categories.gd656peek";

    /**
     * Public and static, so other client code can poll the very instances that get registered; the
     * translation key and the category string name them in the controls screen.
     */
    public static final KeyMapping PEEK_LEFT = new KeyMapping(
            "key.gd656peek.peek_left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY);
    public static final KeyMapping PEEK_RIGHT = new KeyMapping(
            "key.gd656peek.peek_right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORY);

    private KeyBindings() {
    }

    @SubscribeEvent
    static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Left is registered before right, and the loading test expects the options' key list in
        // that order.
        event.register(PEEK_LEFT);
        event.register(PEEK_RIGHT);
    }
}
