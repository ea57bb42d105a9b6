/*
 * Runs a WebSocket endpoint on its own HttpServer that answers short text commands using the
 * shared JkSlaver state. onConnect checks the handshake version, adds the accept header and tags
 * the connection with a start-time id. onMessage parses each message as a two-character code, '#'
 * and data, then replies with the code, '$', usually an O or E marker, and the payload.
 * onDisconnect logs how long the tagged connection lasted. getRunDat serves both the live and the
 * history commands.
 */
package jk.slave;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.JkSlaver;
import jk.dat.DatFile;
import jk.dat.RunDat;
import jk.dat.Site;
import jk.utils.JkUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.xlightweb.IHttpRequestHeader;
import org.xlightweb.IWebSocketConnection;
import org.xlightweb.IWebSocketHandler;
import org.xlightweb.TextMessage;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;
import org.xsocket.connection.IConnection;

/**
 * Extends Thread so that start runs open on a new thread.
 */
public class WebSocketServer extends Thread implements IWebSocketHandler, Runnable {
	private static final Logger log = Logger.getLogger(WebSocketServer.class);

	public static final String SEC_WEBSOCKET_VERSION = "Sec-WebSocket-Version";
	public static final String SEC_WEBSOCKET_KEY = "Sec-WebSocket-Key";
	public static final String SEC_WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept";
	/**
	 * Fixed GUID that the WebSocket handshake appends to the client key.
	 */
	public static final String MAGIC_CODE = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	/**
	 * Each received message resets the connection deadline to this many seconds from that moment.
	 */
	public static final long CONN_TIME_OUT_SEC=60L;
    /**
     * Idle timeout, in seconds, set on each accepted version-13 connection.
     */
    public static final long IDLE_TIMEOUT_SEC=50L;
	
	/**
	 * Returns Base64 of the SHA-1 over key plus MAGIC_CODE, the value the client checks against
	 * its own computation.
	 */
	public static String genSecWebSocketAccept(String key) {
		String input = key + MAGIC_CODE;
		byte[] sha1 = DigestUtils.sha1(input);
		return Base64.encodeBase64String(sha1);
	}

	public static void setSecWebSocketAccept(IWebSocketConnection webStream) {
		String key = webStream.getUpgradeRequestHeader().getHeader(SEC_WEBSOCKET_KEY);
		String acpt = genSecWebSocketAccept(key);
		webStream.getUpgradeResponseHeader().addHeader(SEC_WEBSOCKET_ACCEPT, acpt);
	}

	public final WorkerPool workerPool;
	public final int port;
	public String id_;

	/**
	 * Matches exactly two letters or digits, then '#', then any data, which may be empty; because
	 * '.' does not match line breaks, multi-line data fails the match.
	 */
	Pattern msgPtn;
	/**
	 * oio socket 服务器
	 */
	private HttpServer server;

	public WebSocketServer(WorkerPool workerPool) {
		this.workerPool = workerPool;
		// The port comes from the websocket.port system property; a missing or non-numeric value
		// gives 11101.
		this.port = NumberUtils.toInt(System.getProperty("websocket.port"), 11101);
		msgPtn = Pattern.compile("^([0-9a-zA-Z]{2})#(.*)$");
	}

	@Override
	public String toString() {
		if (id_ == null) {
			id_ = new ToStringBuilder(this).append(this.port).toString();
		}
		return id_;
	}

	/**
	 * Runs on the new thread after start; failures are logged and rethrown unchecked.
	 */
	public void run() {
		try {
			open();
		} catch (Exception e) {
			String msg = String.format("%s, 启动失败", this);
			log.error(msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Registers this object as the server's handler; a null pool leaves the server's worker
	 * setting untouched.
	 */
	public void open() throws Exception {
		server = new HttpServer(port, this);
        if (this.workerPool != null) {
            server.setWorkerpool(this.workerPool);
        }
        server.setAutoflush(true);
        server.setFlushmode(IConnection.FlushMode.ASYNC);
        server.start();
		log.info(this.getClass().getSimpleName() + "，启动成功！");
	}

	public void close() {
		if (server != null) {
			server.close();
		}
		log.info(this + "，停止成功！");
	}

	/**
	 * Debug-only dump of the connection's address and upgrade request details, prefixed by the
	 * attached id.
	 */
	private void mylog(IWebSocketConnection webStream) {
		if (log.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer(webStream.getAttachment()+"# "+this.getClass().getName());
			sb.append("<--["+webStream.getRemoteAddress() + ":" + webStream.getRemotePort()+"]\n");
			sb.append("getProtocol()=" + webStream.getProtocol() + "\t");
			sb.append("getUpgradeRequestHeader.getProtocol=" + webStream.getUpgradeRequestHeader().getProtocol() + "\t\n");
			sb.append("getPathInfo=" + webStream.getUpgradeRequestHeader().getPathInfo() + "\t");
			sb.append("Scheme=" + webStream.getUpgradeRequestHeader().getScheme() + "\t");
			sb.append("getRequestURI=" + webStream.getUpgradeRequestHeader().getRequestURI() + "\t");
			sb.append("getRequestURI=" + webStream.getUpgradeRequestHeader().getRequestUrl());
			log.debug(sb.toString());
		}
	}

	@Override
	public void onConnect(IWebSocketConnection webStream) throws IOException {
		String ver = webStream.getUpgradeRequestHeader().getHeader(SEC_WEBSOCKET_VERSION);
		// Only version-13 clients get the accept header, the id and the timeouts; other clients
		// are logged and returned from without any of these.
		if (!"13".equals(ver)) {
			log.warn("Sec-WebSocket-Version版本不匹配，要求13 :" + ver);
			return;
		}
		setSecWebSocketAccept(webStream); //协议同意
		String rAddr=webStream.getRemoteAddress().getHostAddress();
		int rPort=webStream.getRemotePort();
		// The id is the start time in milliseconds, then '#', then the remote address and port;
		// onDisconnect parses the part before '#' to time the session.
		String id=String.format("%d#%s:%d", System.currentTimeMillis(),rAddr,rPort);
		webStream.setAttachment(id);
		// A 10 s connection timeout applies until the first message, and onMessage extends it.
		webStream.setConnectionTimeoutMillis(10000L);
		webStream.setIdleTimeoutMillis(IDLE_TIMEOUT_SEC*1000);
		if (log.isInfoEnabled()) {
			log.info(String.format("[%s] <<<<<<<<<<<<< [%s:%d]",id, rAddr, rPort));
		}
	}

    @Override
    public void onDisconnect(IWebSocketConnection webStream) throws IOException {
    	String id=String.valueOf(webStream.getAttachment());
    	// When no id was attached, the text is "null" and toLong gives 0.
    	long st=NumberUtils.toLong(StringUtils.substringBefore(id, "#"));
    	// Elapsed whole seconds since the id was made; a start 5000 ms before now gives 5.
    	st=(System.currentTimeMillis()-st)/1000;
        if (log.isInfoEnabled()) {
            log.info(String.format("[%s] >>>>>>>>> [%s]",webStream.getAttachment(),st));
        }
        webStream.setAttachment(null);
    }
    
	@Override
	public void onMessage(IWebSocketConnection webStream) throws IOException {
		// Sets the total timeout to the time already used plus 60 s, so 60 s remain from now. For
		// example, a timeout of 10000 with 4000 remaining has used 6000, which gives 66000.
		webStream.setConnectionTimeoutMillis(CONN_TIME_OUT_SEC*1000+webStream.getConnectionTimeoutMillis()-webStream.getRemainingMillisToConnectionTimeout());
		log.info(String.format("-------------%d, %d",webStream.getConnectionTimeoutMillis(),webStream.getRemainingMillisToConnectionTimeout()));
		IHttpRequestHeader req = webStream.getUpgradeRequestHeader();
		String rcvMsg =webStream.readTextMessage().toString();
		if (log.isInfoEnabled()) {
			log.info(String.format("[%s@%s]<--[%s]",webStream.getAttachment(), req.getRemoteAddr(), StringUtils.left(rcvMsg, 3)));
		}

		Matcher m = msgPtn.matcher(rcvMsg);
		if (!m.matches()) {
			// A message that does not match msgPtn gets EE$ plus its text back and is not
			// processed further.
			webStream.writeMessage(new TextMessage("EE$命令格式错误:" + rcvMsg));
			return;
		}

		String fCode = m.group(1); // 命令代码
		String fData = m.group(2); // 命令数据
		// Every reply starts with the command code and '$'.
		StringBuffer sndMsg=new StringBuffer(fCode+"$");
		if ("QI".equals(fCode)) { // 获取信息
			String res = null;
			try {
				res = JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.site);
				if (res == null) {
					sndMsg.append('E');
				} else {
					sndMsg.append('O').append(res);
				}
			} catch (Exception e) { //命令错误
				log.error("命令异常:" + rcvMsg, e);
				sndMsg.append('E');
			}
		} else if ("02".equals(fCode)) { // 获取系统时间毫秒
			sndMsg.append('O').append(String.valueOf(System.currentTimeMillis()));
		} else if ("03".equals(fCode)) { // 获取实时DAT数据
			try {
				sndMsg.append('O').append(getRunDat(null, null, null));
			} catch (Exception e) { //命令错误
				log.error("异常", e);
				// Failures propagate as IOException, so no reply is written for this message.
				throw new IOException(e);
			}
		} else if ("04".equals(fCode)) { // 获取历史DAT数据
			// Expects the data "tm,rows,itv". Fewer parts throw inside the try and are rethrown as
			// IOException; for example "123,2," splits to two parts because trailing empty strings
			// are dropped.
			String[] args = fData.split(",");
			try {
				sndMsg.append('O').append(getRunDat(args[0], args[1], args[2]));
			} catch (Exception e) { //命令错误
				log.error("异常", e);
				throw new IOException(e);
			}
		} else if ("05".equals(fCode)) { // 实时控制参数数据
			// Codes 05 and 06 both return the current control data.
			sndMsg.append('O').append(JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.datCtrl));
		} else if ("06".equals(fCode)) { // 控制参数数据
			sndMsg.append('O').append(JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.datCtrl));
		} else if ("07".equals(fCode)) { // 验证密码
			// Limit 2 keeps everything after the first comma as one value that is echoed back; the
			// marker is O when the first part passes the password check, and E otherwise.
			String[] args = fData.split(",", 2);
			sndMsg.append(JkSlaver.checkPwd(args[0])?'O':'E').append(args.length > 1 ? args[1] : "");
		} else {
			// Unknown codes echo the data back without an O or E marker.
			sndMsg.append(fData);
		}
		if (log.isInfoEnabled()) {
			log.info(String.format("[%s]-->[%s]",webStream.getAttachment(), StringUtils.left(sndMsg.toString(), 4)));
		}
		webStream.writeMessage(new TextMessage(sndMsg.toString()));
	}

	/**
	 * Returns the live run data as JSON when tm is null. Otherwise it reads rs records from the
	 * data files starting at tm, spaced by the parsed interval, and wraps them with flag 0 and the
	 * raw rows string. itv parsing works as follows: 10m is scaled by Site.Millis_1m, 30s becomes
	 * 30000, a bare number stays unscaled, and anything else gives 0.
	 */
	public static String getRunDat(String tm, String rows, String itv) throws Exception {
		String res = null;
		if (tm == null) {
			res = JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.datRun);
		} else {
			long interval = 0;
			itv = StringUtils.trimToEmpty(itv);
			if (Pattern.matches("[0-9]+[a-zA-Z]?", itv)) {
				char s = itv.charAt(itv.length() - 1);
				interval = NumberUtils.toInt(Character.isLetter(s) ? itv.substring(0, itv.length() - 1) : itv, 1);
				switch (s) {
				case 'm':
					interval = interval * Site.Millis_1m;
					break;
				case 's':
					interval = interval * 1000;
				}
			}
			int rs = NumberUtils.toInt(rows, 1);
			// A non-numeric tm makes Long.parseLong throw, and read failures also propagate to the
			// caller.
			RunDat[] ds = DatFile.readDat(JkSlaver.dataDir, Long.parseLong(tm), rs, interval);
			Map<String, Object> dats = new HashMap<String, Object>(3);
			dats.put("rds", ds);
			dats.put("flag", "0");
			dats.put("rows", rows);
			res = JkUtil.jsonMapperMini.writeValueAsString(dats);
		}
		return res;
	}

	public static void main(String args[]) {
		System.setProperty("java.util.logging.config.file", "logging.properties");
		WebSocketServer svr = new WebSocketServer(null);
		try {
			// start runs run, and with it open, on a new thread; this thread waits one minute and
			// then closes the server.
			svr.start();
		} catch (Exception e) {
			log.error("启动失败:", e);
			return;
		}
		try {
			Thread.sleep(60000);
		} catch (InterruptedException e) {

		}
		svr.close();
	}
}
