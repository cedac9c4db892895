/*
 * Checks CommandEncoder's bytes: the two code characters, each value big-endian in its type's
 * width, utf as a 4-byte byte count plus UTF-16LE bytes, then one checksum byte, the low 8 bits of
 * the sum of all earlier bytes.
 */
package jp.co.sellerex.meg40;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CommandEncoderTest {
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	public void encodesEachTypeAfterTheCodeAndEndsWithTheChecksum() {
		CommandEncoder encoder = new CommandEncoder();
		assertArrayEquals(bytes('S', 'C', 0x53 + 0x43), encoder.encode("SC"));
		assertArrayEquals(bytes('S', 'C', 200, 0x53 + 0x43 + 200), encoder.encode("SC,byte,200,"));
		assertArrayEquals(bytes('S', 'C', 0x12, 0x34, 0x96 + 0x46), encoder.encode("SC,short,4660,"));
		// 0x96 + 0x114 is 0x1AA; bytes() keeps 0xAA.
		assertArrayEquals(bytes('S', 'C', 0x12, 0x34, 0x56, 0x78, 0x96 + 0x114), encoder.encode("SC,long,305419896,"));
		assertArrayEquals(bytes('S', 'C', 0, 0, 0, 4, 'a', 0, 0x42, 0x30, 0x96 + 4 + 'a' + 0x72),
				encoder.encode("SC,utf,a\u3042,"));
		assertArrayEquals(bytes('S', 'C', 1, 0, 44, 0x96 + 1 + 44), encoder.encode("SC,byte,1,short,44,"));
	}
}
