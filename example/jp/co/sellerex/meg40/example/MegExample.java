/*
 * Runs one Meg session against a MegDevice on Robolectric's shadow Bluetooth: connect, have the
 * device send ten packets and print the line each callback yields, send one encoded command and
 * print the bytes the device got, then disconnect. Each step waits in loopUntil, which pumps the
 * main looper on which the Meg's handler delivers callbacks and state changes.
 */
package jp.co.sellerex.meg40.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.co.sellerex.meg40.Meg;
import jp.co.sellerex.meg40.MegListener;
import jp.co.sellerex.meg40.MegStatus;
import jp.co.sellerex.meg40.device.MegDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app's part: connects to the stand-in MEG, prints each callback, sends a command, disconnects. */
@RunWith(RobolectricTestRunner.class)
public class MegExample {
	static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void run() throws Exception {
		MegDevice device = new MegDevice(ADDRESS, "MEG");
		device.start();
		List<String> lines = new ArrayList<>();
		Meg meg = new Meg();
		meg.setListener(new PrintingListener(line -> {
			System.out.println(line);
			lines.add(line);
		}));

		meg.connect(ADDRESS);
		loopUntil(meg::isConnected);
		System.out.println("connected: " + meg.isConnected() + ", device name: " + meg.getDeviceName());

		// 0xA1 holds the status bits 0x01, 0x20 and 0x80 that MessageHandlerTest checks, so all
		// three flags print true.
		device.send(packet("SD", 0xA1, 30, 200));
		device.send(packet("KI", 1, 0));
		device.send(packet("DD", 0x01, 0x2C, 90));
		// The first four body bytes of AD do not show in the callback; the next six are read as
		// big-endian shorts, so x=256, y=-256, z=16.
		device.send(packet("AD", 0, 0, 0, 0, 0x01, 0x00, 0xFF, 0x00, 0x00, 0x10));
		device.send(packet("BG", 1));
		device.send(packet("EG", 1));
		device.send(packet("CR", 1));
		device.send(packet("EI", 1));
		device.send(packet("VL"));
		device.send(packet("SL"));
		// Ten packets plus onMegConnected make eleven lines.
		loopUntil(() -> lines.size() == 11);

		String command = "DT,byte,7,short,300,long,70000,utf,Hi,";
		meg.sendCommand(command);
		// Two code bytes, 1 for byte, 2 for short, 4 for long, a 4-byte length and 4 UTF-16 bytes
		// for Hi, and 1 checksum byte make 18.
		loopUntil(() -> device.received().length == 18);
		StringBuilder hex = new StringBuilder();
		for (byte b : device.received()) {
			hex.append(String.format(" %02X", b));
		}
		System.out.println("the device received for " + command + ":" + hex);

		meg.disconnect();
		loopUntil(() -> !meg.isConnected());
		System.out.println("connected: " + meg.isConnected() + ", device name: \"" + meg.getDeviceName() + "\"");
	}

	/** A packet as the MEG sends it: code, body, zero padding to 6 bytes (13 for AD). */
	public static byte[] packet(String code, int... body) {
		// Unused bytes stay zero; a body over 4 bytes, or over 11 for AD, runs past the array and
		// throws ArrayIndexOutOfBoundsException.
		byte[] packet = new byte[code.equals("AD") ? 13 : 6];
		packet[0] = (byte) code.charAt(0);
		packet[1] = (byte) code.charAt(1);
		for (int i = 0; i < body.length; i++) {
			packet[2 + i] = (byte) body[i];
		}
		return packet;
	}

	/** Runs the main thread's message loop, as an app's main thread does, until done. */
	public static void loopUntil(BooleanSupplier done) throws InterruptedException {
		// The condition is tested before each round; 1000 rounds with 10 ms sleeps give about ten
		// seconds before it fails.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 1000) {
				throw new AssertionError("timed out");
			}
			// idle() runs the messages already posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * MegTest compares the exact lines this builds, so changing a format breaks its assertions.
	 */
	public static class PrintingListener implements MegListener {
		private final Consumer<String> out;

		public PrintingListener(Consumer<String> out) {
			this.out = out;
		}

		public void onMegConnected() {
			out.accept("onMegConnected");
		}

		public void onMegConnectionFailed() {
			out.accept("onMegConnectionFailed");
		}

		public void onMegDisconnected() {
			out.accept("onMegDisconnected");
		}

		public void onMegSleep() {
			out.accept("onMegSleep");
		}

		public void onMegStatusChanged(MegStatus s) {
			out.accept("onMegStatusChanged lcd=" + s.getLCDStatus() + " lr=" + s.getLRmode() + " voltageOk="
					+ s.getVoltageStatus() + " autoSleep=" + s.getAutoSleepValue() + " brightness=" + s.getBrightnessValue());
		}

		public void onMegVoltageLow() {
			out.accept("onMegVoltageLow");
		}

		public void onMegKeyPush(int cross, int aster) {
			out.accept("onMegKeyPush cross=" + cross + " aster=" + aster);
		}

		public void onMegDirectionChanged(int no, int deg) {
			out.accept("onMegDirectionChanged no=" + no + " deg=" + deg);
		}

		public void onMegAccelChanged(short x, short y, short z) {
			out.accept("onMegAccelChanged x=" + x + " y=" + y + " z=" + z);
		}

		public void onMegGraphicsCommandStart(int bg) {
			out.accept("onMegGraphicsCommandStart " + bg);
		}

		public void onMegGraphicsCommandEnd(int bg) {
			out.accept("onMegGraphicsCommandEnd " + bg);
		}

		public void onMegSetContext(int cr) {
			out.accept("onMegSetContext " + cr);
		}

		public void onMegDeleteImage(int bi) {
			out.accept("onMegDeleteImage " + bi);
		}
	}
}
