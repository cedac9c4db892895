/*
 * Owns the Bluetooth serial link and reports to a Handler through message codes: a thread opens an
 * RFCOMM socket, then connected starts a BluetoothConnectedThread and posts name and state;
 * failure posts 4, connectionLost posts 5. write and stop share connected's lock over
 * connectedThread.
 */
package jp.co.sellerex.meg40;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

class SppService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	final Handler handler;
	// set by the connected thread when it hands a packet over, cleared by the handler once it is read
	volatile boolean running;
	private BluetoothConnectedThread connectedThread;

	SppService(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Runs on its own thread, so the outcome comes only as a handler message.
	 */
	void connect(final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				BluetoothSocket socket;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					socket.connect();
				} catch (IOException e) {
					Log.e("BluetoothSppService", "unable to connect", e);
					// 4 = connection failed
					handler.obtainMessage(4).sendToTarget();
					return;
				}
				connected(socket, device.getName());
			}
		}.start();
	}

	private synchronized void connected(BluetoothSocket socket, String deviceName) {
		connectedThread = new BluetoothConnectedThread(this, socket);
		connectedThread.start();

		// 3 = device name
		Message msg = handler.obtainMessage(3);
		// The name is posted before the state message, and the handler runs messages in order, so
		// the name is handled first.
		Bundle bundle = new Bundle();
		bundle.putString("deviceName", deviceName);
		msg.setData(bundle);
		msg.sendToTarget();
		// 0 = state change, 3 = connected
		handler.obtainMessage(0, 3, -1).sendToTarget();
	}

	/**
	 * Bytes written before a link exists or after stop are dropped.
	 */
	synchronized void write(byte[] out) {
		if (connectedThread != null) {
			connectedThread.write(out);
		}
	}

	synchronized void stop() {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	void connectionLost() {
		// 5 = disconnected
		handler.obtainMessage(5).sendToTarget();
	}
}
