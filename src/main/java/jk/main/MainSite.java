/*
 * Extends Site with the main station's settings and counters: serial port, loop cycle, warning
 * thresholds and delays, and atomic or concurrent fields that several threads may update.
 */
package jk.main;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jk.dat.Site;

public class MainSite extends Site {

	public String smsPortName = "COM1";

	public long cycle = 5000;// 默认5s大循环

	public AtomicLong timeLastWork = new AtomicLong(0);

	public AtomicLong timeLastSave;

	/**
	 * A warning code must be seen on this many calls to WarnFrame.warn_start before it sounds.
	 */
	public int minWarnCycle = 3;// 3个周期
	public Set<String> ignoreWarnCD = new HashSet<String>();
	public int delayWarnMinute = 60;// 忽略故障重复告警时间,分钟
	
	public boolean warnAudioEnable=false;
	
	public AtomicInteger gw1avg = new AtomicInteger();
	public Map<String,Integer> gw1all=new ConcurrentHashMap<String,Integer>();
}
