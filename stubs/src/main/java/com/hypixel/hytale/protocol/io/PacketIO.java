// Stand-in for the game server's protocol types.
package com.hypixel.hytale.protocol.io;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.charset.StandardCharsets;

/** Little-endian packet writing: a string is a var-int byte length followed by UTF-8 bytes. */
public final class PacketIO {
    private PacketIO() {}

    public static final ValueLayout.OfByte PROTO_BYTE = ValueLayout.JAVA_BYTE;
    public static final ValueLayout.OfInt PROTO_INT = ValueLayout.JAVA_INT_UNALIGNED.withOrder(java.nio.ByteOrder.LITTLE_ENDIAN);
    public static final ValueLayout.OfFloat PROTO_FLOAT = ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(java.nio.ByteOrder.LITTLE_ENDIAN);

    public static int stringSize(String s) {
        int n = s.getBytes(StandardCharsets.UTF_8).length;
        return varIntSize(n) + n;
    }

    public static int writeVarString(MemorySegment seg, int offset, String s, int maxLength) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength) throw new IllegalArgumentException("String too long: " + bytes.length);
        int v = bytes.length;
        while ((v & ~0x7F) != 0) { seg.set(PROTO_BYTE, offset++, (byte) ((v & 0x7F) | 0x80)); v >>>= 7; }
        seg.set(PROTO_BYTE, offset++, (byte) v);
        MemorySegment.copy(bytes, 0, seg, PROTO_BYTE, offset, bytes.length);
        return offset + bytes.length;
    }

    private static int varIntSize(int v) { int n = 1; while ((v & ~0x7F) != 0) { n++; v >>>= 7; } return n; }
}
