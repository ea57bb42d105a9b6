/*
 * Runs a WebSocket server whose only handler is this class. onConnect completes its setup only
 * when Sec-WebSocket-Version is 13: it answers the key with the accept value and tags the
 * connection with an id that starts with the connect time in milliseconds. onMessage reads text
 * commands of the form "cc#data", where cc is a two-character function code, and replies with
 * "cc$" plus 'O' and the result, with 'E' appended when the command throws. The function codes
 * mirror WebServer's HTTP routes and call the same JkMainer, WeatherSkTask and HttpUtil methods.
 * onDisconnect reads the id back to log how many seconds the connection lasted. Because the class
 * is a Thread, start runs open on a new thread through run.
 */
package jk.main;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.JkMainer;
import jk.utils.HttpUtil;
import jk.utils.JkUtil;
import jk.utils.WeatherSkTask;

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
 * WebSocket服务，协议为RFC6455
 * 
 * 
 */
public class WebSocketServer extends Thread implements IWebSocketHandler, Runnable {
    private static final Logger log = Logger.getLogger(WebSocketServer.class);

    public static final String SEC_WEBSOCKET_VERSION = "Sec-WebSocket-Version";
    public static final String SEC_WEBSOCKET_KEY = "Sec-WebSocket-Key";
    public static final String SEC_WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept";
    /**
     * Fixed GUID that the RFC 6455 handshake appends to the client key before hashing.
     */
    public static final String MAGIC_CODE = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Seconds added to the connection deadline on each message; the idle timeout below becomes
     * 50000 ms in onConnect.
     */
    public static final long CONN_TIME_OUT_SEC = 60;
    public static final long IDLE_TIMEOUT_SEC = 50;

    /**
     * 客户端通过一个非真实的URL，WebSocket协议转换为http协议<br/>
     * 握手的协议，都是以0x0a0d结束的行信息组成<br/>
     * 接着跟着的是某个标头字段的值，是以冒号分割的，再以0x0a0d结束。<br/>
     * 请求握手最后，紧跟着是一个空行（0x0a0d结束）<br/>
     * 
     * 例子：<br/>
     * GET /demo HTTP/1.1\r\n<br/>
     * Upgrade: websocket\r\n<br/>
     * Connection: Upgrade\r\n<br/>
     * Host: example.com\r\n<br/>
     * Origin: http://example.com\r\n<br/>
     * Sec-WebSocket-Key: sf8f+Vd+aikKPrahsSKLzg==\r\n<br/>
     * Sec-WebSocket-Protocol: sample\r\n<br/>
     * Sec-WebSocket-Version: 13\r\n<br/>
     * <br/>
     * <br/>
     */
    public static String genSecWebSocketAccept(String key) {
        // The accept value is the Base64 form of the 20-byte SHA-1 of the key followed by
        // MAGIC_CODE.
        byte[] sha1 = DigestUtils.sha1(key + MAGIC_CODE);
        return Base64.encodeBase64String(sha1);
    }

    public static void setSecWebSocketAccept(IWebSocketConnection webStream) {
        String key = webStream.getUpgradeRequestHeader().getHeader(SEC_WEBSOCKET_KEY);
        String acpt = genSecWebSocketAccept(key);
        webStream.getUpgradeResponseHeader().addHeader(SEC_WEBSOCKET_ACCEPT, acpt);
    }

    public final WorkerPool workerPool;
    public final int port;

    public WebSocketServer(WorkerPool workerPool, int port) {
        this.workerPool = workerPool;
        this.port = port;
        // Matches exactly two ASCII letters or digits, then '#', then the rest; e.g. "mi#abc"
        // gives code "mi" and data "abc". '.' does not match line breaks by default, so data
        // containing a newline fails to match.
        msgPtn = Pattern.compile("^([0-9a-zA-Z]{2})#(.*)$");
    }

    public String id_;

    public String toString() {
        if (id_ == null) {
            id_ = new ToStringBuilder(this)
                    .append(port).toString();
        }
        return id_;
    }

    /**
     * Runs on the new thread after start; a failure of open is logged and rethrown unchecked,
     * ending that thread.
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

    private HttpServer server;

    public void open() throws Exception {
        // HttpServer
        server = new HttpServer(port, this);
        if (workerPool != null)
            server.setWorkerpool(workerPool);

        server.setAutoflush(true);
        // 设置自动FLUSH模式
        // FlushMode.ASYNC/SYNC
        server.setFlushmode(IConnection.FlushMode.ASYNC);
        server.start();
        log.info(this.getClass().getSimpleName() + "，启动成功！");

    }

    public void close() {
        if (server != null)
            server.close();
        log.info(this + "，停止成功！");
    }

    /**
     * Assembles the connection id, remote end and upgrade-request details into one debug entry,
     * and builds nothing unless debug logging is on.
     */
    private void mylog(IWebSocketConnection webStream) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer(webStream.getAttachment() + "# "
                    + this.getClass().getName());
            sb.append("<--[" + webStream.getRemoteAddress() + ":"
                    + webStream.getRemotePort() + "]\n");

            sb.append("getProtocol()=" + webStream.getProtocol() + "\t");

            sb.append("getUpgradeRequestHeader.getProtocol="
                    + webStream.getUpgradeRequestHeader().getProtocol() + "\t\n");

            sb.append("getPathInfo="
                    + webStream.getUpgradeRequestHeader().getPathInfo() + "\t");
            sb.append("Scheme="
                    + webStream.getUpgradeRequestHeader().getScheme() + "\t");
            sb.append("getRequestURI="
                    + webStream.getUpgradeRequestHeader().getRequestURI() + "\t");
            sb.append("getRequestURI="
                    + webStream.getUpgradeRequestHeader().getRequestUrl());

            log.debug(sb.toString());
        }
    }

    @Override
    public void onConnect(IWebSocketConnection webStream) throws IOException {
        String ver = webStream.getUpgradeRequestHeader().getHeader(SEC_WEBSOCKET_VERSION);
        // Any other version, including a missing header, returns before the accept header, id and
        // timeouts are set, so such a connection carries no attachment.
        if (!"13".equals(ver)) {
            log.warn("Sec-WebSocket-Version版本不匹配，要求13 :" + ver);
            return;
        }
        setSecWebSocketAccept(webStream);
        String rAddr = webStream.getRemoteAddress().getHostAddress();
        int rPort = webStream.getRemotePort();
        // Id is "<connect millis>#<ip>:<port>"; onDisconnect relies on the part before '#' being
        // the connect time.
        String id = String.format("%d#%s:%d", System.currentTimeMillis(), rAddr, rPort);
        webStream.setAttachment(id);
        // 连接超时，10秒
        webStream.setConnectionTimeoutMillis(10000);
        // The connection timeout starts at 10000 ms; the idle timeout is IDLE_TIMEOUT_SEC times
        // 1000, so 50000 ms.
        webStream.setIdleTimeoutMillis(IDLE_TIMEOUT_SEC * 1000);
        if (log.isInfoEnabled())
            log.info(String.format("[%s] <<<<<<<<<<<<< [%s:%d]", id, rAddr, rPort));
    }

    @Override
    public void onDisconnect(IWebSocketConnection webStream) throws IOException {
        String id = String.valueOf(webStream.getAttachment());
        // NumberUtils.toLong gives 0 when the text before '#' is not a number. Otherwise st
        // becomes elapsed seconds, e.g. connected at 5000 ms and now at 125000 ms gives 120.
        long st = NumberUtils.toLong(StringUtils.substringBefore(id, "#"));
        st = (System.currentTimeMillis() - st) / 1000;
        if (log.isInfoEnabled())
            log.info(String.format("[%s] >>>>>>>>> [%s]", webStream.getAttachment(), st));

        webStream.setAttachment(null);
    }

    Pattern msgPtn;

    @Override
    public void onMessage(IWebSocketConnection webStream) throws IOException {
        // Sets the timeout to 60000 plus the current timeout minus the remaining milliseconds.
        // With a timeout of 10000 and 4000 ms remaining, the new timeout is 66000, which puts the
        // deadline 60 seconds after this message.
        webStream.setConnectionTimeoutMillis(CONN_TIME_OUT_SEC * 1000
                + webStream.getConnectionTimeoutMillis()
                - webStream.getRemainingMillisToConnectionTimeout());
        log.info(String.format("-------------%d, %d", webStream.getConnectionTimeoutMillis(), webStream.getRemainingMillisToConnectionTimeout()));
        IHttpRequestHeader req = webStream.getUpgradeRequestHeader();
        String rcvMsg = webStream.readTextMessage().toString();

        if (log.isInfoEnabled())
            log.info(String.format("[%s@%s]<--[%s]", webStream.getAttachment(), req.getRemoteAddr(), StringUtils.left(rcvMsg, 3)));

        Matcher m = msgPtn.matcher(rcvMsg);
        if (!m.matches()) {
            // A message that does not match is answered under code "EE" with the text received,
            // and no status letter.
            webStream.writeMessage(new TextMessage("EE$命令格式错误:" + rcvMsg));
            return;
        }

        String fCode = m.group(1);
        String fData = m.group(2);

        // The reply starts with the request's code and '$'; the branches below append the status
        // letter and the result.
        StringBuffer sndMsg = new StringBuffer(fCode + "$");
        if ("ms".equals(fCode)) {
            try {
                sndMsg.append('O').append(JkMainer.do_01());
            } catch (Exception e) {
                log.error("命令异常:" + rcvMsg, e);
                sndMsg.append('E');
            }
        } else if ("mp".equals(fCode)) {
            // Data is "url[,charset[,time]]" split on commas, e.g. "url,gbk" gives a URL and the
            // charset gbk. An empty data string leaves one empty element, which new URL rejects,
            // so the reply ends in 'E'.
            String[] args = fData.split(",");
            String res = null;
            try {
                // The time is read only when a third element exists, so the charset slot must be
                // filled even though the weather path does not use it.
                if ("http://www.weather.com.cn/data/sk/101050101.html".equalsIgnoreCase(args[0])) {
                    if (args.length > 2) {
                        res = WeatherSkTask.sk_read(JkUtil.parse_yMdHms(args[2]));
                    } else
                        res = WeatherSkTask.sk_get();
                } else {
                    String cs = args.length > 1 ? args[1] : "utf-8";
                    URL target = new URL(args[0]);
                    String protocol = target.getProtocol();
                    // 只代理访问已登记分站的主机
                    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)
                            || !JkMainer.isSlaveUrl(args[0]))
                        throw new IOException("unsupported url: " + args[0]);
                    res = HttpUtil.py(args[0], cs);
                }
                sndMsg.append('O').append(res);
            } catch (Exception e) {
                log.error("命令异常:" + rcvMsg, e);
                sndMsg.append('E');
            }
        } else if ("mi".equals(fCode)) {
            try {
                sndMsg.append('O').append(JkMainer.do_02(fData));
            } catch (Exception e) {
                log.error("命令异常:" + rcvMsg, e);
                sndMsg.append('E');
            }
        } else if ("mr".equals(fCode)) {
            try {
                sndMsg.append('O').append(JkMainer.do_03(fData));
            } catch (Exception e) {
                log.error("异常", e);
                sndMsg.append('E');
            }
        } else if ("mh".equals(fCode)) {
            try {
                // The data must be a time that parse_yMdHms accepts; a parse failure is caught and
                // appends 'E'.
                sndMsg.append('O').append(JkMainer.do_04(JkUtil.parse_yMdHms(fData)));
            } catch (Exception e) {
                log.error("异常", e);
                sndMsg.append('E');
            }
        } else if ("mc".equals(fCode)) {
            // Replies with the server's current epoch milliseconds.
            sndMsg.append('O').append(System.currentTimeMillis());
        } else {
            log.warn("未识别的功能码:" + rcvMsg);
            // An unknown code is answered with its own data echoed after "cc$" and no status
            // letter, e.g. "zz#hi" gets "zz$hi".
            sndMsg.append(fData);
        }

        if (log.isInfoEnabled())
            log.info(String.format("[%s]-->[%s]", webStream.getAttachment(), sndMsg.substring(0, Math.min(4, sndMsg.length()))));
        webStream.writeMessage(new TextMessage(sndMsg.toString()));
    }

    public static void main(String[] args) {
        // 配置日志
        System.setProperty("java.util.logging.config.file", "logging.properties");

        // Standalone start on port 10010 with no worker pool: start runs open on a new thread, and
        // main waits 60000 ms before closing.
        WebSocketServer svr = new WebSocketServer(null, 10010);
        try {
            svr.start();
        } catch (Exception e) {
            log.error("启动失败:", e);
            return;
        }
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e) {
            // 结束
        }
        svr.close();
    }
}
