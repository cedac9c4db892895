package jp.co.sellerex.meg40;

import android.bluetooth.BluetoothAdapter;

public class Meg {
	MegListener listener;
	boolean connected;
	String deviceName = "";
	final MegStatus status = new MegStatus();
	final SppService sppService;
	private final CommandEncoder encoder = new CommandEncoder();

	// Create it on a thread with a Looper, such as the app's main thread: the listener is called there.
	public Meg() {
		sppService = new SppService(new MessageHandler(this));
	}

	public void setListener(MegListener listener) {
		this.listener = listener;
	}

	public void connect(String address) {
		sppService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	public void sendCommand(String command) {
		sppService.write(encoder.encode(command));
	}

	public void disconnect() {
		sppService.stop();
	}

	public boolean isConnected() {
		return connected;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
