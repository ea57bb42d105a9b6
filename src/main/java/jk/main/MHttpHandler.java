/*
 * Runs under Jetty and picks a branch from the path prefix. The branches serve site lists and
 * settings, proxy registered slave URLs and one weather page, take and return slave run data, look
 * up history and report the clock. Uploads must pass checkClient; they then update JkMainer's
 * shared maps and ask for a save. An unmatched path or method leaves the request unhandled, and
 * any exception gives a 500 with the stack trace as the body.
 */
package jk.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jk.JkMainer;
import jk.dat.ErrMask;
import jk.dat.RunDat;
import jk.dat.Site;
import jk.slave.SlaveSite;
import jk.utils.HttpUtil;
import jk.utils.JkUtil;
import jk.utils.WeatherSkTask;

import org.apache.commons.lang.StringUtils;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MHttpHandler extends AbstractHandler {

	/**
	 * Passes only when both t and u are present and u is the decimal text of t's String.hashCode;
	 * for example t="a" needs u="97".
	 */
	public boolean checkClient(HttpServletRequest req) {
		String t = req.getParameter("t");
		String u = req.getParameter("u");
		if (t == null || u == null) {
			return false;
		}
		if (String.valueOf(t.hashCode()).equals(u)) {
			return true;
		}
		return false;
	}

	private String tqsk = null;

	@SuppressWarnings("unchecked")
	public void handle(String target, HttpServletRequest req,
			HttpServletResponse res, int dispatch) throws IOException,
			ServletException {

		String slaveHost = req.getRemoteHost();

		// Any d parameter, even an empty one, makes JSON replies use text/json instead of
		// application/json.
		boolean debug = req.getParameter("d") != null;

		String mtd = req.getMethod().toLowerCase();

		// Starts as true, so the early 400 and 403 returns and the 500 path are still marked
		// handled in finally; only the unmatched branches clear it.
		boolean handled = true;

		try {

			if (target.startsWith("/s/")) {// 所有站点信息 - 客户端
				JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), JkMainer.slaveSites);
				res.setStatus(200);
			} else if (target.startsWith("/py/")) {// 从站点获取数据

				String url = req.getParameter("url");
				String cs = req.getParameter("cs");
				String time = req.getParameter("time");
				String ss = null;
				if (cs == null)
					cs = "utf-8";
				// This one fixed URL is answered by WeatherSkTask instead of being fetched. With
				// time it gives the reading stored for that instant; without time it gives the
				// current one.
				if ("http://www.weather.com.cn/data/sk/101050101.html".equalsIgnoreCase(url)) {
					if (time != null){
						ss = WeatherSkTask.sk_read(JkUtil.parse_yMdHms(time));
					}else
						ss = WeatherSkTask.sk_get();
				} else {
					// A missing url parameter makes this throw, which ends in the 500 branch.
					URL src = new URL(url);
					String protocol = src.getProtocol();
					// 只代理访问已登记分站的主机
					if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)
							|| !JkMainer.isSlaveUrl(url)) {
						res.setStatus(400);
						return;
					}
					ss = HttpUtil.py(url, cs);
				}
				if (log.isDebugEnabled())
					log.debug(url+"  "+time+":"+ss);
				// Write failures are swallowed here, so they never become a 500.
				try {
					res.setContentType("text/json;charset=" + cs);
					res.getWriter().print(ss);
					res.setStatus(200);
				} catch(Exception e) {
				}
			} else if (target.startsWith("/i/")) {// 客户端设置参数(界面更改)
				// An empty code (target exactly "/i/") returns the main site; otherwise it returns
				// that slave's entry, which is null for an unknown code.
				String slaveCode = target.substring(3);
				res.setHeader("Expires", "0");
				res.setHeader("Cache-Control", "no-store");
				res.setHeader("Pragma", "no-cache");
				res.setDateHeader("Expires", 0);
				if ("get".equals(mtd)) {
					if (debug) {
						res.setContentType("text/json;charset=utf-8");
					} else {
						res.setContentType("application/json;charset=utf-8");
					}

					Site site=JkMainer.site;
					if(slaveCode.length()>0){
						site=JkMainer.slaveSites.get(slaveCode);
					}
					JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), site);

					res.setStatus(200);
				} else {
					handled = false;
				}
			} else if (target.startsWith("/r/")) {// 客户端运行数据 - 客户端
				String slaveCode = target.substring(3);
				if ("post".equals(mtd)) {
					if (!checkClient(req)) {// 客户端校验
						res.setStatus(403);
						return;
					}
					// An unknown code is queued in syncSlaves with the caller's host. Its body is
					// still parsed but then refused with 403 below, so its data is stored only
					// once slaveSites holds that code.
					SlaveSite slave = JkMainer.slaveSites.get(slaveCode);
					if (slave == null) {
						JkMainer.syncSlaves.put(slaveCode, slaveHost);
						JkMainer.mainThread.interrupt();// 立即同步站点-验证
						log.info(target + ":新站点，等待验证..." + slaveHost);
					} else {
						slave.myHost = slaveHost;// IP变更？有可能
					}

					StringBuffer sb = new StringBuffer();
					BufferedReader in = req.getReader();
					String s = null;
					while ((s = in.readLine()) != null) {
						sb.append(s);
					}
					in.close();
					// readLine drops line breaks, so a multi-line body is joined without them
					// before it is URL-decoded and parsed as RunDat.
					s = URLDecoder.decode(sb.toString(), "UTF-8");
					RunDat run = JkUtil.jsonMapperMini.readValue(s, RunDat.class);
					// 校验slave运行数据，防止恶意：只保存已验证站点、编码相符的数据
					if (slave == null || !slaveCode.equals(run.code)) {
						res.setStatus(403);
						return;
					}
					run.ErrCodeS1 = ErrMask.MxS.clear(run.ErrCodeS1);

					// Stamps arrival with this server's clock, separate from the slave-supplied
					// time.
					run.time_local = System.currentTimeMillis();

					JkMainer.slaveRuns.put(run.code, run);
					JkMainer.saverun(run);
					if (log.isInfoEnabled()) {
						// Logs the error code as four hex digits and the slave time as HH:MM:SS.
						// The body, with whitespace stripped, is added only when DF_s formats
						// run.time as "0".
						log.info(String.format(
								"%1$s:收:%2$04x, %3$tT:%4$s",
								target,
								run.ErrCodeS1,
								run.time,
								((!"0".equals(JkUtil.DF_s.format(run.time)))?"":s.replaceAll("\\s+", ""))
								));
					}
					res.setContentType("text/plain;charset=utf-8");
					// The reply is the caller's host, a fixed 0 and the current gw1avg, joined by
					// "|".
					res.getWriter().write(slaveHost +"|0|"+JkMainer.site.gw1avg);
					res.setStatus(200);
					return;
				}
				if ("get".equals(mtd)) {// 获取从站的运行数据
					Map<String, Object> result=new HashMap<String,Object>();
					// Rounds now down to a multiple of 5000 ms; for example 1234567 becomes
					// 1230000.
					long gt=System.currentTimeMillis()/5000*5000;
					result.put("sys", gt);
					if (debug) {
						res.setContentType("text/json;charset=utf-8");
					} else {
						res.setContentType("application/json;charset=utf-8");
					}
					// A blank code returns the whole slaveRuns map; otherwise it returns one
					// entry, or null.
					if (null == StringUtils.trimToNull(slaveCode)) {
						result.put("run", JkMainer.slaveRuns);
						JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), result);
					} else {
						result.put("run", JkMainer.slaveRuns.get(slaveCode));
						JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), result);
					}

					res.setStatus(200);
				} else {
					handled = false;
				}
			} else if (target.startsWith("/hg/")) {// history data get
				String dv = target.substring("/hg/".length());
				Date hgd = JkUtil.parse_yMdHms(dv);
				Map<String, RunDat> dats = JkMainer.hg_rundat(hgd);

				if (debug) {
					res.setContentType("text/json;charset=utf-8");
				} else {
					res.setContentType("application/json;charset=utf-8");
				}
				JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), dats);
				res.setStatus(200);
			} else if (target.startsWith("/clk/")) {// 同步时钟
				if (debug) {
					res.setContentType("text/json;charset=utf-8");
				} else {
					res.setContentType("application/json;charset=utf-8");
				}
				res.getOutputStream().print(System.currentTimeMillis());
				res.setStatus(200);
			} else {
				handled = false;
			}
		} catch (Exception e) {
			res.setStatus(500);
			e.printStackTrace(res.getWriter());
			return;
		}finally{
			// Because this runs in finally, it also applies after the returns above. A wrapped
			// request is reached through the current connection.
			Request base_request = (req instanceof Request) ? (Request) req
					: HttpConnection.getCurrentConnection().getRequest();
			base_request.setHandled(handled);
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(MHttpHandler.class);

}
