/*
 * Runs on the handler's thread and turns connection messages into state on meg and calls to its
 * listener. Code 0 with arg1 3 marks the link connected, 3 stores the device name, 4 and 5 report
 * failure and disconnection, and 1 carries a received packet. Each packet is trimmed to its length
 * and routed by its two-byte header. Then meg.sppService.running is cleared, which lets the
 * reading thread reuse its buffer.
 */
package jp.co.sellerex.meg40;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
	final Meg meg;
	
	MessageHandler(Meg meg) {
		super();
		this.meg = meg;
	}

	public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0: // state change
	        switch (msg.arg1) {
	        case 3: // connected
	        	if (meg.listener != null) {
	        		meg.listener.onMegConnected();
	        	}
	        	// connected is set after onMegConnected returns, so the callback still sees the
	        	// earlier value; the same holds on disconnect below.
	        	meg.connected = true;
	        	
	            break;
	        }
	        break;
        case 2: // message written
	        break;
        case 1: // message read
	        byte[] readBuffer = (byte[]) msg.obj;
	        
	        int length = msg.arg1;
	        if (length > 0) {
	        	byte[] readBuf = new byte[length];
	        	System.arraycopy(readBuffer, 0, readBuf, 0, length);
	        	dispatch(readBuf);
	        	// Cleared only after the listener callbacks return; if arg1 is not positive,
	        	// running stays set.
	        	meg.sppService.running = false;
	        }
	        break;
        case 3: // device name
	        // save the connected device's name
	        meg.deviceName = msg.getData().getString("deviceName");
	        break;
	        
        case 4: // connection failed
        	if (meg.listener != null) {
        		meg.listener.onMegConnectionFailed();
        	}
	        break;
	        
        case 5: // disconnected
            // The name is reset to empty before the listener hears of the disconnect.
            meg.deviceName = "";
        	if (meg.listener != null) {
        		meg.listener.onMegDisconnected();
        	}
            meg.connected = false;
        	break;
        }
    }
	
    private void dispatch(byte[] data) {
    	if (data[0] == 'S' && data[1] == 'L') {
        	if (meg.listener != null) {
        		meg.listener.onMegSleep();
        	}
    	} else if (data[0] == 'S' && data[1] == 'D') {
    		updateStatus(data);
        	if (meg.listener != null) {
        		meg.listener.onMegStatusChanged(meg.status);
        	}
    	} else if (data[0] == 'V' && data[1] == 'L') {
        	if (meg.listener != null) {
        		meg.listener.onMegVoltageLow();
        	}
    	} else if (data[0] == 'K' && data[1] == 'I') {
    		// Only the lowest bit of bytes 2 and 3 is passed on, so each value is 0 or 1.
    		int cross = data[2] & 1;
    		int aster = data[3] & 1;
        	if (meg.listener != null) {
        		meg.listener.onMegKeyPush(cross, aster);
        	}
    	} else if (data[0] == 'K' && data[1] == 'C' ||
    			data[0] == 'C' && data[1] == 'K') {
    		// key check replies are ignored
    	} else if (data[0] == 'D' && data[1] == 'D') {
    			
			// A 12-bit number from the low nibble of data[2] and all of data[3]: 0x01, 0x2C give
			// 256 + 44 = 300. deg ranges from 0 to 255.
			int no = (data[2] & 0x0F) *256 + (data[3] & 0xff);
			int deg = (data[4] & 0xff);
        	if (meg.listener != null) {
	    		meg.listener.onMegDirectionChanged(no, deg);
        	}
    	} else if (data[0] == 'A' && data[1] == 'D') {
    		
			// Each axis is a signed big-endian pair: bytes 0xFF, 0xFE give 0xFFFE, which the short
			// cast turns into -2.
			short x = (short) (((data[6]<<8) & 0xff00) + (data[7] & 0xff));
			short y = (short) (((data[8]<<8) & 0xff00) + (data[9] & 0xff));
			short z = (short) (((data[10]<<8) & 0xff00) + (data[11] & 0xff));
			
        	if (meg.listener != null) {
	    		meg.listener.onMegAccelChanged(x, y, z);
        	}
    	} else if (data[0] == 'B' && data[1] == 'G') {
    		
			int bg = data[2] & 1;
        	if (meg.listener != null) {
	    		meg.listener.onMegGraphicsCommandStart(bg);
        	}
    	} else if (data[0] == 'E' && data[1] == 'G') {
    		
			int bg = data[2] & 1;
        	if (meg.listener != null) {
	    		meg.listener.onMegGraphicsCommandEnd(bg);
        	}
    	} else if (data[0] == 'R' && data[1] == 'G') {
    		// no callback for this packet
    	} else if (data[0] == 'C' && data[1] == 'R') {
    		
			int cr = data[2] & 1;
        	if (meg.listener != null) {
	    		meg.listener.onMegSetContext(cr);
        	}
    	} else if (data[0] == 'R' && data[1] == 'I') {
    		// no callback for this packet
    	} else if (data[0] == 'E' && data[1] == 'I') {
    		
			int bi = data[2] & 1;
        	if (meg.listener != null) {
	    		meg.listener.onMegDeleteImage(bi);
        	}
    	}
    }
    
    /**
     * Flags come from bits of data[2]: bit 0 is LCD, bit 5 is LR mode and bit 7 is voltage, so
     * 0xA1 sets all three. data[3] and data[4] are stored as unsigned values from 0 to 255.
     */
    private synchronized void updateStatus(byte[] data) {

		if (isLcdOn(data)) {
			meg.status.setLCDStatus(true);
		} else {
			meg.status.setLCDStatus(false);
		}
		if (isLrMode(data)) {
			meg.status.setLRmode(true);
		} else {
			meg.status.setLRmode(false);
		}
		if (isVoltageOk(data)) {
			meg.status.setVoltageStatus(true);
		} else {
			meg.status.setVoltageStatus(false);
		}
		int as = data[3] & 0xff;
		meg.status.setAutoSleepValue(as);
		int b = data[4] & 0xff;
		meg.status.setBrightnessValue(b);
    }
    
    private boolean isLcdOn(byte[] data) {
    	int lo = Integer.parseInt("00000001",2);
    	if ((data[2] & lo) == lo) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isLrMode(byte[] data) {
    	int lo = Integer.parseInt("00100000",2);
    	if ((data[2] & lo) == lo) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isVoltageOk(byte[] data) {
    	int lo = Integer.parseInt("10000000",2);
    	if ((data[2] & lo) == lo) {
    		return true;
    	}
    	return false;
    }
}
