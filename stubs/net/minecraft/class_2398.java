// Stand-in for Minecraft's ParticleTypes (class_2398): the one particle type the mod uses.
package net.minecraft;

public final class class_2398 {
    public static final class_2394 field_11207 = new class_2394("field_11207");
}
