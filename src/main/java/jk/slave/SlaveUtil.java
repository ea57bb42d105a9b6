/*
 * Packs control values into a little-endian buffer of 16-bit values, with a main method that logs
 * a sample as hex.
 */
package jk.slave;

import jk.dat.CtrlDat;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlaveUtil {	
	
	private static final Logger log = LoggerFactory.getLogger(SlaveUtil.class);
	
	public static final byte D_S_PL = 0x70;
	public static final byte D_C_PL = 0x71;
	
	/**
	 * SbPlS1 goes to bytes 0 and 1, then SbPlS2[n-1] to bytes 2n and 2n+1, low byte first; bits
	 * above 16 are dropped.
	 */
	public static byte[] pl2bytes(CtrlDat dat) {
		//value = 291h;
		//array[0] = 91h; // 最低位
		//array[1] = 02h; // 最高位
		byte[] buf = new byte[2*(dat.areaCount+1)];
		int idx = 0;

		int srt = dat.SbPlS1;
		idx = 0;
		buf[idx+0] = (byte) (srt & 0x000000ff);
		buf[idx+1] = (byte) ((srt >> 8) & 0x000000ff);
		
		for (int n = 1; n <= dat.areaCount; n++) {
			srt = dat.SbPlS2[n-1];
			idx = 2*n;
			buf[idx+0] = (byte) (srt & 0x000000ff);
			buf[idx+1] = (byte) ((srt >> 8) & 0x000000ff);
		}
		
		return buf;
	}
	
	/**
	 * For two areas this logs "230135123412": 0x123, 0x1235 and 0x1234 as low/high byte pairs.
	 */
	public static void main(String[] args) {
		CtrlDat dat = new CtrlDat(null,2);
		dat.SbPlS1 = 0x123;
		dat.SbPlS2[0] = 0x1235; dat.SbPlS2[1] = 0x1234;
		byte[] buf = pl2bytes(dat);
		String hs = Hex.encodeHexString(buf);
		log.info(hs);
	}
}
