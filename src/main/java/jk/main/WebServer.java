/*
 * Serves an HTTP monitoring API and falls back to static files and a redirect for everything else.
 * open builds a handler chain: this object's onRequest runs first and matches the request URI
 * against fixed prefixes, answering from JkMainer, WeatherSkTask or HttpUtil. Any URI it does not
 * recognise is forwarded down the chain, first to a file handler rooted at webDir and then to a
 * handler that redirects to /m.htm. The cacheTime and cacheData maps are shared by all requests
 * and hold one cached result for the /jk/m/r/ route. run lets the server be opened on its own
 * thread, and close shuts it down.
 */
package jk.main;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jk.JkMainer;
import jk.dat.Site;
import jk.utils.HttpUtil;
import jk.utils.JkUtil;
import jk.utils.WeatherSkTask;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.xlightweb.BadMessageException;
import org.xlightweb.FileServiceRequestHandler;
import org.xlightweb.HttpResponse;
import org.xlightweb.HttpResponseHeader;
import org.xlightweb.IHttpExchange;
import org.xlightweb.IHttpRequest;
import org.xlightweb.IHttpRequestHandler;
import org.xlightweb.IHttpResponseHeader;
import org.xlightweb.RequestHandlerChain;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;
import org.xsocket.connection.IConnection;

/**
 * WebServer服务，处理得到jk服务内存中的数据
 * 
 * 
 */
public class WebServer implements Runnable, IHttpRequestHandler {
    private static final Logger log = Logger.getLogger(WebServer.class);
    private static final Logger aclog = Logger.getLogger("jk.ac.http");

    public final int port;
    public final String webDir;
    private WorkerPool workerPool;

    public WebServer(WorkerPool workerPool, int port, String webRoot) {
        this.workerPool = workerPool;
        this.port = port;
        this.webDir = webRoot;
    }

    public String id_;

    /**
     * Builds the description once and keeps it in id_; port is final, so the cached text stays
     * accurate for the object's life.
     */
    public String toString() {
        if (id_ == null) {
            id_ = new ToStringBuilder(this)
                    .append(port).toString();
        }
        return id_;
    }

    /**
     * Used only under key "0" for the /jk/m/r/ route: cacheTime holds the millisecond time of the
     * last successful fetch and cacheData the text it returned. Concurrent maps are used because
     * requests can be handled on several worker threads.
     */
    ConcurrentHashMap<String, Long> cacheTime = new ConcurrentHashMap<String, Long>();
    ConcurrentHashMap<String, String> cacheData = new ConcurrentHashMap<String, String>();

    @Override
    public void onRequest(IHttpExchange exchange) throws IOException,
            BadMessageException {
        IHttpRequest req = exchange.getRequest();
        // 当前请求的URI
        String uri = req.getRequestURI();
        // 请求的method方式，如GET
        String method = req.getMethod();
        if (aclog.isInfoEnabled())
            aclog.info(String.format("%1$s:%2$s", req.getRemoteHost(), uri));

        // Any "d" parameter, even an empty one, counts as debug and keeps text/plain on the JSON
        // routes instead of application/json.
        boolean debug = req.getParameter("d") != null;
        Map<String, Object> h_flag = new HashMap<String, Object>();
        h_flag.put("tm", System.currentTimeMillis());
        String res = "";
        // 默认响应类型为plain
        String ct = "text/plain;charset=utf-8";

        if (uri.startsWith("/m/s/")) {
            ct = debug ? ct : "application/json;charset=utf-8";
            try {
                res = JkMainer.do_01();
                exchange.send(new HttpResponse(200, ct, res));
            } catch (Exception e) {
                exchange.send(new HttpResponse(500, ct, e.toString()));
            }
            return;
        } else if (uri.startsWith("/m/offline/")) {
            // Stamps the shared offlineSlaves map with the current time as yyyy-MM-dd HH:mm:ss
            // before rendering it; the entry stays in the map afterwards.
            JkMainer.offlineSlaves.put("time",
                    String.format("%1$tF %1$tT", System.currentTimeMillis()));
            res = JkMainer.offlineSlaves.toString();
            exchange.send(new HttpResponse(200, ct, res));
            return;
        } else if (uri.startsWith("/m/py/")) {
            // url names the page to fetch, cs its charset (utf-8 when absent, and also the charset
            // declared in the reply), and time an optional moment in parse_yMdHms format.
            String url = req.getParameter("url");
            String cs = req.getParameter("cs", "utf-8");
            String time = req.getParameter("time");
            // This one fixed URL is answered from WeatherSkTask instead of being fetched: with
            // time, the reading for that moment via sk_read, otherwise sk_get. An unparsable time
            // yields a 400 carrying the exception text.
            if ("http://www.weather.com.cn/data/sk/101050101.html".equalsIgnoreCase(url)) {
                if (time != null) {
                    try {
                        res = WeatherSkTask.sk_read(JkUtil.parse_yMdHms(time));
                    } catch (ParseException e) {
                        log.error("解析天气预报异常：" + time, e);
                        exchange.send(new HttpResponse(400, ct, e.toString()));
                        return;
                    }
                } else
                    res = WeatherSkTask.sk_get();
            } else {
                // 只代理访问已登记分站的主机
                if (url != null && (!isHttpUrl(url) || !JkMainer.isSlaveUrl(url))) {
                    exchange.send(new HttpResponse(400, ct, "unsupported url: " + url));
                    return;
                }
                res = HttpUtil.py(url, cs);
            }
            // The reply declares the caller's charset, e.g. cs=gbk gives text/plain;charset=gbk.
            ct = "text/plain;charset=" + cs;
            exchange.send(new HttpResponse(200, ct, res));
            return;
        } else if (uri.startsWith("/m/i/")) {
            // The slave code is everything after the prefix, e.g. /m/i/abc gives "abc" and /m/i/
            // gives an empty string.
            String slaveCode = uri.substring("/m/i/".length());
            ct = debug ? ct : "application/json;charset=utf-8";
            IHttpResponseHeader header = new HttpResponseHeader(200, ct);
            // These three headers tell browsers and proxies not to cache the reply, so every poll
            // reaches do_02.
            header.setHeader("Expires", "0");
            header.setHeader("Cache-Control", "no-store");
            header.setHeader("Pragma", "no-cache");
            try {
                res = JkMainer.do_02(slaveCode);
                exchange.send(new HttpResponse(header, res));
            } catch (Exception e) {
                // The same header object is reused for the error, so a 500 still carries the
                // no-cache headers.
                header.setStatus(500);
                exchange.send(new HttpResponse(header, e.toString()));
            }
            return;
        } else if (uri.startsWith("/jk/m/r/")) {
            // With no entry the last time counts as 0, so the first request always fetches.
            long lastTime = cacheTime.containsKey("0") ? cacheTime.get("0") : 0;
            // Refetches only when more than Site.Millis_1m milliseconds have passed since the last
            // successful fetch; in between, the cached text is returned.
            if (System.currentTimeMillis() - lastTime > Site.Millis_1m) {
                try {
                    res = JkMainer.do_03(null);
                    cacheData.put("0", res);
                    cacheTime.put("0", System.currentTimeMillis());
                } catch (Exception e) {
                    // A failure leaves both cache maps untouched, so the next request tries again;
                    // the reply is still status 200 with this message.
                    res = "获取数据失败！";
                }
            } else {
                res = cacheData.get("0");
            }
            exchange.send(new HttpResponse(200, ct, res));
            return;
        } else if (uri.startsWith("/m/r/")) {
            // Unlike /jk/m/r/, this route passes the slave code on and is never cached.
            String slaveCode = uri.substring("/m/r/".length());
            ct = debug ? ct : "application/json;charset=utf-8";
            try {
                res = JkMainer.do_03(slaveCode);
                exchange.send(new HttpResponse(200, ct, res));
            } catch (Exception e) {
                exchange.send(new HttpResponse(500, ct, e.toString()));
            }
            return;
        } else if (uri.startsWith("/m/hg/")) {
            ct = debug ? ct : "application/json;charset=utf-8";
            try {
                // The rest of the URI must be a time that parse_yMdHms accepts; a parse failure is
                // caught below and answered with 500.
                String dv = uri.substring("/m/hg/".length());
                res = JkMainer.do_04(JkUtil.parse_yMdHms(dv));
                exchange.send(new HttpResponse(200, ct, res));
            } catch (Exception e) {
                exchange.send(new HttpResponse(500, ct, e.toString()));
            }
            return;
        } else if (uri.startsWith("/m/clk/")) {
            // Current server time in epoch milliseconds, sent as plain text.
            res = String.valueOf(System.currentTimeMillis());
            exchange.send(new HttpResponse(200, ct, res));
            return;
        }
        // 转发
        exchange.forward(req);
    }

    private static boolean isHttpUrl(String url) {
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private HttpServer server;

    /**
     * Handlers run in the order they are added: this object, then the file service for webDir,
     * then the redirect to /m.htm for requests that reach the end.
     */
    public void open() throws Exception {
        RequestHandlerChain hdlrChain = new RequestHandlerChain();
        hdlrChain.addLast(this);
        // 支持文件服务
        hdlrChain.addLast(new FileServiceRequestHandler(webDir));
        // 其他请求发送缺省首页
        hdlrChain.addLast(new IHttpRequestHandler() {
            public void onRequest(IHttpExchange exchange) throws IOException,
                    BadMessageException {
                exchange.sendRedirect("/m.htm");
            }
        });
        // HttpServer
        server = new HttpServer(port, hdlrChain);
        // Without a worker pool, the server keeps the pool HttpServer uses by default.
        if (workerPool != null)
            server.setWorkerpool(workerPool);

        // With autoflush and ASYNC flush mode, each response is written out without the handler
        // waiting for the write to complete.
        server.setAutoflush(true);
        // 设置自动FLUSH模式
        // FlushMode.ASYNC/SYNC
        server.setFlushmode(IConnection.FlushMode.ASYNC);
        server.start();
        log.info(this + ", 启动成功!");
    }

    public void close() {
        // The null check lets close run before open or after a failed open.
        if (server != null)
            server.close();
        log.info(this + ", 停止成功!");
    }

    @Override
    public void run() {
        // run cannot declare checked exceptions, so a failure of open is logged and rethrown
        // unchecked, ending the thread.
        try {
            open();
        } catch (Exception e) {
            String msg = String.format("%s,启动失败", this);
            log.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    public static void main(String[] args) {
        // Standalone start on port 80 with no worker pool; the server runs for 600000 ms (ten
        // minutes), or less if the main thread is interrupted, then closes.
        WebServer svr = new WebServer(null, 80, "R:\\projects\\sample\\web");
        try {
            svr.open();
        } catch (Exception e) {
            log.error("启动失败:", e);
            return;
        }
        try {
            Thread.sleep(600000);
        } catch (InterruptedException e) {
            // 结束
        }
        svr.close();
    }
}
