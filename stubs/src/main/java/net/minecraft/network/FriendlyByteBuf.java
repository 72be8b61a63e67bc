// Stand-in for Minecraft's FriendlyByteBuf (not the real class): a ByteBuf wrapper adding Minecraft's wire encodings (VarInt, strings, NBT, ...).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends ByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** writeVarInt: 7 bits per byte, low groups first, high bit set while more follow (1-5 bytes). */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = readByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** writeVarLong: 7 bits per byte, low groups first, high bit set while more follow (1-10 bytes). */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0;
        for (int i = 0; i < 10; i++) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarLong too big");
    }

    /** writeUUID: the two halves as longs. */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** writeBlockPos: packed into one long. */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    /** Writes a compound as binary NBT (a single 0 byte for null). */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write NBT", e);
        }
        return this;
    }

    /** Reads what writeNbt wrote (null for the single 0 byte). */
    public CompoundTag readNbt() {
        if (getByte(readerIndex()) == 0) {
            readByte();
            return null;
        }
        try {
            // Unlike Minecraft's readNbt(), which reads through an NbtAccounter and throws once a
            // 2 MiB quota of tag data is exceeded, this stub reads the compound with no size
            // limit.
            return NbtIo.m_128928_(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read NBT", e);
        }
    }

    /** writeUtf: at most 32767 characters. */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING_LENGTH); }

    /** writeUtf: VarInt byte length then UTF-8 bytes; refuses strings over maxLength characters. */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf: at most 32767 characters. */
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }

    /** readUtf: fails when the byte length exceeds maxLength*3 or the text exceeds maxLength characters. */
    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int len = m_130242_();
        if (len > maxBytes) throw new IllegalStateException("The received string length is longer than maximum allowed (" + len + " > " + maxBytes + ")");
        if (len < 0) throw new IllegalStateException("The received string length is less than zero (" + len + ")");
        if (len > readableBytes()) throw new IllegalStateException("The received string length is longer than the readable bytes (" + len + " > " + readableBytes() + ")");
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + len);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " characters > " + maxLength + ")");
        return s;
    }

    /** writeResourceLocation: as its "ns:path" string. */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130277_()); }

    // ---- ByteBuf: everything forwarded to source; chaining methods return this ----
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int a) { source.capacity(a); return this; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @SuppressWarnings("deprecation") @Override public ByteOrder order() { return source.order(); }
    @SuppressWarnings("deprecation") @Override public ByteBuf order(ByteOrder a) { return source.order() == a ? this : source.order(a); }
    @Override public ByteBuf unwrap() { return source; }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return source.asReadOnly(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a) { source.readerIndex(a); return this; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a) { source.writerIndex(a); return this; }
    @Override public ByteBuf setIndex(int a, int b) { source.setIndex(a, b); return this; }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a) { return source.isReadable(a); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a) { return source.isWritable(a); }
    @Override public ByteBuf clear() { source.clear(); return this; }
    @Override public ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public ByteBuf ensureWritable(int a) { source.ensureWritable(a); return this; }
    @Override public int ensureWritable(int a, boolean b) { return source.ensureWritable(a, b); }
    @Override public boolean getBoolean(int a) { return source.getBoolean(a); }
    @Override public byte getByte(int a) { return source.getByte(a); }
    @Override public short getUnsignedByte(int a) { return source.getUnsignedByte(a); }
    @Override public short getShort(int a) { return source.getShort(a); }
    @Override public short getShortLE(int a) { return source.getShortLE(a); }
    @Override public int getUnsignedShort(int a) { return source.getUnsignedShort(a); }
    @Override public int getUnsignedShortLE(int a) { return source.getUnsignedShortLE(a); }
    @Override public int getMedium(int a) { return source.getMedium(a); }
    @Override public int getMediumLE(int a) { return source.getMediumLE(a); }
    @Override public int getUnsignedMedium(int a) { return source.getUnsignedMedium(a); }
    @Override public int getUnsignedMediumLE(int a) { return source.getUnsignedMediumLE(a); }
    @Override public int getInt(int a) { return source.getInt(a); }
    @Override public int getIntLE(int a) { return source.getIntLE(a); }
    @Override public long getUnsignedInt(int a) { return source.getUnsignedInt(a); }
    @Override public long getUnsignedIntLE(int a) { return source.getUnsignedIntLE(a); }
    @Override public long getLong(int a) { return source.getLong(a); }
    @Override public long getLongLE(int a) { return source.getLongLE(a); }
    @Override public char getChar(int a) { return source.getChar(a); }
    @Override public float getFloat(int a) { return source.getFloat(a); }
    @Override public double getDouble(int a) { return source.getDouble(a); }
    @Override public ByteBuf getBytes(int a, ByteBuf b) { source.getBytes(a, b); return this; }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c) { source.getBytes(a, b, c); return this; }
    @Override public ByteBuf getBytes(int a, ByteBuf b, int c, int d) { source.getBytes(a, b, c, d); return this; }
    @Override public ByteBuf getBytes(int a, byte[] b) { source.getBytes(a, b); return this; }
    @Override public ByteBuf getBytes(int a, byte[] b, int c, int d) { source.getBytes(a, b, c, d); return this; }
    @Override public ByteBuf getBytes(int a, ByteBuffer b) { source.getBytes(a, b); return this; }
    @Override public ByteBuf getBytes(int a, OutputStream b, int c) throws IOException { source.getBytes(a, b, c); return this; }
    @Override public int getBytes(int a, GatheringByteChannel b, int c) throws IOException { return source.getBytes(a, b, c); }
    @Override public int getBytes(int a, FileChannel b, long c, int d) throws IOException { return source.getBytes(a, b, c, d); }
    @Override public CharSequence getCharSequence(int a, int b, Charset c) { return source.getCharSequence(a, b, c); }
    @Override public ByteBuf setBoolean(int a, boolean b) { source.setBoolean(a, b); return this; }
    @Override public ByteBuf setByte(int a, int b) { source.setByte(a, b); return this; }
    @Override public ByteBuf setShort(int a, int b) { source.setShort(a, b); return this; }
    @Override public ByteBuf setShortLE(int a, int b) { source.setShortLE(a, b); return this; }
    @Override public ByteBuf setMedium(int a, int b) { source.setMedium(a, b); return this; }
    @Override public ByteBuf setMediumLE(int a, int b) { source.setMediumLE(a, b); return this; }
    @Override public ByteBuf setInt(int a, int b) { source.setInt(a, b); return this; }
    @Override public ByteBuf setIntLE(int a, int b) { source.setIntLE(a, b); return this; }
    @Override public ByteBuf setLong(int a, long b) { source.setLong(a, b); return this; }
    @Override public ByteBuf setLongLE(int a, long b) { source.setLongLE(a, b); return this; }
    @Override public ByteBuf setChar(int a, int b) { source.setChar(a, b); return this; }
    @Override public ByteBuf setFloat(int a, float b) { source.setFloat(a, b); return this; }
    @Override public ByteBuf setDouble(int a, double b) { source.setDouble(a, b); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuf b) { source.setBytes(a, b); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c) { source.setBytes(a, b, c); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuf b, int c, int d) { source.setBytes(a, b, c, d); return this; }
    @Override public ByteBuf setBytes(int a, byte[] b) { source.setBytes(a, b); return this; }
    @Override public ByteBuf setBytes(int a, byte[] b, int c, int d) { source.setBytes(a, b, c, d); return this; }
    @Override public ByteBuf setBytes(int a, ByteBuffer b) { source.setBytes(a, b); return this; }
    @Override public int setBytes(int a, InputStream b, int c) throws IOException { return source.setBytes(a, b, c); }
    @Override public int setBytes(int a, ScatteringByteChannel b, int c) throws IOException { return source.setBytes(a, b, c); }
    @Override public int setBytes(int a, FileChannel b, long c, int d) throws IOException { return source.setBytes(a, b, c, d); }
    @Override public ByteBuf setZero(int a, int b) { source.setZero(a, b); return this; }
    @Override public int setCharSequence(int a, CharSequence b, Charset c) { return source.setCharSequence(a, b, c); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int a) { return source.readBytes(a); }
    @Override public ByteBuf readSlice(int a) { return source.readSlice(a); }
    @Override public ByteBuf readRetainedSlice(int a) { return source.readRetainedSlice(a); }
    @Override public ByteBuf readBytes(ByteBuf a) { source.readBytes(a); return this; }
    @Override public ByteBuf readBytes(ByteBuf a, int b) { source.readBytes(a, b); return this; }
    @Override public ByteBuf readBytes(ByteBuf a, int b, int c) { source.readBytes(a, b, c); return this; }
    @Override public ByteBuf readBytes(byte[] a) { source.readBytes(a); return this; }
    @Override public ByteBuf readBytes(byte[] a, int b, int c) { source.readBytes(a, b, c); return this; }
    @Override public ByteBuf readBytes(ByteBuffer a) { source.readBytes(a); return this; }
    @Override public ByteBuf readBytes(OutputStream a, int b) throws IOException { source.readBytes(a, b); return this; }
    @Override public int readBytes(GatheringByteChannel a, int b) throws IOException { return source.readBytes(a, b); }
    @Override public CharSequence readCharSequence(int a, Charset b) { return source.readCharSequence(a, b); }
    @Override public int readBytes(FileChannel a, long b, int c) throws IOException { return source.readBytes(a, b, c); }
    @Override public ByteBuf skipBytes(int a) { source.skipBytes(a); return this; }
    @Override public ByteBuf writeBoolean(boolean a) { source.writeBoolean(a); return this; }
    @Override public ByteBuf writeByte(int a) { source.writeByte(a); return this; }
    @Override public ByteBuf writeShort(int a) { source.writeShort(a); return this; }
    @Override public ByteBuf writeShortLE(int a) { source.writeShortLE(a); return this; }
    @Override public ByteBuf writeMedium(int a) { source.writeMedium(a); return this; }
    @Override public ByteBuf writeMediumLE(int a) { source.writeMediumLE(a); return this; }
    @Override public ByteBuf writeInt(int a) { source.writeInt(a); return this; }
    @Override public ByteBuf writeIntLE(int a) { source.writeIntLE(a); return this; }
    @Override public ByteBuf writeLong(long a) { source.writeLong(a); return this; }
    @Override public ByteBuf writeLongLE(long a) { source.writeLongLE(a); return this; }
    @Override public ByteBuf writeChar(int a) { source.writeChar(a); return this; }
    @Override public ByteBuf writeFloat(float a) { source.writeFloat(a); return this; }
    @Override public ByteBuf writeDouble(double a) { source.writeDouble(a); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a) { source.writeBytes(a); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a, int b) { source.writeBytes(a, b); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a, int b, int c) { source.writeBytes(a, b, c); return this; }
    @Override public ByteBuf writeBytes(byte[] a) { source.writeBytes(a); return this; }
    @Override public ByteBuf writeBytes(byte[] a, int b, int c) { source.writeBytes(a, b, c); return this; }
    @Override public ByteBuf writeBytes(ByteBuffer a) { source.writeBytes(a); return this; }
    @Override public int writeBytes(InputStream a, int b) throws IOException { return source.writeBytes(a, b); }
    @Override public int writeBytes(ScatteringByteChannel a, int b) throws IOException { return source.writeBytes(a, b); }
    @Override public int writeBytes(FileChannel a, long b, int c) throws IOException { return source.writeBytes(a, b, c); }
    @Override public ByteBuf writeZero(int a) { source.writeZero(a); return this; }
    @Override public int writeCharSequence(CharSequence a, Charset b) { return source.writeCharSequence(a, b); }
    @Override public int indexOf(int a, int b, byte c) { return source.indexOf(a, b, c); }
    @Override public int bytesBefore(byte a) { return source.bytesBefore(a); }
    @Override public int bytesBefore(int a, byte b) { return source.bytesBefore(a, b); }
    @Override public int bytesBefore(int a, int b, byte c) { return source.bytesBefore(a, b, c); }
    @Override public int forEachByte(ByteProcessor a) { return source.forEachByte(a); }
    @Override public int forEachByte(int a, int b, ByteProcessor c) { return source.forEachByte(a, b, c); }
    @Override public int forEachByteDesc(ByteProcessor a) { return source.forEachByteDesc(a); }
    @Override public int forEachByteDesc(int a, int b, ByteProcessor c) { return source.forEachByteDesc(a, b, c); }
    @Override public ByteBuf copy() { return source.copy(); }
    @Override public ByteBuf copy(int a, int b) { return source.copy(a, b); }
    @Override public ByteBuf slice() { return source.slice(); }
    @Override public ByteBuf retainedSlice() { return source.retainedSlice(); }
    @Override public ByteBuf slice(int a, int b) { return source.slice(a, b); }
    @Override public ByteBuf retainedSlice(int a, int b) { return source.retainedSlice(a, b); }
    @Override public ByteBuf duplicate() { return source.duplicate(); }
    @Override public ByteBuf retainedDuplicate() { return source.retainedDuplicate(); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int a, int b) { return source.nioBuffer(a, b); }
    @Override public ByteBuffer internalNioBuffer(int a, int b) { return source.internalNioBuffer(a, b); }
    @Override public ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int a, int b) { return source.nioBuffers(a, b); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(Charset a) { return source.toString(a); }
    @Override public String toString(int a, int b, Charset c) { return source.toString(a, b, c); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object a) { return this == a || source.equals(a); }
    @Override public int compareTo(ByteBuf a) { return source.compareTo(a); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int a) { source.retain(a); return this; }
    @Override public ByteBuf retain() { source.retain(); return this; }
    @Override public ByteBuf touch() { source.touch(); return this; }
    @Override public ByteBuf touch(Object a) { source.touch(a); return this; }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int a) { return source.release(a); }
}
