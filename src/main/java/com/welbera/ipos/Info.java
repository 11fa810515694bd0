/*
 * Sends a data-less mode 0x01, code 0x01 0x04 frame and passes the data bytes of an accepted reply
 * to onSuccess.
 */
package com.welbera.ipos;

public abstract class Info extends Command {

	public Info() {
	}

	@Override
	public final byte[] toBytes() {
		byte cmdMode = 0x01;
		byte[] cmdCode = {0x01, 0x04};
		byte[] cmdData = null;
		return packFrame(cmdMode, cmdCode, cmdData);
	}
	
	@Override
	public final boolean onReceive(byte[] data) {
		if ( !super.onReceive(data) ) return false;
		onSuccess( getFrameData(data) );
		return true;
	}

}
