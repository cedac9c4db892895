/*
 * Feeds SD packets straight to the Meg's handler as message code 1, with the length in arg1,
 * skipping looper and sockets, and checks that each status bit sets only its own flag.
 */
package jp.co.sellerex.meg40;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import jp.co.sellerex.meg40.example.MegExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
	private final Meg meg = new Meg();

	private String status(int bits) {
		byte[] packet = MegExample.packet("SD", bits, 3, 4);
		meg.sppService.handler.handleMessage(Message.obtain(null, 1, packet.length, -1, packet));
		MegStatus s = meg.status;
		return s.getLCDStatus() + " " + s.getLRmode() + " " + s.getVoltageStatus();
	}

	@Test
	public void statusBitsAreReadEachOnItsOwn() {
		assertEquals("true false false", status(0x01));
		assertEquals("false true false", status(0x20));
		assertEquals("false false true", status(0x80));
		// 0x5E has none of the bits 0x01, 0x20 and 0x80, so all three flags read false.
		assertEquals("false false false", status(0x5E));
		assertEquals(3, meg.status.getAutoSleepValue());
		assertEquals(4, meg.status.getBrightnessValue());
	}
}
