/*
 * Names two-bit fields of a record's error-code word as commons-lang BitFields; MxSxD covers the
 * top two bits, and when any of them is set a record is stored and read as its two error bytes
 * only. Some masks share bits, such as Sw with HsWdS2 and HsWdS1 with MxSxD.
 */
package jk.dat;

import org.apache.commons.lang.BitField;

public class ErrMask {
	public static final BitField	SbDl	= new BitField(0x0003);
	public static final BitField	Ll		= new BitField(0x000C);
	public static final BitField	GsYl	= new BitField(0x0030);
	public static final BitField	GsWd	= new BitField(0x00C0);
	public static final BitField	HsYl	= new BitField(0x0300);
	public static final BitField	BsGD	= new BitField(0x0C00);
	public static final BitField	Sw		= new BitField(0x3000);
	
	public static final BitField	HsWdS2	= new BitField(0x3000);	
	public static final BitField	HsWdS1	= new BitField(0xC000);
	public static final BitField	MxSxD	= new BitField(0xC000);
	
	public static final BitField	SxD		= new BitField(0x4000);
	public static final BitField	MxS		= new BitField(0x8000);
	
	public static final BitField Dmps = new BitField(0x30000); 
	/**
	 * True only when both top bits are clear, e.g. 0x0003 is valid and 0x4001 is not.
	 */
	public static boolean isValid(RunDat run) {
		int flag = MxSxD.getRawValue(run.ErrCodeS1);
		return flag == 0;
	}
	
	public static void main(String[] args) {
		BitField	mxs		= new BitField(0x3000);
		int mxsHd = 0x01;
		mxsHd = MxSxD.set(mxsHd);
		mxsHd = Sw.setValue(mxsHd, 1);
		mxsHd = Sw.setValue(mxsHd, 2);
		mxsHd = Sw.setValue(mxsHd, 3);
		mxsHd = Sw.set(0);
		mxsHd = Sw.set(mxsHd);
		String.format("%16s", Integer.toBinaryString(mxsHd)).replace(' ', '0');
		mxs.isSet(mxsHd);
		mxsHd = mxs.clear(mxsHd);
		mxsHd = mxs.getRawValue(mxsHd);
		
		System.out.println(mxs);
	}
}
