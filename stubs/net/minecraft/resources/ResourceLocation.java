// Stand-in for Minecraft's ResourceLocation: only the members this mod calls.
package net.minecraft.resources;

/**
 * Unlike Minecraft's, this accepts any namespace and path and checks no characters.
 */
public record ResourceLocation(String namespace, String path) {
}
