// Stand-in for Minecraft's ParticleEffect (class_2394): a particle type by name.
package net.minecraft;

public record class_2394(String name) {
}
