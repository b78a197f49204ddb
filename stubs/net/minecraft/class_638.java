// Stand-in for Minecraft's ClientWorld (class_638): prints each particle as it is added.
package net.minecraft;

public class class_638 {
    /**
     * The velocity arguments are ignored here; Minecraft passes them to the new particle.
     */
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
        System.out.printf("[particle] %s %.2f %.2f %.2f%n", particle.name(), x, y, z);
    }
}
