/*
 * Runs the main station for a group of slave stations. It loads etc/main.json and the saved slave
 * site files, starts the HTTP and WebSocket servers, and listens on UDP for slave reports and
 * site-parameter replies. Reports go into slaveRuns and are written by saverun into per-slave
 * monthly .dat files. slaveSites holds each slave's parameters and is refreshed through the I?
 * request/reply exchange tracked in askedAddr. start must run init and open the UDP endpoint
 * before working, whose loop wakes every site.cycle to sync slaves, drop stale reports, average
 * GsWdS1 into site.gw1avg, raise or clear warnings and re-request old site parameters; a stop file
 * created by stop ends that loop.
 */
package jk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jk.dat.DatFile;
import jk.dat.DatFileHeader;
import jk.dat.ErrMask;
import jk.dat.RunDat;
import jk.dat.Site;
import jk.main.MainSite;
import jk.main.WarnFrame;
import jk.main.WarnMP3;
import jk.main.WebServer;
import jk.main.WebSocketServer;
import jk.slave.SlaveSite;
import jk.utils.ExHandler;
import jk.utils.HttpUtil;
import jk.utils.JkUtil;
import jk.utils.WeatherSkTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.WorkerPool;
import org.xsocket.datagram.Endpoint;
import org.xsocket.datagram.IDatagramHandler;
import org.xsocket.datagram.IEndpoint;
import org.xsocket.datagram.UserDatagram;

public class JkMainer {

	private static final Logger log = LoggerFactory.getLogger(JkMainer.class);

	/**
	 * Main station parameters, read by init from etc/main.json. The UDP handler, the work loop and
	 * savesite all share this object; the loop also writes gw1avg and gw1all into it.
	 */
	public static MainSite site;
	public static ConcurrentHashMap<String, SlaveSite> slaveSites = new ConcurrentHashMap<String, SlaveSite>();

	/**
	 * Latest accepted report per slave code. Entries are dropped once they go stale, so a missing
	 * key is read as a lost connection.
	 */
	public static ConcurrentHashMap<String, RunDat> slaveRuns = new ConcurrentHashMap<String, RunDat>();
	/**
	 * Slave code to host address for slaves whose parameters still need fetching. wk_syncSlave
	 * removes an entry only after a successful HTTP fetch.
	 */
	public static Map<String, String> syncSlaves = new HashMap<String, String>();

	public static void main1(String[] args) {
	}

	/**
	 * 取所有站信息
	 */
	public static String do_01() throws Exception {

		// Serializes the whole slaveSites map, so the JSON object is keyed by slave code.
		return JkUtil.jsonMapperMini.writeValueAsString(slaveSites);
	}

	/**
	 * 取某站信息
	 * 
	 * @param code
	 * @return
	 * @throws Exception
	 */
	public static String do_02(String code) throws Exception {
		// An empty or null code returns the main station itself; an unknown code serializes a null
		// site.
		Site site = JkMainer.site;
		if (code != null && code.length() > 0) {
			site = slaveSites.get(code);
		}
		return JkUtil.jsonMapperMini.writeValueAsString(site);
	}

	/**
	 * 取某站实时信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String do_03(String code) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		// Rounds the server clock down to a 5 second boundary, e.g. 1700000007123 becomes
		// 1700000005000.
		result.put("sys", System.currentTimeMillis() / 5000 * 5000);
		
		// A blank or whitespace-only code returns every slave's latest report; otherwise only that
		// slave's report, or null if none is held.
		if (null == StringUtils.trimToNull(code)) {

			result.put("run", slaveRuns);
		} else {
			result.put("run", slaveRuns.get(code));
		}
		return JkUtil.jsonMapperMini.writeValueAsString(result);
	}

	/**
	 * 取某站历史记录
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String do_04(Date date) throws Exception {
		// Result is keyed by data directory entry name, one decoded record per entry that could be
		// read.
		Map<String, RunDat> dats = hg_rundat(date);
		return JkUtil.jsonMapperMini.writeValueAsString(dats);
	}

	/**
	 * One pool shared by the UDP endpoint and the HTTP and WebSocket servers.
	 */
	static WorkerPool workerPool = new WorkerPool(2, 60, 10L, TimeUnit.SECONDS, 10, true);
	static IEndpoint mUdpEndpoint;
	/**
	 * UDP sender address per slave, stored under the key code + "_UDP", so later I? requests can
	 * be sent without an HTTP round trip.
	 */
	static Map<String, SocketAddress> slaveAddr = new ConcurrentHashMap<String, SocketAddress>();
	// 已询问(I?)、等待应答站点参数的地址
	static Set<SocketAddress> askedAddr = ConcurrentHashMap.newKeySet();

	/**
	 * Opens the UDP endpoint on all interfaces. The handler accepts two prefixes: "R#" plus a
	 * RunDat JSON report, and "I?" as either a parameter request (empty body) or a slave's
	 * parameter reply.
	 */
	static void startMUdpEndpoint(int port) throws Exception {
		IDatagramHandler hdlr = new IDatagramHandler() {
			public boolean onDatagram(IEndpoint edp) throws IOException {
				UserDatagram req = edp.receive(1000);
				if (req == null)
					return true;
				

				SocketAddress client = req.getRemoteSocketAddress();

				String msg = null;
				// Log line built as threadId@ip#[size/remaining]:message; it is also reused as the
				// error text if reading fails.
				StringBuffer sb = new StringBuffer(
						Thread.currentThread().getId() + "@" + req.getRemoteAddress().getHostAddress())
								.append("#[");
				byte[] buf = null;
				try {
					int sz = req.getSize();
					sb.append(req.getSize()).append('/').append(req.getRemaining()).append(']');
					buf = req.readBytes();
					msg = new String(buf, 0, sz);
					sb.append(':').append(msg);
				} catch (Exception e) {
					log.error(
							sb.insert(0, "UDP读消息异常:").append(Hex.encodeHexString(buf)).toString(),
							e);
					return true;
				}
				log.info(sb.toString());

				// Report path. An unknown code triggers an I? request, a report older than 3
				// minutes is dropped, and a newer report is stored and saved. Every report from a
				// known slave that is not stale gets an R# reply.
				if (msg.startsWith("R#")) {
					String ss = msg;// 记录错误信息

					msg = msg.substring(2);
					// A malformed JSON body throws out of onDatagram; nothing below runs and no
					// reply is sent.
					RunDat run = JkUtil.jsonMapperMini.readValue(msg, RunDat.class);
					SlaveSite slave = slaveSites.get(run.code);
					if (slave == null) {
						String pk = "I?";
						// The slave's code is echoed after I? only when it has the form x_y, e.g.
						// "A_1" gives "I?A_1", while "A1" gives a bare "I?".
						if (run.code.matches(".+_.+"))
							pk += run.code;
						log.info("未认证站点：" + ss);
						// The sender must be recorded before the request goes out, because the I?
						// reply handler only accepts parameters from addresses in askedAddr.
						askedAddr.add(client);
						edp.send(new UserDatagram(client, pk.getBytes()));
						return true;
					}

					log.debug("接收分站上报数据：" + slave.code);

					// A stale report also removes the slave's held report, so it shows as
					// disconnected; no reply is sent.
					if (System.currentTimeMillis() - run.time > 3 * Site.Millis_1m /* 超时3分钟 */) {
						slaveRuns.remove(run.code);
						return true;
					}

					// Only reports newer than the last accepted one update state. A repeated or
					// out-of-order report is still answered but not stored or saved again.
					if (run.time > slave.timeLastJk) {
						// The MxS bit is cleared because receiving this report proves the link is
						// up; wk_warn reads the MxSxD field from the same word.
						run.ErrCodeS1 = ErrMask.MxS.clear(run.ErrCodeS1);
						run.time_local = System.currentTimeMillis();
						slaveRuns.put(run.code, run);
						saverun(run);
						slave.timeLastJk = run.time;
						slave.myHost = req.getRemoteAddress().getHostAddress();

						// 记录UDP边点
						slaveAddr.put(run.code + "_UDP", client);
					}

					// 应答: R#分站IP地址|一次网供水温度均值|上报时间
					String res = String.format("R#%s|%s|%s",
							req.getRemoteAddress().getHostAddress(), // 分站IP
							site.gw1avg, // 一次网供水温度均值
							run.time); // 上报时间

					log.debug(String.format("%s[%s]: %s...", slave.code, req.getRemoteAddress().getHostAddress(), res));
					// Reply format is R#ip|avg|time, where ip is the slave's address as seen here,
					// avg is the current site.gw1avg and time echoes the report time.
					edp.send(new UserDatagram(client, res.getBytes()));
					log.debug(String.format("%s[%s]: %s OK!", slave.code, req.getRemoteAddress().getHostAddress(), res));
					
				} else if (msg.startsWith("I?")) {
					// After the prefix and trimming, an empty body is a request for the main
					// parameters and anything else is a slave's JSON reply.
					msg = msg.substring(2).trim();

					if (msg.length() == 0) { // 发送主站参数
						// site here still refers to the static main station; the local SlaveSite
						// named site is declared only further down.
						mUdpEndpoint.send(new UserDatagram(client,
								JkUtil.jsonMapperFmt.writeValueAsString(site).getBytes()));
						return true;
					}
					// remove both checks and consumes the entry, so each I? request admits one
					// reply; a second reply from the same address is refused.
					if (!askedAddr.remove(client)) { // 只登记应答主站询问(I?)的站点参数
						log.info("未经询问的站点参数：" + client);
						return true;
					}
					SlaveSite site = JkUtil.jsonMapperFmt.readValue(msg, SlaveSite.class);
					site.myHost = req.getRemoteAddress().getHostAddress();
					site.timeLastInetIpCheck = System.currentTimeMillis();
					
					// The file name comes from the code inside the reply, so isInDataDir rejects
					// codes such as "../etc/main" that would resolve outside data/. Such a site is
					// neither listed nor written.
					File sf = new File(dataDir, site.code + "-site.json");
					if (!isInDataDir(sf)) {
						log.info("站点编码无效：" + site.code);
						return true;
					}
					//update list
					slaveSites.put(site.code, site);
					//update file
					JkUtil.jsonMapperFmt.writeValue(sf, site);
				} else {
					
					// Returning false hands unrecognized datagrams back to the endpoint unhandled.
					return false;
				}
				return true;
			}
		};

		// Datagrams are limited to 1024 bytes, which bounds the report and site JSON the handler
		// can receive.
		int recvPkgSize = 1024;// 接收包限制为1K字节
		mUdpEndpoint = new Endpoint(recvPkgSize, hdlr, workerPool, InetAddress.getByName("0.0.0.0"), port);
		log.info("start UDPServer Listening" + mUdpEndpoint.getLocalAddress() + ":" + mUdpEndpoint.getLocalPort());
	}

	public static void main(String[] args) {

		String usage = "java jk.slave.JKMainer start|stop";
		// With no arguments the usage is printed and the program starts anyway.
		if (args.length == 0) {
			System.out.println(usage);
			args = new String[] { "start" };
		}
		if ("start".equals(args[0])) {
			JkMainer.start(args);
		} else if ("stop".equals(args[0])) {
			JkMainer.stop(args);
		} else {
			System.out.println(usage);
		}

	}

	public static final File homeDir = new File(SystemUtils.USER_DIR);
	public static final File dataDir = new File(JkMainer.homeDir, "data");

	static File siteFile = new File(JkMainer.homeDir, "etc/main.json");
	static File mxsFile = new File(JkMainer.homeDir, "etc/mxs.csv");
	static File stopFile = new File(JkMainer.homeDir, "stop");

	static File webDir;

	public static Thread mainThread;

	/**
	 * Startup order: delete any leftover stop file so the new loop does not exit at once, resolve
	 * the web directory, run init, then open UDP on site.udpPort. working() never returns
	 * normally.
	 */
	public static void start(String[] args) {
		mainThread = Thread.currentThread();
		mainThread.setName("J_M_W");

		log.info("start...");

		if (stopFile.exists()) {
			stopFile.delete();
		}

		try {

			// The web root comes from -Dweb.dir, defaulting to <working dir>/web.
			String webdir = System.getProperty("web.dir");

			if (webdir == null) {
				webdir = homeDir + "/web";
				System.out.println("web页面根目录未指定（-Dweb.dir），使用默认值:" + webdir);
			}

			webDir = new File(webdir);

			// 加载主配置文件
			if (!JkMainer.init()) {
				// init returns false when it has just written a default config or warn.mp3 is
				// missing; the process then exits with status 0.
				System.exit(0);
			}
			
			startMUdpEndpoint(site.udpPort);

		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.exit(0);
		}

		JkMainer.working();
	}

	/**
	 * Requests shutdown by creating the stop file, which the work loop checks on each pass. If the
	 * file already exists, creation fails and only a log line is written.
	 */
	public static void stop(String[] args) {

		Thread.currentThread().setName("J_M_S");

		log.info("stop...");

		try {
			log.info("创建停止文件，要求停止工作...");
			if (stopFile.createNewFile()) {
				log.info("创建停止文件成功：" + stopFile);
				// mainThread is set only if start ran in this same JVM; the interrupt cuts the
				// loop's sleep short so the stop file is seen sooner.
				if (mainThread != null) {
					log.info("主线程状态:" + mainThread.getState());
					mainThread.interrupt();
				}
			} else {
				log.info("创建停止文件失败：" + stopFile);
			}
		} catch (IOException e) {
			log.error("创建停止文件出错，强制退出", e);
			System.exit(-1);
		}
	}

	static long timeStart = System.currentTimeMillis();
	static WebServer httpServer;
	static WebSocketServer wsktServer;

	/**
	 * Returns true only once the servers are started. A missing config file causes a default one
	 * to be written and false to be returned, so the operator can edit it before restarting.
	 */
	static boolean init() throws Exception {
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		// 启动天气
		WeatherSkTask.start(new File(dataDir, "weatherinfo"), true);

		ExHandler.dirEx = new File(homeDir, "logs");
		if (!ExHandler.dirEx.exists())
			ExHandler.dirEx.mkdirs();

		// 加载站点参数
		log.info("加载站点参数..." + siteFile);

		if (siteFile.exists()) {

			// A copy of main.json is kept under a name suffixed with the startup time before
			// parsing, because a parse failure below overwrites main.json with defaults.
			File oldFile = new File(siteFile.getAbsoluteFile() + "." + JkUtil.DF_yMdHms.format(timeStart));
			FileUtils.copyFile(siteFile, oldFile);

			// On a parse error the defaults are saved and the exception is rethrown, which makes
			// start exit.
			try {
				site = JkUtil.jsonMapperFmt.readValue(siteFile, MainSite.class);
			} catch (Exception e) {
				site = new MainSite();
				savesite();
				throw e;
			}

			log.info(JkUtil.jsonMapperFmt.writeValueAsString(site));

			// 检查告警音频

			File wf = new File(homeDir, "etc/warn.mp3");
			// The warning audio is required; without etc/warn.mp3 startup stops before any server
			// starts.
			if (!wf.exists()) {
				log.error("启动失败：缺失告警音乐:" + wf);
				System.err.println("启动失败：缺失告警音乐:" + wf);
				return false;
			}
			warnMP3 = new WarnMP3(wf);
			warnFrm = new WarnFrame(warnMP3);

			// 恢复分站参数
			for (File f : dataDir.listFiles()) {
				// Only files ending in -site.json are loaded. A file that fails to parse is logged
				// and skipped, so one bad file does not block startup.
				if (f.isFile() && f.getName().endsWith("-site.json")) {
					try {
						SlaveSite slave = JkUtil.jsonMapperFmt.readValue(f, SlaveSite.class);
						slaveSites.put(slave.code, slave);
					} catch (Exception e) {
						log.error("加载站点文件失败:" + f);
					}
				}
			}

			// The WebSocket server starts before the HTTP server; an HTTP failure therefore leaves
			// the WebSocket server running while start exits.
			startWebSocketServer();
			return startHttpServer();

		} else {
			site = new MainSite();
			siteFile.getParentFile().mkdirs();
			savesite();
			log.info("创建默认配置文件：" + siteFile + ", 请核对文件配置后，重新启动！");
			return false;
		}
	}

	/**
	 * Both checks throw FileNotFoundException, even for a bad port, so start prints the message
	 * and exits.
	 */
	static boolean startHttpServer() throws Exception {

		if (site.httpPort <= 0) {
			throw new FileNotFoundException("web.httpPort属性指定的Web端口错误：" + site.httpPort);
		}

		if (!webDir.exists()) {
			throw new FileNotFoundException("web.dir属性指定的Web目录不存在：" + webDir);
		}

		{ // 创建一个服务端对象，并且指定web文件目录

			httpServer = new WebServer(workerPool, site.httpPort, webDir.toString());

			// 开启服务
			httpServer.run();
		}

		return true;
	}

	static void startWebSocketServer() {
		wsktServer = new WebSocketServer(workerPool, site.wsktPort);
		wsktServer.run();
	}

	static DefaultHttpClient httpClient = new DefaultHttpClient();
	static { // 分站无响应时不阻塞工作循环
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), HttpUtil.TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), HttpUtil.TIMEOUT_MS);
	}

	/**
	 * Runs once an hour from working(). For each pending code it prefers a UDP I? request when the
	 * slave's UDP address is known, and otherwise fetches the parameters over HTTP from port 9999.
	 */
	static void wk_syncSlave() {
		if (syncSlaves.isEmpty())
			return;

		// The keys are copied first because successful fetches remove entries from syncSlaves
		// inside the loop.
		String[] codes = syncSlaves.keySet().toArray(new String[0]);

		for (String code : codes) {
			String url = "http://" + syncSlaves.get(code) + ":9999/jk/s/i/";
			try {
				SocketAddress addr = slaveAddr.get(code + "_UDP");
				if (addr != null && mUdpEndpoint.isOpen()) {
					try {
						askedAddr.add(addr);
						mUdpEndpoint.send(new UserDatagram(addr, "I?".getBytes()));
						log.info(addr + ":-->I?");
						// After a UDP request the code stays in syncSlaves, so it is asked again
						// on the next hourly pass. If sending fails, control falls through to the
						// HTTP fetch.
						continue;
					} catch (Exception e) {
						log.error("发送UDP包失败", e);
					}
				}

				HttpGet http = new HttpGet(url);
				HttpResponse res = httpClient.execute(http);
				HttpEntity entity = res.getEntity();
				String cnt = EntityUtils.toString(entity);
				SlaveSite site = JkUtil.jsonMapperFmt.readValue(cnt, SlaveSite.class);
				// The file is named from the code in the response, not the syncSlaves key, and it
				// is checked against the data directory the same way as the UDP reply.
				File sf = new File(dataDir, site.code + "-site.json");
				if (!isInDataDir(sf)) {
					throw new IOException("站点编码无效：" + site.code);
				}
				slaveSites.put(site.code, site);
				JkUtil.jsonMapperFmt.writeValue(sf, site);
				syncSlaves.remove(code);
				log.info(String.format("%s[%s] 同步成功: %s\n%s", code, url, sf, cnt));
			} catch (Exception e) {
				ExHandler.handleEx(code + "-sync.err", "从站同步失败", e, url);
			}

		}
	}

	/**
	 * Compares canonical paths with a trailing separator, so data/x-site.json passes while a path
	 * resolving to a sibling such as data2/ or to the parent fails.
	 */
	private static boolean isInDataDir(File f) throws IOException {
		String base = dataDir.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * 代理只访问已登记分站的主机
	 */
	public static boolean isSlaveUrl(String url) throws IOException {
		// Only the host part is compared, ignoring case and port, against each slave's last seen
		// address. A malformed URL throws MalformedURLException, which is an IOException.
		String host = new URL(url).getHost();
		for (SlaveSite ss : slaveSites.values())
			if (host.equalsIgnoreCase(ss.myHost))
				return true;
		return false;
	}

	/**
	 * Called on every loop pass. It asks each slave for fresh parameters over UDP only when that
	 * slave's site file is at least 12 hours old.
	 */
	static void wk_updateSlave() {
		if (slaveSites == null || slaveSites.isEmpty())
			return;

		String[] codes = slaveSites.keySet().toArray(new String[] {});

		for (String code : codes) {
			SlaveSite ss = slaveSites.get(code);
			if (ss == null)
				continue;

			String url = null;
			try {
				File sf = new File(dataDir, code + "-site.json");

				// A slave whose file does not exist has lastModified 0, so it is always asked.
				// Writing the I? reply updates the file and restarts the 12-hour wait.
				if (System.currentTimeMillis() - sf.lastModified() < 12 * Site.Millis_1h)// 判断12小时
					continue;

				// Slaves with no recorded UDP address are skipped; they are asked only after they
				// have sent a report.
				SocketAddress addr = slaveAddr.get(code + "_UDP");
				if (addr != null && mUdpEndpoint.isOpen()) {
					try {
						askedAddr.add(addr);
						mUdpEndpoint.send(new UserDatagram(addr, "I?".getBytes()));
						log.info(addr + ":-->I?");
					} catch (Exception e) {
						log.error("发送UDP包失败", e);
					}
				}

			} catch (Exception e) {
				log.error(code + "-从站同步失败:" + url, e);
			}

		}
	}

	// 各分站数据文件头
	public static Map<String, DatFileHeader> datFiles = new ConcurrentHashMap<String, DatFileHeader>();

	public static long timeLastSave = System.currentTimeMillis();

	/**
	 * Every entry under data/ is tried, and entries that DatFile.readDat cannot decode are logged
	 * and left out of the result.
	 */
	public static Map<String, RunDat> hg_rundat(Date date) {

		Map<String, RunDat> dats = new HashMap<String, RunDat>();

		long tm = date.getTime();

		File[] dirs = dataDir.listFiles();
		for (File sd : dirs) {
			try {
				// tm is the wanted instant; 5000 is passed to readDat together with it.
				RunDat rds = DatFile.readDat(sd, tm, 5000);

				dats.put(sd.getName(), rds);

			} catch (Exception e) {
				log.error(sd + ":回顾错误:" + date, e);
			}

		}

		return dats;
	}

	/**
	 * Writes the latest held report of every registered slave, starting a new header and file when
	 * the report's month differs from the header's.
	 */
	static void wk_saveRun() throws Exception {

		for (String code : slaveSites.keySet()) {
			RunDat dat = slaveRuns.get(code);

			if (dat == null)
				continue;

			DatFileHeader hdr = datFiles.get(dat.code);
			if (hdr == null) {
				hdr = new DatFileHeader(slaveSites.get(code));
				datFiles.put(dat.code, hdr);
			}

			// The month key (DF_yyyyMM of the report time) picks the file data/<code>/<month>.dat.
			// A change of month writes a fresh header before the record.
			String dym = JkUtil.DF_yyyyMM.format(dat.time);
			try {

				if (!dym.equals(hdr.h_month)) {
					hdr.h_month = dym;

					hdr.h_btime = DatFile.calculateInitTime(dat.time);
					hdr.h_cycle = SlaveSite.CYCLE_MS;

					hdr.curFile = new File(dataDir, code + "/" + dym + ".dat");

					if (!hdr.curFile.getParentFile().exists())
						hdr.curFile.getParentFile().mkdirs();

					DatFile.writeHeader(hdr);
				}

				DatFile.saveDat(null, dat, hdr);

			} catch (Exception e2) {

				ExHandler.handleEx(code + "-save_run.err", "数据保存异常", e2, dym, JkUtil.DF_yMdHms_V.format(dat.time),
						dat.id, dat.ErrCodeS1);

				continue;
			}

		}
	}

	// 各分站最近一次存盘的时间（日时分）
	static Map<String, String> saveRunTm = new ConcurrentHashMap<String, String>();

	static WarnMP3 warnMP3;
	static WarnFrame warnFrm;

	/**
	 * Saves at most one record per slave per minute. The minute key from DF_dHm is compared with
	 * the last saved key for that code.
	 */
	public static void saverun(RunDat dat) {

		if (dat == null)
			return;

		try {
			String st = JkUtil.DF_dHm.format(dat.time);
			// Example: reports at 10:05:12 and 10:05:47 give the same key, so the second one is
			// skipped.
			if (st.equals(saveRunTm.get(dat.code)))
				return;

			DatFileHeader hdr = datFiles.get(dat.code);
			if (hdr == null) {
				hdr = new DatFileHeader(slaveSites.get(dat.code));
				datFiles.put(dat.code, hdr);
			}

			String dym = JkUtil.DF_yyyyMM.format(dat.time);
			// The header is created lazily and rolled over whenever the report's month changes,
			// pointing curFile at data/<code>/<month>.dat.
			if (!dym.equals(hdr.h_month)) {
				hdr.h_month = dym;

				hdr.h_btime = DatFile.calculateInitTime(dat.time);
				hdr.h_cycle = SlaveSite.CYCLE_MS;

				hdr.curFile = new File(dataDir, dat.code + "/" + dym + ".dat");

				if (!hdr.curFile.getParentFile().exists())
					hdr.curFile.getParentFile().mkdirs();

				DatFile.writeHeader(hdr);
			}

			// The record time has its seconds set to zero before the record is passed to
			// DatFile.saveDat.
			Calendar sc = Calendar.getInstance();
			sc.setTimeInMillis(dat.time);
			sc.set(Calendar.SECOND, 0);
			// The minute key is stored only when saveDat reports success, so a failed write is
			// retried by the next report in the same minute.
			if (DatFile.saveDat(sc.getTimeInMillis(), dat, hdr))
				saveRunTm.put(dat.code, st);

		} catch (Exception e2) {

			ExHandler.handleEx(dat.code + "-save_run.err", "数据保存异常", e2, JkUtil.DF_yMdHms_V.format(dat.time), dat.id,
					dat.ErrCodeS1);

		}

	}

	static Map<String, Long> timeLastErr = new HashMap<String, Long>();

	/**
	 * Builds one message map per slave and either starts or stops that slave's warning in
	 * WarnFrame. A slave code listed in ignoreWarnCD silences that slave entirely.
	 */
	static void wk_warn() {

		for (String code : slaveSites.keySet()) {

			// Most alarm keys have the form code_X and are suppressed by either that exact key or
			// the bare X in ignoreWarnCD.
			if (site.ignoreWarnCD.contains(code))
				continue;

			Map<String, String> msgs = new HashMap<String, String>();
			RunDat dat = slaveRuns.get(code);
			SlaveSite ss = slaveSites.get(code);

			String cec = null;
			try {
				// With no held report the slave counts as disconnected.
				if (dat == null) {
					cec = code + "_MxS";
					if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("MxS"))
						msgs.put(cec, "主站与分站间网络断线！");
				} else {
					switch (ErrMask.MxSxD.getValue(dat.ErrCodeS1)) {
					case 2:
						cec = code + "_MxS";
						if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("MxS"))
							msgs.put(cec, "主站与分站间网络断线！");
						break;
					}

					// The Dmps check can only be silenced globally with "Dmps"; there is no
					// per-slave key check here.
					if (!site.ignoreWarnCD.contains("Dmps"))
						switch (ErrMask.Dmps.getValue(dat.ErrCodeS1)) {
						case 1:
							cec = code + "_DmpsDx";
							msgs.put(cec, "地面跑水检测断线！");
							break;
						case 2:
							cec = code + "_Dmps";
							msgs.put(cec, "地面跑水！");
							break;
						}

					// The S1 checks run only when CtrlPlS1 is non-negative.
					if (dat.CtrlPlS1 >= 0) {

						switch (ErrMask.Sw.getValue(dat.ErrCodeS1)) {
						case 1:
							cec = code + "_Sw1";
							if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Sw1"))
								msgs.put(cec, "水位超下限！");
							break;
						case 2:
							cec = code + "_Sw2";
							if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Sw2"))
								msgs.put(cec, "水位超上限！");
							break;
						}
						switch (ErrMask.SbDl.getValue(dat.ErrCodeS1)) {
						case 1:
							cec = code + "_Fbb1";
							if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Fbb1"))
								msgs.put(cec, "分布泵变频器告警！");
							break;
						}
						switch (ErrMask.GsWd.getValue(dat.ErrCodeS1)) {
						case 2:
							cec = code + "_Gw2";
							if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Gw2"))
								msgs.put(cec, "一次网供水温度低于平均值超10℃！");
							break;
						}

					}

					// One set of checks per area index i, and only for areas whose CtrlPlS2[i] is
					// positive. Keys carry the index, e.g. code_Hy1_0, and texts use areaNames[i].
					for (int i = dat.ErrCodeS2.length - 1; i >= 0; i--) {
						if (dat.CtrlPlS2[i] > 0) {

							switch (ErrMask.SbDl.getValue(dat.ErrCodeS2[i])) {
							case 1:
								cec = code + "_Xhb1_" + i;
								if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Xhb1"))
									msgs.put(cec, ss.areaNames[i] + "循环泵变频器告警！");
								break;
							}
							switch (ErrMask.BsGD.getValue(dat.ErrCodeS2[i])) {
							case 1:
								cec = code + "_Bsb1_" + i;
								if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Bsb1"))
									msgs.put(cec, ss.areaNames[i] + "补水泵变频器告警！");
								break;
							}
							switch (ErrMask.HsYl.getValue(dat.ErrCodeS2[i])) {
							case 1:
								cec = code + "_Hy1_" + i;
								if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Hy1"))
									msgs.put(cec, ss.areaNames[i] + "回水压力超下限！");
								break;
							case 2:
								cec = code + "_Hy2_" + i;
								if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Hy2"))
									msgs.put(cec, ss.areaNames[i] + "回水压力超上限！");
								break;
							}

							switch (ErrMask.GsYl.getValue(dat.ErrCodeS2[i])) {
							case 1:
								cec = code + "_Gy1_" + i;
								if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Gy1"))
									msgs.put(cec, ss.areaNames[i] + "供水压力超下限！");
								break;
							case 2:
								cec = code + "_Gy2_" + i;
								if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Gy2"))
									msgs.put(cec, ss.areaNames[i] + "供水压力超上限！");
								break;
							}

							switch (ErrMask.HsWdS1.getValue(dat.ErrCodeS2[i])) {
							case 2:
								cec = code + "_Hw1_" + i;
								if (!site.ignoreWarnCD.contains(cec) && !site.ignoreWarnCD.contains("Hw1"))
									msgs.put(cec, ss.areaNames[i] + "一次网供水、回水温差小于5℃！");
								break;
							}
						}
					}
				}

				// An empty message map clears any active warning for this slave. Exceptions in
				// this loop are silently dropped, so one faulty report does not stop checks of the
				// other slaves.
				if (!msgs.isEmpty())
					warnFrm.warn_start(ss.code, ss.name, msgs);
				else
					warnFrm.warn_stop(ss.code);

			} catch (Exception e2) {

			}

		}

	}

	// 保存主站参数
	static void savesite() {
		try {
			JkUtil.jsonMapperFmt.writeValue(siteFile, site);
		} catch (IOException e) {
			log.error("保存主站参数失败：" + siteFile, e);
		}
	}

	static Map<String, Integer> mxsrec = new HashMap<String, Integer>();
	static long timePfLm;

	/**
	 * Probes a disconnected slave's clk URL over HTTP and counts consecutive IOException failures
	 * per code in mxsrec. Calling with false clears the count.
	 */
	static void recMxS(String code, boolean mxs) {

		if (!mxs) {
			mxsrec.remove(code);
			return;
		}

		SlaveSite ss = slaveSites.get(code);
		if (ss == null)
			return;

		String url = null;

		try {
			// The current time is sent as the stm parameter to the slave's httpPort at its last
			// seen host.
			url = String.format("http://%1$s:%2$d/jk/s/clk/?stm=%3$s", ss.myHost, ss.httpPort,
					System.currentTimeMillis());

			HttpUtil.py(url, "utf-8");

		} catch (IOException e) {

			// Counting: the first failure sets 1, each later one adds 1. On the 32nd failure
			// (count 31) one line "code,yyyy-MM-dd HH:mm:ss" is appended to etc/mxs.csv.
			if (!mxsrec.containsKey(code)) {
				mxsrec.put(code, 1);
				return;
			}

			int t = mxsrec.get(code);
			// If the append fails the count stays 31, so the next failure tries to write again.
			// After a successful write, counting continues without further lines until the count
			// is cleared.
			if (t == 31) {
				try {
					FileUtils.write(mxsFile,
							String.format("%1$s,%2$tF %2$tT\n", code, System.currentTimeMillis()), true);
					mxsrec.put(code, t + 1);
				} catch (IOException e1) {
				}

			} else
				mxsrec.put(code, t + 1);

			return;
		}

	}

	public static Map<String, String> offlineSlaves = new HashMap<String, String>();

	/**
	 * Saves the start time, starts a per-minute checker thread, then loops forever, once per
	 * site.cycle.
	 */
	static void working() {

		log.info("启动，开始工作...");
		site.timeStart = System.currentTimeMillis();
		savesite();

		// Each minute this rebuilds offlineSlaves with the check time and each slave's state. "无"
		// means no report held, "空" means the report vanished between the check and the read, and
		// "超时" means none received locally for over a minute; a timed-out report is also removed.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(Site.Millis_1m);
					} catch (InterruptedException e) {
					}

					offlineSlaves.clear();
					offlineSlaves.put("CKTime", String.format("%1$tF %1$tT", System.currentTimeMillis()));
					for (String code : slaveSites.keySet()) {

						if (!slaveRuns.containsKey(code)) {
							offlineSlaves.put(code, "无");
							continue;
						}
						RunDat r = slaveRuns.get(code);
						if (r == null) {
							offlineSlaves.put(code, "空");
							continue;
						}
						if (System.currentTimeMillis() - r.time_local > Site.Millis_1m) {
							offlineSlaves.put(code, "超时");
							slaveRuns.remove(code);
						}
					}

				}
			}

		});

		// Daemon, so it never keeps the JVM alive after the main loop calls System.exit.
		t.setDaemon(true);
		t.start();

		// Starting at 0 makes the first pass sync immediately.
		long syncSlaveTime = 0;
		while (true) {
			log.debug("周期等待...");
			try {
				// Sleeps until one cycle after the last pass. A negative delay throws, and that
				// exception and an interrupt from stop are both swallowed, so the pass simply runs
				// at once.
				Thread.sleep(site.timeLastWork.get() + site.cycle - System.currentTimeMillis());
			} catch (Exception e) {
			}

			log.info(String.format("Working@%1$tF %1$tT", System.currentTimeMillis()));

			site.timeLastWork.set(System.currentTimeMillis());

			if (System.currentTimeMillis() - syncSlaveTime > Site.Millis_1h) { // 1小时同步一次
				syncSlaveTime = System.currentTimeMillis();
				wk_syncSlave();
			}

			site.timeLastWork.set(System.currentTimeMillis());

			// The stop file is checked after the sync and before any averaging. deleteOnExit
			// removes it when the JVM exits, so the next start is not stopped by it.
			if (stopFile.exists()) {
				stopFile.deleteOnExit();
				log.info("检测到停止文件:" + stopFile);

				log.info("结束，退出工作.");

				System.exit(0);
				return;
			}

			int sum = 0;
			int count = 0;

			// gw1all is rebuilt each pass: "time" as HHmmss, one value per held slave (0 when
			// disconnected or out of range), and "avg" when an average exists.
			site.gw1all.clear();
			site.gw1all.put("time", Integer.valueOf(JkUtil.DF_HHmmss.format(System.currentTimeMillis())));

			for (String code : slaveRuns.keySet()) {
				try {
					RunDat dat = slaveRuns.get(code);

					if (dat == null) {
						log.info(code + ":断线");
						recMxS(code, true);
						site.gw1all.put(code, 0);
						continue;
					}

					// A report counts as lost if none has been received locally for 30 seconds or
					// its own timestamp is more than 3 minutes old. It is then removed and counted
					// by recMxS.
					if (System.currentTimeMillis() - dat.time_local > 30000 // 30秒到
						|| System.currentTimeMillis() - dat.time > 3 * Site.Millis_1m /* 超时3分钟 */) {
						log.info(code + ":断线");
						slaveRuns.remove(code);
						recMxS(code, true);
						site.gw1all.put(code, 0);
						continue;
					}

					// Only values in the range 101 to 900 enter the average; others are recorded
					// as 0.
					if (dat.GsWdS1 <= 100 || dat.GsWdS1 > 900) {
						site.gw1all.put(code, 0);
						continue;
					}

					sum += dat.GsWdS1;
					count++;
					site.gw1all.put(code, dat.GsWdS1);
				} catch (Exception e) {
					log.error("检测数据有效性异常：", e);
				}
			}

			// Integer average, e.g. 450 and 471 give 460. With no valid values gw1avg keeps its
			// previous value, which is still sent in R# replies.
			if (count > 0 && sum > 0) {
				site.gw1avg.set(sum / count);
				site.gw1all.put("avg", site.gw1avg.get());
			}

			// Warnings wait until a minute after start so that slaves have time to report;
			// otherwise every slave would first look disconnected.
			if (site.warnAudioEnable && System.currentTimeMillis() - site.timeStart > Site.Millis_1m) {
				try {
					wk_warn();
				} catch (Exception e) {
				}
			}

			// Runs on every pass; wk_updateSlave itself limits requests to sites whose file is at
			// least 12 hours old.
			wk_updateSlave();

		}

	}
}
