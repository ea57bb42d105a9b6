/*
 * Serves an HTTP front end for the slave process: onRequest answers URIs under /s/ from the shared
 * state held in JkSlaver (site info, run data, control data, password) and forwards every other
 * URI. open builds a handler chain in which this object runs first, then static files under
 * webDir, then a redirect to /s.htm, so a request reaches a later handler only when an earlier one
 * passes it on. run wraps open for use on a thread, and close stops the server that open created.
 */
package jk.slave;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jk.JkSlaver;
import jk.dat.CtrlDat;
import jk.dat.DatFile;
import jk.dat.RunDat;
import jk.dat.Site;
import jk.utils.HttpUtil;
import jk.utils.JkUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.xlightweb.BadMessageException;
import org.xlightweb.FileServiceRequestHandler;
import org.xlightweb.HttpResponse;
import org.xlightweb.IHttpExchange;
import org.xlightweb.IHttpRequest;
import org.xlightweb.IHttpRequestHandler;
import org.xlightweb.RequestHandlerChain;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;
import org.xsocket.connection.IConnection;

/**
 * 多线程 WEB 服务器
 * 
 */
public class WebServer implements Runnable,IHttpRequestHandler{

	private static final Logger log = Logger.getLogger(WebServer.class);
	/**
	 * Access log that gets one line per request with the remote host and the URI.
	 */
	private static final Logger aclog = Logger.getLogger("jk.ac.http");
	/**
	 * 服务器端口
	 */
	public final int port;

	/**
	 * web根目录
	 */
	public final String webDir;
	
	/**
	 *  oio 线程池
	 */
	private WorkerPool workerPool;

	/**
	 * Cached text for toString, built from the port on the first call.
	 */
	public String id_;
	
	private HttpServer server;


	/**
	 * 
	 * @param port
	 *            服务器端口
	 * @param webRoot
	 */
	public WebServer(WorkerPool workerPool, int port, String webRoot) {
		this.workerPool = workerPool;
		this.port = port;
		this.webDir = webRoot;
	}

	@Override
	public String toString() {
		if (id_ == null) {
			id_ = new ToStringBuilder(this).append(this.port).toString();
		}
		return id_;
	}

	/**
	 * Dispatches on the URI prefix in the order below, and the first matching prefix wins; each
	 * branch that completes sends one 200 response, while the /s/py/ checks throw before anything
	 * is sent.
	 */
	public void onRequest(IHttpExchange exchange) throws IOException, BadMessageException {

		IHttpRequest req=exchange.getRequest();
		String uri=req.getRequestURI();
		if(aclog.isInfoEnabled()){
			aclog.info(String.format("%1$s:%2$s", req.getRemoteHost(),uri));
		}
		// Any d parameter, even an empty one, keeps the plain-text content type so the JSON can be
		// read directly in a browser.
		boolean debug=req.getParameter("d")!=null;
		// Reply map for the JSON flag responses; tm carries the server time in each of them.
		Map<String, Object> h_flag=new HashMap<String, Object>();
		h_flag.put("tm", System.currentTimeMillis());
		String res="";
		String ct="text/plain;charset=utf-8";
		if(uri.startsWith("/s/i/")){
			res=JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.site);
			ct=debug?ct:"application/json;charset=utf-8";
			exchange.send(new HttpResponse(200, ct, res));
		}else if(uri.startsWith("/s/py/")){
			String url=req.getParameter("url");
			String cs=req.getParameter("cs", "utf-8");
			URL target=new URL(url);
			String scheme=target.getProtocol();
			// Only http and https targets are fetched; a missing url parameter has already failed
			// in new URL above with MalformedURLException.
			if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)){
				throw new MalformedURLException("不支持的协议:"+scheme);
			}
			if(!JkSlaver.isMainUrl(url)){ // 只代理访问主站主机
				throw new IOException("不支持的地址:"+url);
			}
			res=HttpUtil.py(url, cs);
			// The content type carries the charset named by cs, which defaults to utf-8.
			ct="text/json;charset="+cs;
			exchange.send(new HttpResponse(200, ct, res));
		}else if(uri.startsWith("/s/cp/")){ //修改密码
			String op=req.getParameter("1");
			String np=req.getParameter("2");
			// code is 0 when the password was changed and 1 when the old password in parameter 1
			// was rejected.
			if(JkSlaver.changePwd(op, np)){
				h_flag.put("code", "0");
			}else{
				h_flag.put("code", "1");
				h_flag.put("msg", "旧密码不正确，密码修改失败！");
			}
			res=JkUtil.jsonMapperMini.writeValueAsString(h_flag);
			ct=debug?ct:"application/json;charset=utf-8";
			exchange.send(new HttpResponse(200, ct, res));			
		}else if(uri.startsWith("/s/vp/")){ //验证密码
			String op=req.getParameter("1");
			h_flag.put("v", JkSlaver.checkPwd(op));
			res=JkUtil.jsonMapperMini.writeValueAsString(h_flag);
			ct=debug?ct:"application/json;charset=utf-8";
			exchange.send(new HttpResponse(200, ct, res));			
		}else if(uri.startsWith("/s/c/")) { // 上下限控制值
			String pwd=req.getParameter("1");
			// Writes need POST and a valid password in parameter 1; cv is a JSON CtrlDat, and tn
			// and tv are passed on unchanged to changeCtrlDat. A POST with a wrong password
			// matches neither branch and gets an empty text body.
			if("post".equalsIgnoreCase(req.getMethod()) && JkSlaver.checkPwd(pwd)){
				String s=req.getParameter("cv");
				String tn=req.getParameter("tn");
				String tv=req.getParameter("tv");			
				log.debug("cv==="+s+", ChangeObj:"+tn+"="+tv);
				CtrlDat ctrl=JkUtil.jsonMapperMini.readValue(s, CtrlDat.class);
				log.info(JkUtil.jsonMapperMini.writeValueAsString(ctrl));
				JkSlaver.changeCtrlDat(ctrl,tn,tv);
				res="0";
			}else if("get".equalsIgnoreCase(req.getMethod())){
				res=JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.datCtrl);
				ct=debug?ct:"application/json;charset=utf-8";
			}
			exchange.send(new HttpResponse(200, ct, res));
		}else if(uri.startsWith("/s/clk/")) { // 时钟
			// Server clock in milliseconds, sent as plain text.
			res=String.valueOf(System.currentTimeMillis());
			exchange.send(new HttpResponse(200, ct, res));
		}else if(uri.startsWith("/s/ac/")) { // 自动设定控制参数值
			if(!JkSlaver.checkPwd(req.getParameter("1"))){
				h_flag.put("code", "1");
				h_flag.put("msg", "密码不正确");
			}else{
				// Derives control limits from the current run data and stores them in the shared
				// control data; wd and yl are the temperature and pressure bands, default 50,
				// placed below and above each set point.
				int sxcWd=NumberUtils.toInt(req.getParameter("wd"),50); // 温度波动范围
				int sxcYl=NumberUtils.toInt(req.getParameter("yl"),50); // 压力波动范围
				int fct=10; // 控制温度除数因子
				String hw5=StringUtils.trimToNull(req.getParameter("hw5")); // 回温段5
				String hw10=StringUtils.trimToNull(req.getParameter("hw10")); // 回温段10
				String gw5=StringUtils.trimToNull(req.getParameter("gw5")); // 高温段5
				String gw10=StringUtils.trimToNull(req.getParameter("gw10")); // 高温段10
				RunDat rd=JkSlaver.datRun; //当前运行数据
				CtrlDat cd=JkSlaver.datCtrl; //控制参数数据
				// Each hw/gw value is set only when the parameter is given and not blank; a
				// non-numeric value becomes 0.
				if(hw5!=null) cd.hw5=NumberUtils.toInt(hw5); 
				if(gw5!=null) cd.gw5=NumberUtils.toInt(gw5);
				if(hw10!=null) cd.hw10=NumberUtils.toInt(hw10);
				if(gw10!=null) cd.gw10=NumberUtils.toInt(gw10);
				if(rd.GsYlS1>0){ // 1次升温升压
					// With integer fields, x/fct*fct rounds down to a multiple of 10: a run value
					// of 457 gives a set point of 450 and, with yl=50, limits of 400 and 500. A
					// run value of zero or less leaves the old control values in place.
					cd.GsYlS1=rd.GsYlS1/fct*fct;
					cd.GsYlS1_Lv=cd.GsYlS1-sxcYl;
					cd.GsYlS1_Uv=cd.GsYlS1+sxcYl;
				}
				if(rd.GsWdS1>0){ // 油浸升温
					cd.GsWdS1=rd.GsWdS1/fct*fct;
					cd.GsWdS1_Lv=cd.GsWdS1-sxcWd;
					cd.GsWdS1_Uv=cd.GsWdS1+sxcWd;
				}
				if(rd.HsYlS1>0){ // 1次降温降压 ，降压是保护作用
					cd.HsYlS1=rd.HsYlS1/fct*fct;
					cd.HsYlS1_Lv=cd.HsYlS1-sxcYl;
					cd.HsYlS1_Uv=cd.HsYlS1+sxcYl;
				}
				// Every slot of HsWd1 is rewritten, so cd.HsWd1 and cd.HsWd1c must be at least as
				// long as rd.HsWdS1; a slot whose run value is not positive gets 380.
				for(int i=rd.HsWdS1.length-1;i>=0;i--){ //1次降温降温
					if(rd.HsWdS1[i]>0){
						cd.HsWd1[i]=rd.HsWdS1[i]/fct*fct;
					}else{
						cd.HsWd1[i]=380; // 置默认值380度
					}
					cd.HsWd1c[i]=sxcWd;
				}
				if(rd.Sw>0){ // 水位下限
					// The lower limit is 20 below the reading, or 4/5 of it when the reading is 20
					// or less, and is then rounded down. A reading of 100 gives 80 and 120; a
					// reading of 15 gives 12, then 10, and 35.
					cd.Sw_Lv=rd.Sw>20?rd.Sw-20:rd.Sw*4/5;
					cd.Sw_Lv=cd.Sw_Lv/fct*fct;
					cd.Sw_Uv=rd.Sw+20;
				}
				// The stage-2 loops only touch slots whose run value is positive and leave the
				// others as they were; each cd array must be at least as long as its rd array.
				for(int i=rd.GsYlS2.length-1;i>=0;i--){ //2次升温升压
					if(rd.GsYlS2[i]>0){
						cd.GsYlS2[i]=rd.GsYlS2[i]/fct*fct;
						cd.GsYlS2_Lv[i]=cd.GsYlS2[i]-sxcYl;
						cd.GsYlS2_Uv[i]=cd.GsYlS2[i]+sxcYl;
					}
				}		
				for(int i=rd.HsYlS2.length-1;i>=0;i--){ //2次降温降压
					if(rd.HsYlS2[i]>0){
						cd.HsYlS2[i]=rd.HsYlS2[i]/fct*fct;
						cd.HsYlS2_Lv[i]=cd.HsYlS2[i]-sxcYl;
						cd.HsYlS2_Uv[i]=cd.HsYlS2[i]+sxcYl;
					}
				}			
				for(int i=rd.GsWdS2.length-1;i>=0;i--){ //2次升温降温
					if(rd.GsWdS2[i]>0){
						cd.GsWdS2[i]=rd.GsWdS2[i]/fct*fct;
						cd.GsWdS2_Lv[i]=cd.GsWdS2[i]-sxcWd;
						cd.GsWdS2_Uv[i]=cd.GsWdS2[i]+sxcWd;
					}
				}
				for(int i=rd.HsWdS2.length-1;i>=0;i--){ //2次降温降温
					if(rd.HsWdS2[i]>0){
						cd.HsWdS2[i]=rd.HsWdS2[i]/fct*fct;
						cd.HsWdS2_Lv[i]=cd.HsWdS2[i]-sxcWd;
						cd.HsWdS2_Uv[i]=cd.HsWdS2[i]+sxcWd;
					}					
				}
				// The edits above were made in place on the shared JkSlaver.datCtrl object before
				// this call.
				JkSlaver.saveCtrlDat();			
				h_flag.put("ok", "true");
				h_flag.put("code", "0");
				h_flag.put("msg", "设定成功");
			}
			res=JkUtil.jsonMapperMini.writeValueAsString(h_flag);
			ct=debug?ct:"application/json;charset=utf-8";
			exchange.send(new HttpResponse(200, ct, res));
		}else if(uri.startsWith("/s/r/")) { // 运行数据
			String tm=req.getParameter("tm");
			String rows=req.getParameter("rows");
			String itv=req.getParameter("itv");
			// Without tm the live run data is returned; with tm, records are read from the data
			// files.
			if(tm==null){
				res=JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.datRun);
				ct=debug?ct:"application/json;charset=utf-8";
			}else{
				long interval=0;
				itv=StringUtils.trimToEmpty(itv);
				// itv is a count with an optional unit letter. 10m becomes 10*Site.Millis_1m and
				// 30s becomes 30000; a bare 5, or a count followed by any other letter, stays
				// unscaled. Anything else, blank included, leaves 0.
				if(Pattern.matches("[0-9]+[a-zA-Z]?", itv)){
					char s=itv.charAt(itv.length()-1);
					interval=NumberUtils.toInt(Character.isLetter(s)?itv.substring(0,itv.length()-1):itv, 1);
					switch(s){
					case 'm':
						interval=interval*Site.Millis_1m;
						break;
					case 's':
						interval=interval*1000;
					}
				}
				// rows defaults to 1 when it is missing or not a number, but the raw string,
				// possibly null, is what gets echoed under rows.
				int rs=NumberUtils.toInt(rows, 1);
				try{
					RunDat[] ds=DatFile.readDat(JkSlaver.dataDir, Long.parseLong(tm), rs, interval);
					Map<String, Object> dats=new HashMap<String, Object>(3);
					dats.put("rds", ds);
					dats.put("flag", "0");
					dats.put("rows", rows);
					res=JkUtil.jsonMapperMini.writeValueAsString(dats);
					ct=debug?ct:"application/json;charset=utf-8";
				}catch(Exception e){
					res="读取文件异常:"+e.getMessage();
				}
			}
			exchange.send(new HttpResponse(200, ct, res));
		}else{
    		// Passes the request to the next handler in the chain that open built.
    		exchange.forward(req);
		}
	}

	public void open() throws Exception{
		// Order matters: this handler first, static files from webDir second, and the redirect
		// last for requests the earlier handlers pass on.
		RequestHandlerChain hdlrChain = new RequestHandlerChain();
		hdlrChain.addLast(this);
		hdlrChain.addLast(new FileServiceRequestHandler(webDir));
		hdlrChain.addLast(new IHttpRequestHandler() {
			public void onRequest(IHttpExchange exchange) throws IOException,BadMessageException {
				exchange.sendRedirect("/s.htm");
			}
		});
		server = new HttpServer(port,hdlrChain);
	    // A null pool leaves the server's worker setting untouched.
	    if (workerPool != null) {
            server.setWorkerpool(workerPool);
        }
        server.setAutoflush(true);
        server.setFlushmode(IConnection.FlushMode.ASYNC);
        server.start();
		log.info(this + ", 启动成功!");
	}
	
	public void close(){
		if(server!=null){
			server.close();
		}
		log.info(this + ", 停止成功!");
	}

	@Override
	public void run() {
		// Startup failures are logged and rethrown unchecked, because run cannot throw checked
		// exceptions.
		try {
			open();
		} catch(Exception e) {
			String msg = String.format("%s,启动失败", this);
			log.error(msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	public static void main(String args[]) {
		// Standalone start on port 80 that serves for one minute and then closes.
		WebServer svr = new WebServer(null,80, "R:\\projects\\zhd\\gnjk-v1\\gnjk-xhwy-udp\\web");
		try{
			svr.open();
		}catch (Exception e) {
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
