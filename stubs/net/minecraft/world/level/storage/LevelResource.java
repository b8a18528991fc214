// Stand-in for Minecraft's LevelResource: only the member this mod calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource f_78182_ = new LevelResource(".");
}
