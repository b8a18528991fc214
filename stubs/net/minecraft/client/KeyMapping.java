// Stand-in for Minecraft's KeyMapping: a named key whose down state the host sets.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private boolean down;

    /**
     * Type, key code and category are ignored here; Minecraft keeps them to bind the key.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
    }

    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }

    public String m_90860_() {
        return name;
    }
}
