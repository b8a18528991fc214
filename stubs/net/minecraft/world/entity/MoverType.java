// Stand-in for Minecraft's MoverType: only the constant this mod uses.
package net.minecraft.world.entity;

public enum MoverType { SELF }
