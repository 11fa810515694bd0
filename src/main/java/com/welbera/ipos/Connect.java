/*
 * Sends the connect frame (mode 0x01, code 0x01 0x01, no data) and loads the shared count from an
 * accepted reply.
 */
package com.welbera.ipos;

public abstract class Connect extends Command {

	public Connect() {
		
	}
	
	@Override
	public final byte[] toBytes() {
		byte cmdMode = 0x01;
		byte[] cmdCode = {0x01, 0x01};
		byte[] cmdData = null;
		byte[] frame = packFrame( cmdMode, cmdCode, cmdData);
		// The sequence is forced to 0, so the LRC must be recomputed.
		frame[0] = 0x00;
		frame[1] = 0x00;
		frame[frame.length - 1] = getLRC(frame);
		return frame;
	}

	@Override
	public final boolean onReceive(byte[] data) {
		if ( !super.onReceive(data) ) return false;
		log.d( byteToString(data) );
		
		//from the response get count
		byte[] frameData = getFrameData(data);
		if (frameData.length < 2) {
			this.onFail(FRAME_INVALID);
			return false;
		}
		// A device value of 0x0010 makes the next request use 0x0011.
		Command.setCount( getInteger( frameData[0], frameData[1] ) );
		Command.stepCount();
		
		onSuccess(null);
		
		return true;
	}
	
}
