/*
 * Sends a data-less mode 0x01, code 0x02 0x01 frame; a reply that Command.onReceive accepts calls
 * onSuccess(null).
 */
package com.welbera.ipos;

public abstract class Config extends Command {

	public Config() {
		
	}
	
	@Override
	public byte[] toBytes() {
		byte cmdMode = 0x01;
		byte[] cmdCode = {0x02, 0x01};
		byte[] cmdData = null;
		return packFrame(cmdMode,cmdCode,cmdData);
	}
	
	@Override
	public boolean onReceive(byte[] data) {
		if ( !super.onReceive(data) ) return false;
		onSuccess(null);
		return true;
	}

}
