/*
 * Runs a slave station. On start it loads etc/slave.json, or writes a default copy and exits when
 * the file is absent. It then loads control data, opens a UDP endpoint to the main station, starts
 * the WebSocket and HTTP servers and loops forever. Each cycle reads the controller over a serial
 * port, saves the reading to a monthly data file and reports it to the main station. The latest
 * reading, the settings and the control data live in static fields shared with the web servers and
 * the UDP handler. A stop file, checked once per cycle, ends the loop.
 */
package jk;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jk.dat.CtrlDat;
import jk.dat.DatFile;
import jk.dat.DatFileHeader;
import jk.dat.ErrMask;
import jk.dat.RunDat;
import jk.slave.SlaveSite;
import jk.slave.SlaveUtil;
import jk.slave.WebServer;
import jk.slave.WebSocketServer;
import jk.utils.CRC16;
import jk.utils.ExHandler;
import jk.utils.JkUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.WorkerPool;
import org.xsocket.datagram.Endpoint;
import org.xsocket.datagram.IDatagramHandler;
import org.xsocket.datagram.IEndpoint;
import org.xsocket.datagram.UserDatagram;

import com.fazecast.jSerialComm.SerialPort;

public class JkSlaver {

	public static final Logger log = LoggerFactory.getLogger(JkSlaver.class);

	public static SlaveSite site;
	public static RunDat datRun;
	public static CtrlDat datCtrl;

	/** 读运行数据命令 */
	static final byte D_R_RUN = 0x60;

	public static void main(String[] args) {

		String usage = "java jk.JkSlaver start|stop";
		if (args.length == 0) {
			System.out.println(usage);
			// With no arguments the usage is printed, but the station still starts.
			args = new String[] { "start" };
		}
		if ("start".equals(args[0])) {
			JkSlaver.start(args);
		} else if ("stop".equals(args[0])) {
			JkSlaver.stop(args);
		} else {
			System.out.println(usage);
		}
	}

	public static final File homeDir = new File(SystemUtils.USER_DIR);
	public static final File dataDir = new File(JkSlaver.homeDir, "data");

	static File siteFile = new File(JkSlaver.homeDir, "etc/slave.json");
	static File stopFile = new File(JkSlaver.homeDir, "stop");

	static File webDir;

	public static Thread mainThread;

	public static void start(String[] args) {
		mainThread = Thread.currentThread();
		mainThread.setName("J_S_W");

		log.info("start...");

		// A stop file left by an earlier stop would make the first loop cycle exit at once.
		if (stopFile.exists()) {
			stopFile.delete();
		}

		try {
			webDir = new File(System.getProperty("web.dir", homeDir + "/web"));

			// 加载分站配置文件
			if (!JkSlaver.init()) {
				// init returns false after writing a default settings file, and the process exits
				// so that file can be checked first.
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.exit(0);
		}

		JkSlaver.working();
	}

	public static void stop(String[] args) {

		Thread.currentThread().setName("J_S_S");

		log.info("创建停止文件，要求停止工作..." + stopFile);
		try {
			stopFile.createNewFile();
			// When stop runs as its own process, mainThread is null there, so only the stop file
			// reaches the running station. In the same JVM the interrupt also cuts the loop's
			// sleep short.
			if (mainThread != null) {
				mainThread.interrupt();
			}
		} catch (IOException e) {
			log.error("创建停止文件出错，强制退出", e);
			System.exit(-1);
		}
	}

	static WorkerPool workerPool = new WorkerPool(2, 60, 10L, TimeUnit.SECONDS, 10, true);
	static WebServer httpServer;
	static WebSocketServer wsktServer;

	static boolean init() throws Exception {
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}

		ExHandler.dirEx = new File(homeDir, "logs");
		if (!ExHandler.dirEx.exists())
			ExHandler.dirEx.mkdirs();

		// 加载站点参数
		log.info("加载站点参数..." + siteFile);

		if (!siteFile.exists()) {
			siteFile.getParentFile().mkdirs();
			JkUtil.jsonMapperFmt.writeValue(siteFile, new SlaveSite());
			log.info("创建默认配置文件：" + siteFile + ", 请核对文件配置后，重新启动！");
			return false;
		}

		site = JkUtil.jsonMapperFmt.readValue(siteFile, SlaveSite.class);
		// mainUrl comes only from -Dmain.url and replaces whatever the settings file held; null
		// turns reporting off.
		site.mainUrl = System.getProperty("main.url");
		log.info(JkUtil.jsonMapperFmt.writeValueAsString(site));

		datCtrl = JkUtil.loadCtrlDat(site, dataDir);
		// datRun starts as a record with no readings, so readers have a record before the first
		// controller cycle.
		datRun = new RunDat(site.code, site.areaCount);

		startSUdpEndpoint();

		wsktServer = new WebSocketServer(workerPool);
		wsktServer.run();

		// The port and the web directory are checked only after the WebSocket server is running. A
		// failure throws back to start, which exits.
		if (site.httpPort <= 0) {
			throw new FileNotFoundException("httpPort属性指定的Web端口错误：" + site.httpPort);
		}
		if (!webDir.exists()) {
			throw new FileNotFoundException("web.dir属性指定的Web目录不存在：" + webDir);
		}
		httpServer = new WebServer(workerPool, site.httpPort, webDir.toString());
		httpServer.run();
		return true;
	}

	static IEndpoint sUdpEndpoint;
	static SocketAddress mainAddr;
	// 主站应答的一次网供水温度均值
	static volatile int gw1avg;

	static void startSUdpEndpoint() throws IOException {
		if (site.mainUrl == null) {
			log.info("主站地址未指定（-Dmain.url=主机:UDP端口），不上报数据");
			return;
		}
		IDatagramHandler hdlr = new IDatagramHandler() {
			public boolean onDatagram(IEndpoint edp) throws IOException {
				// Waits up to 1000 ms for a datagram and returns true with nothing done when none
				// arrives.
				UserDatagram req = edp.receive(1000);
				if (req == null)
					return true;

				String msg = new String(req.readBytes());
				log.debug("主站消息:" + msg);

				if (msg.startsWith("R#")) {
					// 应答: R#分站IP地址|一次网供水温度均值|上报时间
					String[] ss = StringUtils.split(msg.substring(2), '|');
					// ss[1] is the average. A missing field or a non-number gives 0, which
					// switches off the low-temperature check in wk_readRun.
					gw1avg = NumberUtils.toInt(ss.length > 1 ? ss[1] : null);
				} else if (msg.startsWith("I?")) { // 主站要求认证：发送分站参数
					String res = "I?" + JkUtil.jsonMapperMini.writeValueAsString(site);
					// The reply goes back to the sender's address, which need not be mainAddr.
					edp.send(new UserDatagram(req.getRemoteSocketAddress(), res.getBytes()));
					log.info("发送分站参数:" + res);
				} else {
					return false;
				}
				return true;
			}
		};

		// mainUrl is host:port; without a colon the port parses as 0.
		mainAddr = new InetSocketAddress(StringUtils.substringBefore(site.mainUrl, ":"),
				NumberUtils.toInt(StringUtils.substringAfter(site.mainUrl, ":")));
		sUdpEndpoint = new Endpoint(1024, hdlr, workerPool);
		log.info("UDP上报主站:" + mainAddr + ", 本地端口:" + sUdpEndpoint.getLocalPort());
	}

	static SerialPort comm;

	/**
	 * 与控制器通讯：发送命令帧，读取应答帧（共bytes字节），返回应答数据；无应答或帧错误时返回null
	 */
	static synchronized byte[] comm_call(byte cmd, byte[] data, int bytes) {
		// comm_call is synchronized because the work loop and changeCtrlDat share one port, and
		// their request/reply exchanges must not interleave.
		try {
			if (comm == null || !comm.isOpen()) {
				comm = SerialPort.getCommPort(site.commPort);
				// Reads block for up to 2000 ms, so a silent controller stalls the caller, and so
				// the work loop, for that long.
				comm.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 2000, 0);
				if (!comm.openPort())
					throw new IOException("串口打开失败");
			}
			// Stale bytes from an earlier failed exchange are discarded so they cannot be taken as
			// this reply.
			comm.flushIOBuffers();

			// 0x7E | 长度(命令+数据) | 命令 | 数据 | CRC
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeByte(0x7E);
			// The length field counts the command byte plus the data, for example 1 for an empty
			// request.
			dos.writeShort(1 + data.length);
			dos.writeByte(cmd);
			dos.write(data);
			// The CRC covers every byte written so far, the start byte and the length included.
			dos.writeShort(CRC16.cal_crc16_bit4(os.toByteArray()));
			byte[] req = os.toByteArray();
			comm.writeBytes(req, req.length);

			byte[] buf = new byte[bytes];
			int n = comm.readBytes(buf, bytes);
			// bytes is the full reply frame length, so a short read means the controller timed
			// out.
			if (n < bytes)
				throw new IOException("控制器应答超时:" + n + "/" + bytes);
			ByteBuffer bb = ByteBuffer.wrap(buf);
			// A valid reply echoes cmd and has a length field of bytes-5, the frame minus its
			// start byte, length and CRC. For bytes=6 the field must be 1, and the data returned
			// is empty.
			if (buf[0] != 0x7E || bb.getShort(1) != bytes - 5 || buf[3] != cmd
					|| (bb.getShort(bytes - 2) & 0xffff) != CRC16.cal_crc16_bit4(Arrays.copyOf(buf, bytes - 2)))
				throw new IOException("控制器应答帧错误:" + Hex.encodeHexString(buf));
			// Strips the start byte, length, command and CRC, leaving only the data.
			return Arrays.copyOfRange(buf, 4, bytes - 2);
		} catch (Exception e) {
			ExHandler.handleEx("comm.err", "控制器通讯异常", e, site.commPort, cmd);
			// Closing the port on any error makes the next call reopen it.
			if (comm != null)
				comm.closePort();
			return null;
		}
	}

	/**
	 * 读控制器运行数据
	 */
	static void wk_readRun() {
		long tm = System.currentTimeMillis();
		// A fresh record is filled and swapped into datRun only at the end, so other threads never
		// see a half-filled one.
		RunDat rd = new RunDat(site.code, site.areaCount);
		rd.time = tm;
		try {
			byte[] buf = comm_call(D_R_RUN, new byte[0], site.calJkDatBytes());
			if (buf == null)
				throw new IOException("控制器无应答");
			DatFile.fromBytes(buf, rd);
		} catch (Exception e) {
			// 无应答或帧错误：分站断线
			datRun.time = tm;
			datRun.ErrCodeS1 = ErrMask.SxD.set(datRun.ErrCodeS1);
			return;
		}
		// Index 0 adjusts the station-wide value, and index i+1 the value of area i.
		rd.SbDlS1 = site.adjust_dl(0, rd.SbDlS1);
		for (int i = 0; i < rd.count; i++) {
			rd.SbDlS2[i] = site.adjust_dl(i + 1, rd.SbDlS2[i]);
		}
		// With gw1avg 777 and GsWdS1 655, 655 < 777-100 = 677, so the GsWd field is set to 2. A
		// gw1avg of 0 means no average yet and skips the check.
		if (gw1avg > 0 && rd.GsWdS1 < gw1avg - 100) { // 一次网供水温度低于平均值超10℃
			rd.ErrCodeS1 = ErrMask.GsWd.setValue(rd.ErrCodeS1, 2);
		}
		datRun = rd;
	}

	static DatFileHeader datHdr;

	static void wk_saveRun() {
		RunDat dat = datRun;
		String dym = JkUtil.DF_yyyyMM.format(dat.time);
		try {
			// A new header and a new file, dym plus .dat, start on the first save and whenever the
			// record's month changes.
			if (datHdr == null || !dym.equals(datHdr.h_month)) {
				datHdr = new DatFileHeader(site);
				datHdr.h_month = dym;
				datHdr.h_btime = DatFile.calculateInitTime(dat.time);
				datHdr.curFile = new File(dataDir, dym + ".dat");
				DatFile.writeHeader(datHdr);
			}
			DatFile.saveDat(null, dat, datHdr);
		} catch (Exception e) {
			ExHandler.handleEx("save_run.err", "数据保存异常", e, dym, JkUtil.DF_yMdHms_V.format(dat.time), dat.id,
					dat.ErrCodeS1);
		}
	}

	static void wk_report() {
		if (sUdpEndpoint == null)
			return;
		try {
			// Sends the latest record, including an SxD-flagged one after a failed read.
			String msg = "R#" + JkUtil.jsonMapperMini.writeValueAsString(datRun);
			sUdpEndpoint.send(new UserDatagram(mainAddr, msg.getBytes()));
		} catch (Exception e) {
			ExHandler.handleEx("report.err", "上报主站失败", e, site.mainUrl);
		}
	}

	static void working() {

		log.info("启动，开始工作...");
		site.timeStart = System.currentTimeMillis();

		long timeLastWork = 0;
		while (true) {
			try {
				// Sleeps until CYCLE_MS after the previous cycle's start. On the first pass, or
				// after an overrun, the sleep time is negative; the exception is ignored and the
				// cycle runs at once. An interrupt from stop also ends the sleep early.
				Thread.sleep(timeLastWork + SlaveSite.CYCLE_MS - System.currentTimeMillis());
			} catch (Exception e) {
			}
			timeLastWork = System.currentTimeMillis();

			if (stopFile.exists()) {
				// The stop file is removed when the JVM exits, so the next start is not halted by
				// it.
				stopFile.deleteOnExit();
				log.info("检测到停止文件:" + stopFile);
				log.info("结束，退出工作.");
				System.exit(0);
				return;
			}

			wk_readRun();
			wk_saveRun();
			wk_report();
		}
	}

	/**
	 * 代理只访问主站主机
	 */
	public static boolean isMainUrl(String url) throws IOException {
		return site.mainUrl != null
				&& new URL(url).getHost().equalsIgnoreCase(StringUtils.substringBefore(site.mainUrl, ":"));
	}

	public static boolean checkPwd(String pwd) {
		// An empty or unset stored password rejects every attempt.
		return StringUtils.isNotEmpty(datCtrl.Passwd) && datCtrl.Passwd.equals(pwd);
	}

	public static boolean changePwd(String oldPwd, String newPwd) {
		if (!checkPwd(oldPwd))
			return false;
		datCtrl.Passwd = newPwd;
		saveCtrlDat();
		return true;
	}

	public static void saveCtrlDat() {
		try {
			JkUtil.saveCtrlDat(dataDir, datCtrl);
		} catch (Exception e) {
			ExHandler.handleEx("save_ctrl.err", "控制参数保存异常", e, datCtrl.siteCode);
		}
	}

	/**
	 * 修改控制参数：tn为修改的参数组，tv为区域号，新值取自cv
	 */
	public static void changeCtrlDat(CtrlDat cv, String tn, String tv) {
		// A missing or non-numeric tv becomes area 0.
		int i = NumberUtils.toInt(tv);
		CtrlDat cd = datCtrl;
		// Only the chosen group is taken from cv, and the rest of cv is ignored. For example,
		// tn=SbPlS2 with tv=1 takes cv.SbPlS2[1].
		if ("SbPlS1".equals(tn)) {
			cd.changeSbPlS1(i, cv.SbPlS1);
		} else if ("SbPlS2".equals(tn)) {
			cd.changeSbPlS2(i, cv.SbPlS2[i]);
		} else if ("Sw".equals(tn)) {
			cd.changeSw(i, cv.Sw_Uv, cv.Sw_Lv);
		} else if ("GsWdS2".equals(tn)) {
			cd.changeGsWdS2(i, cv.GsWdS2[i], cv.GsWdS2_Uv[i], cv.GsWdS2_Lv[i]);
		} else if ("HsWdS2".equals(tn)) {
			cd.changeHsWdS2(i, cv.HsWdS2[i], cv.HsWdS2_Uv[i], cv.HsWdS2_Lv[i]);
		} else if ("GsYlS2".equals(tn)) {
			cd.changeYlGsS2(i, cv.GsYlS2[i], cv.GsYlS2_Uv[i], cv.GsYlS2_Lv[i]);
		} else if ("HsYlS2".equals(tn)) {
			cd.changeYlHsS2(i, cv.HsYlS2[i], cv.HsYlS2_Uv[i], cv.HsYlS2_Lv[i]);
		}
		// Control data is saved even when tn matches no group.
		saveCtrlDat();

		// Frequency changes also go to the controller, which must send a 6-byte reply. A failure
		// is only logged, and the saved value stays.
		if (tn != null && tn.startsWith("SbPl")) { // 变频频率写入控制器
			byte[] res = comm_call(SlaveUtil.D_S_PL, SlaveUtil.pl2bytes(cd), 6);
			log.info("写入控制器频率:" + (res != null ? "成功" : "失败"));
		}
	}
}
