// Stand-in for the game's packet buffer (the host is not served here): a string is written as its
// UTF-8 byte count in a VarInt, then the bytes.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    /** A buffer to write a packet into. */
    public RegistryFriendlyByteBuf() {
        in = ByteBuffer.allocate(0);
    }

    /** A buffer that reads a received packet. */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        in = ByteBuffer.wrap(bytes);
    }

    /**
     * Unlike the game, the UTF-8 byte count is not checked against maxLength * 3.
     */
    public RegistryFriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int n = bytes.length;
        while ((n & ~0x7F) != 0) {
            out.write(n & 0x7F | 0x80);
            n >>>= 7;
        }
        out.write(n);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public String readUtf(int maxLength) {
        int n = 0;
        // No five-byte cap on the VarInt here, unlike the game.
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            n |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        if (n > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + ")");
        }
        byte[] bytes = new byte[n];
        in.get(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalStateException("The received string is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
