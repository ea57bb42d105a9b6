/*
 * Carries a data file's header fields and converts between a time, a slot id and a byte address
 * using h_btime, h_cycle and h_recBytes.
 */
package jk.dat;

import java.io.File;

import jk.slave.SlaveSite;

public class DatFileHeader {
	public static final byte	DAT_FILE_HEADER_LENGTH	= 64;

	public byte			h_ver	= 0x10;
	public byte			h_count;
	public int			h_cycle	= SlaveSite.CYCLE_MS;
	public String		h_code;
	public int			h_recBytes;
	public String		h_month;

	/**
	 * 文件起始时刻
	 */
	public long			h_btime;
	/**
	 * 初始化时指定的当前文件
	 */
	public File			curFile;

	public DatFileHeader() {
		super();
	}

	/**
	 * Starts the file at the current month's first instant.
	 */
	public DatFileHeader(SlaveSite site) {
		this.h_code = site.code;
		this.h_count = (byte) site.areaCount;
		this.h_recBytes = DatFile.calculateRecordBytes(h_count);
		this.h_cycle = SlaveSite.CYCLE_MS;
		this.h_btime = DatFile.calculateInitTime(System.currentTimeMillis());
	}

	/**
	 * E.g. with cycle 60000, a time 125000 ms after h_btime gives id 2.
	 */
	public long calculateDatId(long time) {
		return (time - h_btime) / h_cycle;
	}

	public long calculateDatAddr(long datId) {
		return DAT_FILE_HEADER_LENGTH + datId * h_recBytes;
	}
	
	public long calculateTimeByAddr(long addr) {
		return ((addr - DatFileHeader.DAT_FILE_HEADER_LENGTH) / h_recBytes)
				* h_cycle + h_btime;
		 
	}
}
