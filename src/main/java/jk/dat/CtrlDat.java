/*
 * Serializable control settings for one site with areaCount areas. Scalar S1 values carry _Lv/_Uv
 * bounds, and per-area S2 arrays carry matching bound arrays. There are also water-level bounds,
 * SMS fields and a switch bitmask. The two-argument constructor sizes every array to areaCount.
 * The no-argument constructor leaves them null, so demoInitDat and the S2 change methods need the
 * sized form.
 */
package jk.dat;

import java.io.Serializable;

public class CtrlDat implements Serializable {

	private static final long serialVersionUID= -28268056087016491L;
	/**块高*/
	public int gw5= 50, gw10= 100,hw5=50,hw10=100;
	/**
	 * Indexed by area number 0..areaCount-1; value, lower and upper arrays share the same index.
	 */
	public int[] HsWdS2, HsWdS2_Lv, HsWdS2_Uv;
	public int[] GsWdS2, GsWdS2_Lv, GsWdS2_Uv;
	public int[] HsYlS2, HsYlS2_Lv, HsYlS2_Uv;
	public int[] GsYlS2, GsYlS2_Lv, GsYlS2_Uv;
	public int[] SbPlS2;
	/**水位下限、上限*/
	public int Sw_Lv, Sw_Uv;
	public int SbPlS1;
	public int HsWdS1, HsWdS1_Lv, HsWdS1_Uv;
	public int GsWdS1, GsWdS1c, GsWdS1_Lv, GsWdS1_Uv;
	public int HsYlS1, HsYlS1_Lv, HsYlS1_Uv;
	public int GsYlS1, GsYlS1_Lv, GsYlS1_Uv;
	public int[] HsWd1, HsWd1c;
	
	/**系统指令短信号码*/
	public String SMS, Passwd;
	/**场地数*/
	public int areaCount;
	/** 暴喷桥开关*/
	public int bpqKG= 127;// 开关跨坐(0x01:转诊阀,0x08:排污阀,0x10:冷水电磁阀,0x20:过渡阀,0x40:二进一冷阀)
	/**地点*/
	public String siteCode;

	public CtrlDat() {
	}

	public CtrlDat(String siteCode, int areaCount) {
		this.areaCount= areaCount;
		this.siteCode= siteCode;
		HsWd1= new int[this.areaCount];
		HsWd1c= new int[this.areaCount];
		HsWdS2= new int[this.areaCount];
		HsWdS2_Lv= new int[this.areaCount];
		HsWdS2_Uv= new int[this.areaCount];
		GsWdS2= new int[this.areaCount];
		GsWdS2_Lv= new int[this.areaCount];
		GsWdS2_Uv= new int[this.areaCount];
		HsYlS2= new int[this.areaCount];
		HsYlS2_Lv= new int[this.areaCount];
		HsYlS2_Uv= new int[this.areaCount];
		GsYlS2= new int[this.areaCount];
		GsYlS2_Lv= new int[this.areaCount];
		GsYlS2_Uv= new int[this.areaCount];
		SbPlS2= new int[this.areaCount];
	}
	
	/**
	 * Each S1 triple is a base value with bounds 4 below and 4 above it. Area i adds (i+1)*10 to
	 * all three. For example, area 0 gets GsWdS2 315 within 311..319, and SbPlS2[0] is 151.
	 */
	public void demoInitDat(){
		SMS="13000000000";
		Passwd="<PASSWORD>";
		Sw_Lv= 111;
		Sw_Uv= 199;
		SbPlS1= 150;
		for (int i= 0; i < areaCount; i++) {
			SbPlS2[i]= 150+i+1;
		}
		GsWdS1= 305;
		GsWdS1_Lv= 301;
		GsWdS1_Uv= 309;
		for (int i= 0; i < areaCount; i++) {
			GsWdS2[i]= 305+(i+1)*10;
			GsWdS2_Lv[i]= 301+(i+1)*10;
			GsWdS2_Uv[i]= 309+(i+1)*10;
		}
		
		HsWdS1= 205;
		HsWdS1_Lv= 201;
		HsWdS1_Uv= 209;
		for (int i= 0; i < areaCount; i++) {
			HsWdS2[i]= 205+(i+1)*10;
			HsWdS2_Lv[i]= 201+(i+1)*10;
			HsWdS2_Uv[i]= 209+(i+1)*10;
		}
		
		GsYlS1= 605;
		GsYlS1_Lv= 601;
		GsYlS1_Uv= 609;
		for (int i= 0; i < areaCount; i++) {
			GsYlS2[i]= 605+(i+1)*10;
			GsYlS2_Lv[i]= 601+(i+1)*10;
			GsYlS2_Uv[i]= 609+(i+1)*10;
		}
		
		HsYlS1= 505;
		HsYlS1_Lv= 501;
		HsYlS1_Uv= 509;
		for (int i= 0; i < areaCount; i++) {
			HsYlS2[i]= 505+(i+1)*10;
			HsYlS2_Lv[i]= 501+(i+1)*10;
			HsYlS2_Uv[i]= 509+(i+1)*10;
		}
		
	}

	/**
	 * Arguments come as max then min and are stored in _Uv and _Lv without being compared. An
	 * areaNo outside the array throws ArrayIndexOutOfBoundsException before any field changes.
	 */
	public void changeYlHsS2(int areaNo, int val,int max,int min) {
		HsYlS2[areaNo]= val;
		HsYlS2_Lv[areaNo]=min;
		HsYlS2_Uv[areaNo]=max;
		onChange();
	}
	
	public void changeYlGsS2(int areaNo, int val,int max,int min) {
		GsYlS2[areaNo]= val;
		GsYlS2_Lv[areaNo]=min;
		GsYlS2_Uv[areaNo]=max;
		onChange();
	}
	
	public void changeGsWdS2(int areaNo, int val,int max,int min) {
		GsWdS2[areaNo]= val;
		GsWdS2_Lv[areaNo]=min;
		GsWdS2_Uv[areaNo]=max;
		onChange();
	}
	
	public void changeHsWdS2(int areaNo, int val,int max,int min) {
		HsWdS2[areaNo]= val;
		HsWdS2_Lv[areaNo]=min;
		HsWdS2_Uv[areaNo]=max;
		onChange();
	}
	/**
	 * Writes one area's value without bounds and calls the SbPl hook, not onChange.
	 */
	public void changeSbPlS2(int areaNo, int val) {
		SbPlS2[areaNo]= val;
		onChangeSbPl();
	}
	
	/**
	 * areaNo is unused, because the water-level bounds are single values for the whole site.
	 */
	public void changeSw(int areaNo, int max, int min) {
		Sw_Lv= min;
		Sw_Uv= max;
		onChange();
	}
	/**
	 * areaNo is unused here too; SbPlS1 is one scalar.
	 */
	public void changeSbPlS1(int areaNo, int val) {
		SbPlS1=val;
		onChangeSbPl();
	}
	/**
	 * Both hooks are empty, so the change methods only update fields.
	 */
	private void onChange(){
		
	}
	private void onChangeSbPl(){
		
	}
}
