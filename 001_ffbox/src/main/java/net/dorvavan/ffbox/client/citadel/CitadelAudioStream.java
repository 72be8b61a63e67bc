/*
 * Wraps an audio stream and starts playback partway in. The constructor reads and discards whole
 * frames up to the offset in seconds. Bytes left over in the last buffer read are kept and handed
 * out first, and after that every read passes straight to the wrapped stream.
 */
package net.dorvavan.ffbox.client.citadel;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/** Byte-exact seek wrapper that starts the citadel soundtrack at a given offset in seconds. */
final class CitadelAudioStream implements AudioStream {
    private final AudioStream delegate;
    private ByteBuffer pending = ByteBuffer.allocate(0);

    CitadelAudioStream(AudioStream delegate, double seconds) throws IOException {
        this.delegate = delegate;
        AudioFormat format = delegate.m_6206_();
        // Frames are truncated before being multiplied by the frame size, so the skip always ends
        // on a frame boundary; 1.5 s at 44100 Hz with 4-byte frames skips 264600 bytes.
        long skip = (long) (Math.max(0, seconds) * format.getFrameRate()) * format.getFrameSize();
        try {
            while (skip > 0) {
                ByteBuffer buffer = delegate.m_7118_((int) Math.min(65536, skip));
                // An empty read means the stream ended before the offset was reached.
                if (!buffer.hasRemaining()) throw new IOException("Citadel soundtrack ended before seek position");
                int consumed = (int) Math.min(skip, buffer.remaining());
                buffer.position(buffer.position() + consumed);
                skip -= consumed;
                // Only a buffer that still has bytes after the skip is kept in pending.
                if (buffer.hasRemaining()) pending = buffer;
            }
        } catch (IOException | RuntimeException failure) {
            // Closes the wrapped stream before rethrowing, since the caller gets no object it
            // could close.
            delegate.close();
            throw failure;
        }
    }

    @Override public AudioFormat m_6206_() { return delegate.m_6206_(); }

    @Override public ByteBuffer m_7118_(int capacity) throws IOException {
        // Each call is served either from pending or from the wrapped stream, never both, so it
        // may return fewer than capacity bytes.
        if (!pending.hasRemaining()) return delegate.m_7118_(capacity);
        int n = Math.min(capacity, pending.remaining());
        ByteBuffer slice = pending.slice();
        slice.limit(n);
        pending.position(pending.position() + n);
        return slice;
    }

    @Override public void close() throws IOException { delegate.close(); }
}
