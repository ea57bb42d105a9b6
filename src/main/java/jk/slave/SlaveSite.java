/*
 * Holds a slave site's configuration and runtime state on top of Site, with per-area arrays sized
 * by area. setAreaNames keeps areaCount in step with the names, and the frame sizes are derived
 * from areaCount.
 */
package jk.slave;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jk.JkSlaver;
import jk.dat.Site;
import jk.sp.Formular;

public class SlaveSite extends Site {
	public int[] areaType; // 各区域的类型
	public Map<String, String> rxm;
	public Set<String> qszl;
	public int[] meta;
	public int[] rdxs;
	public boolean hasQjLlj; // 是否有区界流量计
	
	public File webDir;
	public File datDir;
	public int areaCount;
	public String[] areaNames;
	public int[] dlMax;
	public int missLl; // 流量计缺失数
	public int[] Psn_Dl;
	public int[] Fct_Dl;
	
	/**
	 * Left out of Jackson JSON output.
	 */
	@JsonIgnore
	public String mainUrl;
	
	
	public String vId;

	public Set<String> missRd = new HashSet<>();
	public String[] getAreaNames() {
		return areaNames;
	}
	public void setAreaNames(String[] areaNames) {
		this.areaNames = areaNames;
		// areaCount follows the array length; a null array throws here.
		this.areaCount = this.areaNames.length;
	}
	
	// 电流校对值
	public int[] offset_dl;
	
	/**
	 * Zeroes a current below the positive offset at that index and logs it: with offset 5, a 3
	 * gives 0 and a 7 stays 7. Other values, a null offset array or an index beyond its end pass
	 * through unchanged.
	 */
	public int adjust_dl(int jzh, int oldval) {
		if (offset_dl != null && offset_dl.length > jzh) {
			int ofv = offset_dl[jzh];
			if (ofv > 0 && oldval < ofv) {
				int nv = (oldval > ofv) ? oldval : 0;
				JkSlaver.log.info(String.format("电流校对:%s: %s < %s -->0",jzh, oldval, ofv));
				return nv;
			}
		}
		return oldval;
	}
	
	/**
	 * 计算运行数据帧最大字节数
	 */
	public int calJkDatBytes() {
		return Formular.calRunPkgBytes(areaCount);
	}
	
	/**
	 * 计算控制参数帧长度
	 */
	public int calCtrlDatLength() {
		// One leading byte plus two per area, e.g. 3 areas give 7.
		return 1+2*areaCount;
	}
	
	
	public static int CYCLE_MS = 5*1000;	// 收集时钟周期

	

	public long timeLastJk;			// 最后监控时间
	public String commPort = "COM1";
}
