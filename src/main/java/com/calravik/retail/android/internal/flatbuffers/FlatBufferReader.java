/*
 * Reads a FlatBuffers-style table starting at offset. Fields are found through a vtable stored at
 * a signed distance back from the table start, and strings and vectors through 32-bit relative
 * offsets. readString decodes UTF-8 into a per-thread decoder and a reusable CharBuffer.
 */
package com.calravik.retail.android.internal.flatbuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

// Reads fields and UTF-8 strings from a little-endian table buffer.
public class FlatBufferReader {
	public static final ThreadLocal<CharsetDecoder> decoder =
			new ThreadLocal<CharsetDecoder>() {
				@Override
				protected CharsetDecoder initialValue() {
					return Charset.forName("UTF-8").newDecoder();
				}
			};

	private static final ThreadLocal<Charset> charset =
			new ThreadLocal<Charset>() {
				@Override
				protected Charset initialValue() {
					return Charset.forName("UTF-8");
				}
			};

	public ByteBuffer buffer;
	public int offset;

	public static final ThreadLocal<CharBuffer> charBuffer = new ThreadLocal<>();

	public final int resolveOffset(int index) {
		return index + buffer.getInt(index);
	}

	public final int getFieldOffset(int id) {
		// The vtable's first short is its size in bytes, so any id at or past it reads as 0,
		// meaning absent; for example, with size 8, id 6 returns its stored short and id 8 returns
		// 0.
		int vtable = offset - buffer.getInt(offset);
		return id < buffer.getShort(vtable) ? buffer.getShort(vtable + id) : 0;
	}

	public final String readString(int fieldOffset) {
		CharsetDecoder utf8Decoder = decoder.get();
		utf8Decoder.reset();

		int stringOffset = fieldOffset + buffer.getInt(fieldOffset);

		final ByteBuffer tempByteBuffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		int strLen = tempByteBuffer.getInt(stringOffset);

		int strOffset = stringOffset + Integer.BYTES;
		tempByteBuffer.position(strOffset);
		tempByteBuffer.limit(strOffset + strLen);

		// Sized for the worst case, e.g. 10 bytes need 10 × maxCharsPerByte chars; the cached
		// buffer is replaced only when too small.
		int charsCapacity = (int) (utf8Decoder.maxCharsPerByte() * strLen);

		CharBuffer chars = charBuffer.get();
		if (chars == null || chars.capacity() < charsCapacity) {
			chars = CharBuffer.allocate(charsCapacity);
			charBuffer.set(chars);
		}
		chars.clear();
		try {
			CoderResult result = utf8Decoder.decode(tempByteBuffer, chars, true);
			// Anything but underflow, such as malformed input, is thrown and then rethrown as an
			// Error.
			if (!result.isUnderflow()) {
				result.throwException();
			}
		} catch (CharacterCodingException exception) {
			throw new Error(exception);
		}
		return chars.flip().toString();
	}

	public final int getVectorOffset(int fieldOffset) {
		fieldOffset += offset;
		// Skips the 4-byte length prefix, so the result points at the first element.
		return buffer.getInt(fieldOffset) + fieldOffset + 4;
	}

	public final int getVectorLength(int fieldOffset) {
		fieldOffset += offset;
		// Follows the relative offset to the vector, whose first int is its element count.
		fieldOffset += buffer.getInt(fieldOffset);
		return buffer.getInt(fieldOffset);
	}
}
