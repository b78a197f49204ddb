/*
 * Starts the client in a folder with no config/metro.json, then checks that a bare /metrotest
 * prints its usage line and that key M opens the metro screen.
 */
package net.midevik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The client's start, through the stand-in client. */
class ClientStartTest {
    @Test
    void clientStartRegistersCommandsAndKeys() throws Exception {
        String out = MetroClient.play(MetroClient.folder("client-start", null), "/metrotest", "key M");
        assertTrue(out.contains("[chat] Используйте: /metrotest <on|off>"), out);
        assertTrue(out.contains("> key M\n[screen] Метро"), out);
    }
}
