/*
 * Reads packets from a connected Bluetooth socket one byte at a time into a reused 1024-byte
 * buffer and posts each complete packet to the service's handler as message 1. The two-byte header
 * sets the packet length: 'AD' packets take 13 bytes, 'ln' packets carry their own length, and any
 * other packet stops at six. After posting, the thread polls service.running every 10 ms and
 * refills the buffer only once the handler side clears it. write sends bytes and reports them as
 * message 2.
 */
package jp.co.sellerex.meg40;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BluetoothConnectedThread extends Thread {
    private final BluetoothSocket  socket;
    private final InputStream      inputStream;
    private final OutputStream     outputStream;
    final SppService service;

    public BluetoothConnectedThread(SppService service, BluetoothSocket socket) {
    	super();
    	this.service = service;
    	this.socket = socket;
    	
        InputStream  tmpIn  = null;
        OutputStream tmpOut = null;
    
        try {
			tmpIn  = socket.getInputStream();
			tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("BluetoothSppService", "temp sockets not created", e);
        }
        this.inputStream  = tmpIn;
        this.outputStream = tmpOut;
    }
    
    @Override
    public void run() {
        byte[] buff = new byte[1024];
        int count = 0;
        int next = 0;
        int len;
        
        while (true) {
            try {
		    	count += read(buff, next);
		    	next++;
		    	// Six bytes cover the header and, for 'ln' packets, the three length digits at
		    	// indices 2 to 4.
		    	if (count < 6) {
		    		continue;
		    	}
		    	
		    	if (buff[0] == 'A' && buff[1] == 'D') {
		    		// accelerometer packets are 13 bytes long
		    		int ad_len = 13;
			    	do {
			    		count += read(buff, next);
			    		next++;
			    	} while (count < ad_len);
		    	} else if (buff[0] == 'l' && buff[1] == 'n') {
		    		// three decimal digits give the payload length
		    		len = (buff[2]-0x30)*100 + (buff[3]-0x30)*10 + (buff[4]-0x30) + 2 + 1;
		    		
			    	do {
			    		count += read(buff, next);
			    		next++;
			    	} while (count < len && next < buff.length);
		    	}
		    	
		        // running is set before the message is sent so that the handler's reset cannot be
		        // overwritten. buff itself is passed, not a copy, so it must stay untouched until
		        // then.
		        service.running = true;
		        // 1 = message read
		        service.handler.obtainMessage(1, count, -1, buff).sendToTarget();
		        
		        // wait until the handler has consumed the buffer
		        while (service.running) {
		        	try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		        }
		        count = 0;
		        next = 0;
	        } catch (IOException e) {
            	Log.e("BluetoothSppService", "connection lost", e);
            	service.connectionLost();
            	break;
	        }
		}
	}
	
	// read() gives -1 once the device has closed the stream
	private int read(byte[] buff, int next) throws IOException {
		int n = inputStream.read(buff, next, 1);
		if (n < 0) {
			throw new IOException("stream closed by the device");
		}
		return n;
	}

	public void write(byte[] buffer) {
    	try {
    		outputStream.write(buffer);
    		// 2 = message written
    		service.handler.obtainMessage(2, -1, -1, buffer).sendToTarget();
		} catch (IOException e) {
	        Log.e("BluetoothSppService", "Exception during write", e);
		}
	}

    public void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("BluetoothSppService", "close() of connect socket failed", e);
        }
    }
}
