/*
 * Stores and reads fixed-size sensor records in one binary file per calendar month: a header with
 * the record size, cycle and start time fills the first 64 bytes, and each record's slot is found
 * from its timestamp through DatFileHeader. Writers call writeHeader for the file, then saveDat
 * appends each record by time; readers open the month's file, rebuild the header with _loadHeader,
 * turn a time into a slot address and decode it through _readRecord and fromBytes. toBytes,
 * fromBytes and calculateRecordBytes share one field order and must change together. A record
 * whose ErrCodeS1 has either MxSxD bit set is stored as its two error bytes only.
 */
package jk.dat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jk.utils.JkUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatFile {
	private static final Logger		log				= LoggerFactory
																		.getLogger(DatFile.class);

	/**
	 * 根据数据区域数，计算记录中采集数据字节数
	 * 
	 * @param areaCount
	 * @return
	 */
	public static int calculateRecordBytes(int areaCount) {
		// Each collected value is a big-endian short, and the extra 2 bytes hold the two BsBpqFlag
		// bytes that toBytes appends; e.g. two areas give 26 values and 26*2+2 = 54 bytes.
		return calculateRecordDats(areaCount) * 2 + 2;
	}

	/**
	 * 根据数据区域数，计算记录中采集的数据数
	 * 
	 * @param areaCount
	 * @return
	 */
	public static int calculateRecordDats(int areaCount) {
		// Eight site-level values (ErrCodeS1 through Sw) plus nine per area, matching the loop in
		// toBytes; areaCount 0 gives 8.
		return 8 + 9 * areaCount;
	}

	/**
	 * 根据时刻，计算该时起始时刻（所属月份设1号0点），返回（毫秒）。
	 * 
	 * @param time
	 * @return
	 */
	public static long calculateInitTime(long time) {
		// Uses the default time zone, so the month boundary, and with it h_btime and every slot
		// address, depends on the JVM's zone; e.g. the 15th at 13:45:10.250 becomes the 1st at
		// 00:00:00.000 of the same month.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		long t = cal.getTimeInMillis();
		if (log.isDebugEnabled())
			log.debug(JkUtil.DF_yMdHms_V.format(time) + " start at: "
					+ JkUtil.DF_yMdHms_V.format(t));
		return t;
	}

	/**
	 * 写数据文件头部数据，文件不存在时新建。
	 * 
	 * @param hdr
	 * @throws Exception
	 */
	public static void writeHeader(DatFileHeader hdr) throws Exception {
		// Mode rw creates a missing file and does not truncate an existing one, so rewriting the
		// header leaves stored records intact. The fixed fields take 17 bytes, then a length byte
		// and the bytes of h_month and of h_code; all of it must fit below offset 64, where
		// calculateDatAddr puts the first record.
		RandomAccessFile raf = new RandomAccessFile(hdr.curFile, "rw");
		try {
			raf.seek(0);

			// Byte 0 holds the header length; _loadHeader skips it by seeking to offset 1.
			raf.write(DatFileHeader.DAT_FILE_HEADER_LENGTH);
			raf.write(hdr.h_ver);
			raf.write(hdr.h_count);
			// Stored as a short, so the record size must fit in 16 bits.
			raf.writeShort(hdr.h_recBytes);
			raf.writeInt(hdr.h_cycle);

			raf.writeLong(hdr.h_btime);

			// Strings use the platform default charset behind a one-byte length, since write(int)
			// keeps only the low 8 bits of the length.
			byte[] cd = hdr.h_month.getBytes();
			raf.write(cd.length);
			raf.write(cd);
			
			cd = hdr.h_code.getBytes();
			raf.write(cd.length);
			raf.write(cd);
		} finally {
			raf.close();
		}
	}

	/**
	 * Reads the fields in exactly the order writeHeader wrote them; a file shorter than its header
	 * raises EOFException. curFile stays null, so the result serves for address math and reading
	 * only.
	 */
	static DatFileHeader _loadHeader(RandomAccessFile raf) throws Exception {
		DatFileHeader dh = new DatFileHeader();

		raf.seek(1);

		dh.h_ver = raf.readByte();
		dh.h_count = raf.readByte();
		dh.h_recBytes = raf.readShort();
		dh.h_cycle = raf.readInt();

		dh.h_btime = raf.readLong();

		byte[] buf = new byte[raf.read()];
		raf.readFully(buf);
		dh.h_month = new String(buf);

		buf = new byte[raf.read()];
		raf.readFully(buf);
		dh.h_code = new String(buf);

		return dh;
	}

	static SimpleDateFormat sdf		= new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss");
	static public FastDateFormat df_RundatFilename = FastDateFormat
			.getInstance("yyyyMM'.dat'");

	/**
	 * <pre>
	 * 读取指定目录、指定时间的数据
	 * 
	 * @param datDir
	 * @param datTime
	 * @param interval
	 * @return
	 * @throws Exception
	 * </pre>
	 */
	public static RunDat readDat(File datDir, long datTime, long interval)
			throws Exception {
		RandomAccessFile raf = null;
		long addr = 0, did = 0;
		File datFile = null;
		String fname = null;
		DatFileHeader header = null;
		RunDat dat = null;

		try {
			// The file is picked by the month of datTime through the yyyyMM'.dat' pattern, so a
			// time is looked up only in its own month's file.
			fname = df_RundatFilename.format(datTime);
			datFile = new File(datDir, fname);
			if (!datFile.exists())
				return null;
			raf = new RandomAccessFile(datFile, "r");

			header = _loadHeader(raf);

			did = header.calculateDatId(datTime);

			addr = header.calculateDatAddr(did);

			// Snaps the time to the start of its slot: with cycle 60000 and 54-byte records, a
			// time 125000 ms after h_btime gives id 2, address 64+2*54 = 172, and back to
			// h_btime+120000.
			datTime = header.calculateTimeByAddr(addr);

			dat = _readRecord(raf, header, addr, datTime);

			return dat;
		} catch (Exception e) {
			log.error("读取数据文件错误:", e);
		} finally {
			if (raf != null)
				raf.close();
		}
		return null;
	}

	/**
	 * <pre>
	 * 从指定时间起读取多条数据，rows为负时向前读取
	 * @param datDir
	 * @param startTime
	 * @param rows
	 * @param interval
	 * @return
	 * @throws Exception
	 * </pre>
	 */
	public static RunDat[] readDat(File datDir, long startTime, int rows,
			long interval) throws Exception {
		List<RunDat> rds = new ArrayList<RunDat>();

		RandomAccessFile raf = null;
		long timeTarget = 0, addr = 0, did = 0, itv_ms = 0;
		File datFile = null;
		String fname = null;
		DatFileHeader header = null;
		RunDat dat = null;

		try {
			timeTarget = startTime;
			fname = df_RundatFilename.format(timeTarget);

			datFile = new File(datDir, fname);
			if (!datFile.exists())
				return new RunDat[0];
			raf = new RandomAccessFile(datFile, "r");

			header = _loadHeader(raf);

			did = header.calculateDatId(timeTarget);

			addr = header.calculateDatAddr(did);

			timeTarget = header.calculateTimeByAddr(addr);

			// The step is the larger of the requested interval and the file's cycle, so it is
			// never shorter than one slot; it is recomputed whenever another month's header is
			// loaded.
			itv_ms = interval > header.h_cycle ? interval : header.h_cycle;
			int row_size = Math.abs(rows);
			// The start slot itself is not returned, because the time moves one step before the
			// first read: rows=3 with a 60000 ms step reads the slots 60, 120 and 180 seconds
			// after the snapped start, rows=-3 walks backwards, and rows=0 gives an empty array.
			for (int n = 1; n <= row_size; n++) {
				timeTarget = rows > 0 ? timeTarget + itv_ms : timeTarget
						- itv_ms;

				fname = df_RundatFilename.format(timeTarget);
				// Crossing a month boundary switches to that month's file and header; reading
				// stops when that file does not exist.
				if (!fname.equals(datFile.getName())) {
					raf.close();

					datFile = new File(datDir, fname);
					if (!datFile.exists())
						break;
					raf = new RandomAccessFile(datFile, "r");

					header = _loadHeader(raf);
					itv_ms = interval > header.h_cycle ? interval
							: header.h_cycle;
				}

				did = header.calculateDatId(timeTarget);

				addr = header.calculateDatAddr(did);

				// A slot at or past the file length has not been written yet, so reading ends
				// there instead of failing.
				if (addr >= datFile.length()) {
					break;
				}

				dat = _readRecord(raf, header, addr, timeTarget);

				rds.add(dat);
			}

			return rds.toArray(new RunDat[0]);
		} catch (Exception e) {
			log.error("读取数据文件错误:", e);
		} finally {
			if (raf != null)
				raf.close();
		}
		return rds.toArray(new RunDat[0]);
	}

	/**
	 * <pre>
	 * 将RunDat转换为记录数据
	 * @param dat
	 * @return
	 * @throws Exception
	 * </pre>
	 */
	public static byte[] toBytes(RunDat dat) throws Exception {

		// Writes each value as a big-endian short (its low 16 bits), e.g. a -1 placeholder becomes
		// FFFF, in the order fromBytes reads, then the two flag bytes. The per-area arrays need at
		// least dat.count entries, and the length equals the slot size only when dat.count equals
		// the header's h_count.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);

		dos.writeShort(dat.ErrCodeS1);
		dos.writeShort(dat.CtrlPlS1);
		dos.writeShort(dat.SbDlS1);
		dos.writeShort(dat.LlS1);
		dos.writeShort(dat.GsYlS1);
		dos.writeShort(dat.GsWdS1);
		dos.writeShort(dat.HsYlS1);
		dos.writeShort(dat.Sw);

		for (int i = 0; i < dat.count; i++) {
			dos.writeShort(dat.ErrCodeS2[i]);
			dos.writeShort(dat.CtrlPlS2[i]);
			dos.writeShort(dat.SbDlS2[i]);
			dos.writeShort(dat.LlS2[i]);
			dos.writeShort(dat.GsYlS2[i]);
			dos.writeShort(dat.GsWdS2[i]);
			dos.writeShort(dat.HsWdS2[i]);
			dos.writeShort(dat.HsYlS2[i]);
			dos.writeShort(dat.HsWdS1[i]);
		}

		dos.write(dat.BsBpqFlag[0]);
		dos.write(dat.BsBpqFlag[1]);

		byte[] buf = os.toByteArray();
		dos.close(); os.close();
		
		return buf;
	}

	/**
	 * <pre>
	 * 从数据还原出RunDat
	 * @param buf
	 * @param dat
	 * @throws Exception
	 * </pre>
	 */
	public static void fromBytes(byte[] buf, RunDat dat) throws Exception {
		// Checked before any decoding because a short record carries only these two bytes; when
		// any MxSxD bit is set the rest of buf is not record data and the other fields keep their
		// constructor defaults.
		int err = (buf[0] & 0xff) << 8 | (buf[1] & 0xff);// 记录首两字节：ErrCodeS1
		if (ErrMask.MxSxD.isSet(err)) {
			// Kept unsigned here, e.g. bytes C0 00 give 49152, whereas readShort would give a
			// negative value.
			dat.ErrCodeS1 = err;
			return;
		}

		ByteArrayInputStream is = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(is);

		// readShort sign-extends, so a stored FFFF returns as -1; buf must hold
		// calculateRecordBytes(dat.count) bytes or EOFException is thrown.
		dat.ErrCodeS1 = dis.readShort();
		dat.CtrlPlS1 = dis.readShort();
		dat.SbDlS1 = dis.readShort();
		dat.LlS1 = dis.readShort();
		dat.GsYlS1 = dis.readShort();
		dat.GsWdS1 = dis.readShort();
		dat.HsYlS1 = dis.readShort();
		dat.Sw = dis.readShort();

		for (int i = 0; i < dat.count; i++) {
			dat.ErrCodeS2[i] = dis.readShort();
			dat.CtrlPlS2[i] = dis.readShort();
			dat.SbDlS2[i] = dis.readShort();
			dat.LlS2[i] = dis.readShort();
			dat.GsYlS2[i] = dis.readShort();
			dat.GsWdS2[i] = dis.readShort();
			dat.HsWdS2[i] = dis.readShort();
			dat.HsYlS2[i] = dis.readShort();
			dat.HsWdS1[i] = dis.readShort();
		}

		dat.BsBpqFlag[0] = dis.readByte();
		dat.BsBpqFlag[1] = dis.readByte();
		
		dis.reset(); dis.close(); is.close();
	}

	public static void writeDat(RandomAccessFile raf, RunDat dat) {
	}

	static RunDat _readRecord(RandomAccessFile raf, DatFileHeader dh,
			long addr, long time) throws Exception {
		// Site code and area count come from the header, so the arrays match the slot layout.
		RunDat dat = new RunDat(dh.h_code, dh.h_count);
		dat.addr = addr;
		dat.cycle = dh.h_cycle;
		dat.time = time;

		if (raf.getFilePointer() != addr)
			raf.seek(addr);

		// bl is the full slot size, e.g. 54 bytes for two areas; when fewer than 2 bytes remain
		// past addr, readFully throws EOFException, which readDat treats as no record.
		int bl = DatFile.calculateRecordBytes(dh.h_count);
		byte[] buf = new byte[bl];
		// 断线记录(MxSxD)只存ErrCodeS1两字节：在文件尾时只读这两字节，其余为0
		raf.readFully(buf, 0, (int) Math.max(2, Math.min(bl, raf.length() - addr)));
		if (log.isDebugEnabled())
			log.debug("读取的文件记录数据：" + Hex.encodeHexString(buf));
		fromBytes(buf, dat);
		return dat;
	}

	/**
	 * Decodes field by field straight from the file in the layout saveDat_del writes: seven site
	 * values and nine per area, with no Sw and no flag bytes, and without the MxSxD check.
	 */
	static RunDat _readRecord2(RandomAccessFile raf, DatFileHeader dh,
			long addr, long time) throws Exception {
		RunDat dat = new RunDat(dh.h_code, dh.h_count);

		if (raf.getFilePointer() != addr)
			raf.seek(addr);

		dat.addr = addr;
		dat.cycle = dh.h_cycle;
		dat.time = time;
		dat.ErrCodeS1 = raf.readShort();
		dat.CtrlPlS1 = raf.readShort();
		dat.SbDlS1 = raf.readShort();

		dat.LlS1 = raf.readShort();
		dat.GsYlS1 = raf.readShort();
		dat.GsWdS1 = raf.readShort();
		dat.HsYlS1 = raf.readShort();

		for (int i = 0; i < dh.h_count; i++) {
			dat.ErrCodeS2[i] = raf.readShort();
			dat.CtrlPlS2[i] = raf.readShort();
			dat.SbDlS2[i] = raf.readShort();

			dat.LlS2[i] = raf.readShort();
			dat.GsYlS2[i] = raf.readShort();
			dat.GsWdS2[i] = raf.readShort();
			dat.HsWdS2[i] = raf.readShort();

			dat.HsYlS2[i] = raf.readShort();
			dat.HsWdS1[i] = raf.readShort();
		}
		return dat;
	}

	/**
	 * <pre>
	 * 运行数据使用
	 * @param savetm
	 * @param dat
	 * @param hdr
	 * @return
	 * @throws Exception
	 * </pre>
	 */
	public static boolean saveDat(Long savetm, RunDat dat, DatFileHeader hdr)
			throws Exception {
		RandomAccessFile raf = null;
		String hex = null;
		// An explicit save time overrides dat.time only for choosing the slot; dat.time itself is
		// left unchanged.
		long savetime = savetm == null ? dat.time : savetm;
		try {
			// Any address below the current file length is refused, so records can only be
			// appended: with a 172-byte file, address 172 is accepted and 118 throws IOException.
			// The header from writeHeader has to be in place, because readers load it from the
			// start of the file.
			dat.id = hdr.calculateDatId(savetime);
			dat.addr = hdr.calculateDatAddr(dat.id);

			// 已写入的数据不允许覆盖
			if (dat.addr < hdr.curFile.length())
				throw new IOException(hdr.curFile + ":数据不允许覆盖:"
						+ hdr.curFile.length() + ">" + dat.addr);
			raf = new RandomAccessFile(hdr.curFile, "rw");
			raf.seek(dat.addr);

			// A short record writes only its two error bytes, so the file ends 2 bytes into the
			// slot and the next slot still lies at or past the end.
			if (ErrMask.MxSxD.isSet(dat.ErrCodeS1)) {
				raf.writeShort(dat.ErrCodeS1);
				hex = String.format("%1$04x", dat.ErrCodeS1);
			} else {
				byte[] buf = toBytes(dat);
				hex = Hex.encodeHexString(buf);
				raf.write(buf);
			}
			if (log.isInfoEnabled())
				log.info(String.format(dat.code + ":存:%s:(%s, id=%s, addr=%s):[%s]",
						hdr.curFile.getName(), JkUtil.DF_yMdHms_V.format(savetime), dat.id,
						Long.toHexString(dat.addr), hex));
		} finally {
			// closeQuietly ignores close errors; write errors still reach the caller, so true is
			// returned only when no exception occurred.
			IOUtils.closeQuietly(raf);
		}
		return true;
	}

	/**
	 * <pre>
	 * 逐字段写入记录（不含Sw与BsBpqFlag）。
	 * 
	 * @param dat
	 * @param hdr
	 * @return
	 * @throws Exception
	 * </pre>
	 */
	public static boolean saveDat_del(RunDat dat, DatFileHeader hdr)
			throws Exception {
		// Writes at the slot for dat.time with no append-only check, so stored records can be
		// overwritten; a full record takes 14+18*h_count bytes, 4 less than the slot, e.g. 50
		// bytes in a 54-byte slot for two areas.
		RandomAccessFile raf = null;
		try {
			dat.id = hdr.calculateDatId(dat.time);
			dat.addr = hdr.calculateDatAddr(dat.id);
			if (log.isInfoEnabled())
				log.info(String.format("存:id=%s, addr=%s, at %s", dat.id,
						Long.toHexString(dat.addr), hdr.curFile));
			raf = new RandomAccessFile(hdr.curFile, "rw");
			raf.seek(dat.addr);

			if (ErrMask.MxSxD.isSet(dat.ErrCodeS1)) {
				raf.writeShort(dat.ErrCodeS1);
				return true;
			}

			raf.writeShort(dat.ErrCodeS1);
			raf.writeShort(dat.CtrlPlS1);
			raf.writeShort(dat.SbDlS1);
			raf.writeShort(dat.LlS1);
			raf.writeShort(dat.GsYlS1);
			raf.writeShort(dat.GsWdS1);
			raf.writeShort(dat.HsYlS1);

			// Loops over hdr.h_count rather than dat.count, so each array needs that many entries.
			for (int i = 0; i < hdr.h_count; i++) {
				raf.writeShort(dat.ErrCodeS2[i]);
				raf.writeShort(dat.CtrlPlS2[i]);
				raf.writeShort(dat.SbDlS2[i]);

				raf.writeShort(dat.LlS2[i]);
				raf.writeShort(dat.GsYlS2[i]);
				raf.writeShort(dat.GsWdS2[i]);
				raf.writeShort(dat.HsWdS2[i]);

				raf.writeShort(dat.HsYlS2[i]);
				raf.writeShort(dat.HsWdS1[i]);
			}
		} finally {
			IOUtils.closeQuietly(raf);
		}
		return true;
	}
}
