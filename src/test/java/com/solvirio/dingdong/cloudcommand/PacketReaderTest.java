/*
 * Checks that PacketReader rebuilds a packet that arrives over two reads, and that it decodes a
 * text packet whose text is empty. PacketWriter writes one command packet into an in-memory
 * stream. The test cuts that packet after its seventh byte and feeds it to the reader in two
 * calls. The listener puts command targets with their bodies, and texts, into one list, so each
 * assertion also checks that exactly one callback fired per packet.
 */
package com.solvirio.dingdong.cloudcommand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PacketReaderTest {

    @Test
    public void aPacketSplitInsideItsHeaderIsReadWhole() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text = "{\"cmd\":\"play\"}".getBytes(StandardCharsets.UTF_8);
        new PacketWriter("k3y123", 21, 0L).sendWithData(out, (byte) 1, "vb1", (byte) 2, "u1", text, text.length);
        // Polls every 10 ms, for at most five seconds, until the writer has put bytes into out.
        long end = System.currentTimeMillis() + 5000;
        while (out.size() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        byte[] packet = out.toByteArray();

        final List<String> bodies = new ArrayList<>();
        PacketReader reader = new PacketReader(new PacketReader.PacketListener() {
            public void onClientConnected(DataCommand dc) {}
            public void onClientDisconnected(DisconnectCommand dc) {}
            public void onLogin(LoginMessage lm) {}
            public void onCommand(CommandMessage cm) { bodies.add(cm.target + " " + new String(cm.body, StandardCharsets.UTF_8)); }
            public void onText(TextMessage tm) { bodies.add("text " + tm.text); }
            public void onHeartbeat() {}
            public void onBytes() {}
        });
        // The first feed gets only bytes 0 to 6, so the command callback may fire only once the
        // second feed supplies the rest of the packet.
        reader.feed(Arrays.copyOfRange(packet, 0, 7), 7);
        reader.feed(Arrays.copyOfRange(packet, 7, packet.length), packet.length - 7);
        assertEquals(Arrays.asList("vb1 {\"cmd\":\"play\"}"), bodies);

        // a text packet (type 97, text subtype 7) whose text is empty
        byte[] text0 = {0x12, 0x56, 0x78, 0x35, 97, 0, 0, 0, 0, 5, 7, 0, 0, 0, 0};
        // The same reader is reused, so this also checks that nothing left over from the first
        // packet disturbs the next one.
        reader.feed(text0, text0.length);
        assertEquals(Arrays.asList("vb1 {\"cmd\":\"play\"}", "text "), bodies);
    }
}
