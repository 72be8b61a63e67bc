// Stand-in for Minecraft's AudioStream (not the real interface): decoded audio read in chunks of bytes.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    /** getFormat */
    AudioFormat m_6206_();

    /** read: up to about this many bytes; an empty buffer at the end */
    ByteBuffer m_7118_(int size) throws IOException;
}
