/*
 * Sends a caller-supplied APDU as the data of a mode 0x01, code 0x01 0x05 frame; when
 * Command.onReceive accepts the reply, its data bytes go to onSuccess.
 */
package com.welbera.ipos;

public abstract class Apdu extends Command {

	private byte[] apdu;
	
	/**
	 * 接口apdu的构造函数
	 * @param apdu	apdu的内容
	 */
	public Apdu(byte[] apdu) {
		this.apdu = apdu;
	}
	
	@Override
	public byte[] toBytes() {
		byte cmdMode = 0x01;
		byte[] cmdCode = {0x01, 0x05};
		byte[] cmdData = apdu;
		return packFrame(cmdMode, cmdCode, cmdData);
	}

	/**
	 * 继承父类重写OnRecieve
	 * @param data	返回的数据
	 * @return	成功失败的标志
	 */
	@Override
	public boolean onReceive(byte[] data) {
		if ( !super.onReceive(data) ) return false;
		onSuccess( getFrameData(data) );
		return true;
	}
}
