/*
 * Turns a text command into a byte packet. The first two characters become the command code. After
 * that, each comma-separated type token ("byte", "short", "long", "utf") is followed by a value
 * that is packed in binary, and a one-byte checksum ends the packet. Each value must be followed
 * by its own comma, because the value is found by scanning ahead to the next comma.
 */
package jp.co.sellerex.meg40;

class CommandEncoder {

	public CommandEncoder() {
	}

	// The first two characters are the command code, the rest is a comma-separated
	// list of type and value tokens. A checksum byte is appended at the end.
	public byte[] encode(String command) {
		byte[] comline = new byte[1024];
		int length = 0;
		
		comline[length] = (byte) command.codePointAt(length);
		
		length++;
		
		comline[length] = (byte) command.codePointAt(length);
		
		length++;
		
		
		
		// With no comma, indexOf returns -1 and args is the whole command.
		String args = command.substring(command.indexOf(",")+1);
		char[] command_c = args.toCharArray();
		
		String cmdbody = new String();
		for (int i = 0; i < command_c.length; i++) {
			if (command_c[i] != ',') {
				cmdbody += command_c[i];
			} else {
				// After a type's value is written, the loop still collects the value's characters
				// into cmdbody. At the value's closing comma they match no type name and are
				// cleared.
				if (cmdbody != "") {
					
		    		if (cmdbody.compareTo("byte") == 0) {
		    			int lp = i;
		    			do {
		    					lp++;
		    			} while (command_c[lp] != ',');
		    			String number = new String();
		    			int num = lp - i - 1;
		    			for (int m = 1; m <= num; m++) {
		    				int digit = command_c[i+m] - 0x30;
		    				number += Integer.toHexString(digit);
		    			}
		    			
		    			// Digits 0 to 9 map to the same hex character, so "byte,200," rebuilds
		    			// "200" and stores 0xC8. Values above 255 keep only their low 8 bits.
		    			byte b = (byte) (Integer.valueOf(number) & 0xff);
		    			comline[length] = b;
		    			length++;
		    		} else if (cmdbody.compareTo("short") == 0) {
		    			int lp = i;
		    			do {
		    					lp++;
		    			} while (command_c[lp] != ',');
		    			String number = new String();
		    			
		    			int num = lp - i - 1;
		    			for (int m = 1; m <= num; m++) {
		    				int digit = command_c[i+m] - 0x30;
		    				number += Integer.toHexString(digit);
		    			}
		    			
		    			// High byte first: 1000 is stored as 0x03, 0xE8.
		    			byte a = (byte) (Integer.valueOf(number) >>> 8 & 0xff);
		    			byte b = (byte) (Integer.valueOf(number) & 0xff);
		    			comline[length] = a;
		    			length++;
		    			comline[length] = b;
		    			length++;
		    		} else if (cmdbody.compareTo("long") == 0) {
		    			int lp = i;
		    			int end = lp;
		    			do {
		    					end+=1;
		    			} while (command_c[end] != ',');
		    			int num = end - lp - 1;
		    			
		    			String valueStr = args.substring(lp+1, lp+num+1);
		    			// big-endian
		    			byte a = (byte) ((Integer.parseInt(valueStr) >>> 24) & 0xff);
		    			byte b = (byte) ((Integer.parseInt(valueStr) >>> 16) & 0xff);
		    			byte c = (byte) ((Integer.parseInt(valueStr) >>> 8) & 0xff);
		    			byte d = (byte) ((Integer.parseInt(valueStr)) & 0xff);
		    			comline[length] = a;
		    			length++;
		    			comline[length] = b;
		    			length++;
		    			comline[length] = c;
		    			length++;
		    			comline[length] = d;
		    			length++;
		    		} else if (cmdbody.compareTo("utf") == 0) {
		    			int lp = i;
		    			do {
		    				lp+=1;
		    			} while (command_c[lp] != ',');
		    			int num = lp - i - 1;
		    			
		    			// byte count of the string, big-endian
		    			int byteCount = num * 2;
			    		byte a = (byte) ((byteCount >>> 24) & 0xff);
			    		byte b = (byte) ((byteCount >>> 16) & 0xff);
			    		byte c = (byte) ((byteCount >>> 8) & 0xff);
			    		byte d = (byte) ((byteCount) & 0xff);
			    		comline[length] = a;
			    		length++;
			    		comline[length] = b;
			    		length++;
			    		comline[length] = c;
			    		length++;
			    		comline[length] = d;
			    		length++;
			    		// each character as two bytes, low byte first
		    			for (int n = 1; n <= num; n++) {
		    				byte e = (byte) (command_c[i+n] & 0xff);
		    				byte f = (byte) ((command_c[i+n]>>>8) & 0xff);
		    				comline[length] = e;
				    		length++;
				    		comline[length] = f;
				    		length++;
		    			}
		    		}
			    	
					cmdbody = "";

				}   						
			}
		}
		
		// The copy takes one byte past length, which is still zero in comline. That last slot then
		// receives the sum of all earlier bytes modulo 256: for "XY" with no comma the sum is 0x58
		// + 0x59 = 0xB1.
		byte[] cmd = new byte[length+1];
		System.arraycopy(comline, 0, cmd, 0, length+1);
		byte sum = 0;
		for (int j = 0; j < cmd.length-1; j++) {
			sum += (cmd[j] & 0xff);
		}
		cmd[cmd.length-1] = sum;
	
		return cmd;
	}
}
