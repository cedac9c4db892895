/*
 * Tests Meg end to end against a MegDevice on Robolectric's shadow Bluetooth: setUp starts a
 * device named MEG-7 and a Meg whose PrintingListener collects each callback line, and tearDown
 * switches the device off to end its thread. Tests connect, feed packets or commands, and wait
 * through loopUntil before asserting, since callbacks arrive only when the main looper is pumped.
 */
package jp.co.sellerex.meg40;

import static jp.co.sellerex.meg40.example.MegExample.loopUntil;
import static jp.co.sellerex.meg40.example.MegExample.packet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.sellerex.meg40.device.MegDevice;
import jp.co.sellerex.meg40.example.MegExample.PrintingListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MegTest {
	private static final String ADDRESS = "0A:1B:2C:3D:4E:5F";
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private MegDevice device;
	private Meg meg;

	@Before
	public void setUp() throws Exception {
		device = new MegDevice(ADDRESS, "MEG-7");
		device.start();
		meg = new Meg();
		meg.setListener(new PrintingListener(calls::add));
	}

	@After
	public void tearDown() throws Exception {
		device.switchOff();
	}

	private void connect() throws InterruptedException {
		meg.connect(ADDRESS);
		loopUntil(meg::isConnected);
	}

	@Test
	public void connectReportsStateAndDeviceName() throws Exception {
		connect();
		assertEquals("MEG-7", meg.getDeviceName());
		assertEquals(List.of("onMegConnected"), calls);
	}

	@Test
	public void connectToDeviceThatIsOffFails() throws Exception {
		// Switched off before connect, the device makes the connect fail, so the only callback is
		// onMegConnectionFailed.
		device.switchOff();
		meg.connect(ADDRESS);
		loopUntil(() -> !calls.isEmpty());
		assertEquals(List.of("onMegConnectionFailed"), calls);
		assertFalse(meg.isConnected());
	}

	@Test
	public void sendCommandWritesEncodedBytesToDevice() throws Exception {
		connect();
		meg.sendCommand("LT,byte,5,");
		loopUntil(() -> device.received().length == 4);
		assertArrayEquals(new byte[] {'L', 'T', 5, (byte) ('L' + 'T' + 5)}, device.received());
	}

	@Test
	public void packetsOfSixAndThirteenBytesBecomeCallbacks() throws Exception {
		connect();
		device.send(packet("SD", 0x21, 5, 60));
		device.send(packet("AD", 9, 9, 9, 9, 0xFF, 0xFE, 0x00, 0x02, 0x7F, 0xFF));
		device.send(packet("KC", 1));
		device.send(packet("KI", 0, 1));
		device.send(packet("DD", 0x01, 0x00, 180));
		device.send(packet("BG", 0));
		device.send(packet("EG", 1));
		device.send(packet("CR", 0));
		device.send(packet("EI", 0));
		device.send(packet("VL"));
		device.send(packet("SL"));
		// KC yields no callback, so eleven packets give ten lines plus onMegConnected.
		loopUntil(() -> calls.size() == 11);
		// Worked examples: 0x21 sets the 0x01 and 0x20 bits but not 0x80; AD's 0xFF,0xFE reads as
		// -2 and 0x7F,0xFF as 32767; DD's 0x01,0x00 reads as 256.
		assertEquals(List.of("onMegConnected",
				"onMegStatusChanged lcd=true lr=true voltageOk=false autoSleep=5 brightness=60",
				"onMegAccelChanged x=-2 y=2 z=32767",
				"onMegKeyPush cross=0 aster=1",
				"onMegDirectionChanged no=256 deg=180",
				"onMegGraphicsCommandStart 0",
				"onMegGraphicsCommandEnd 1",
				"onMegSetContext 0",
				"onMegDeleteImage 0",
				"onMegVoltageLow",
				"onMegSleep"), calls);
	}

	@Test
	public void withoutListenerPacketsAreStillRead() throws Exception {
		meg.setListener(null);
		connect();
		device.send(packet("SD", 0x80, 1, 2));
		// Only status shows the packet was read; the loop times out if it never is.
		loopUntil(() -> meg.status.getVoltageStatus());
	}

	@Test
	public void disconnectClosesTheLink() throws Exception {
		connectAndReceive();
		meg.disconnect();
		assertDisconnected();
	}

	@Test
	public void deviceDroppingTheLinkDisconnects() throws Exception {
		connectAndReceive();
		device.switchOff();
		assertDisconnected();
	}

	private void connectAndReceive() throws Exception {
		connect();
		// Waiting for a packet first shows the read side is running before the link is closed.
		device.send(packet("VL"));
		loopUntil(() -> calls.contains("onMegVoltageLow"));
	}

	private void assertDisconnected() throws Exception {
		loopUntil(() -> !meg.isConnected());
		// Both ways of closing must end with onMegDisconnected as the last callback and the name
		// reset to empty.
		assertEquals("onMegDisconnected", calls.get(calls.size() - 1));
		assertEquals("", meg.getDeviceName());
	}
}
