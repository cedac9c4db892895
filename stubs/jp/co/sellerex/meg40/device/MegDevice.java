/*
 * Stand-in for the MEG device, for the tests and the example; not part of the library.
 * It runs on Robolectric's shadow Bluetooth, where a device hands out one socket. As its own thread it writes the
 * packets it is given into that socket for the app to read, and keeps the bytes the app wrote. The thread ends when
 * the socket is closed or the device is switched off; switched off, it also ends the stream the app reads, as a
 * device that closes the link. Switched off before the app connects, it makes the app's connect fail.
 */
package jp.co.sellerex.meg40.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MegDevice extends Thread {
	private final BluetoothSocket socket;
	private final Queue<byte[]> packets = new ConcurrentLinkedQueue<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean on = true;

	public MegDevice(String address, String name) throws IOException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	public void send(byte[] packet) {
		packets.add(packet);
	}

	public byte[] received() {
		return received.toByteArray();
	}

	public void switchOff() throws IOException {
		on = false;
		shadowOf(socket).getInputStreamFeeder().close();
		socket.close();
	}

	@Override
	public void run() {
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		try {
			while (on && !socket.isConnected()) {
				sleep(10);
			}
			while (on && socket.isConnected()) {
				for (byte[] packet; (packet = packets.poll()) != null;) {
					toApp.write(packet);
				}
				while (fromApp.available() > 0) {
					received.write(fromApp.read());
				}
				sleep(10);
			}
		} catch (IOException | InterruptedException e) {
			// the link is gone
		}
	}
}
