// Stand-in for Minecraft's ClientPlayerEntity (class_746): a position and the chat it is shown.
package net.minecraft;

public class class_746 {
    private class_243 pos;

    public class_746(class_243 pos) {
        this.pos = pos;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[action bar] " : "[chat] ") + message);
    }

    public class_243 method_19538() {
        return pos;
    }

    public void setPos(class_243 pos) {
        this.pos = pos;
    }
}
