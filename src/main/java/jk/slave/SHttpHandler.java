/*
 * Serves a slave node's HTTP interface on Jetty, picking a branch by the first path prefix the
 * target matches and returning after writing at most one reply. The branches read or change shared
 * static state on JkSlaver: site info, control data (datCtrl), live run data (datRun) and the
 * password, which several branches require in parameter "1". JSON branches use text/json when a
 * "d" parameter is present and application/json otherwise. The password branches and calibration
 * reply with a map seeded with the request time. Any exception is logged and turned into status
 * 500, and the finally block marks every request handled so Jetty passes it no further.
 */
package jk.slave;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jk.JkSlaver;
import jk.dat.CtrlDat;
import jk.dat.DatFile;
import jk.dat.RunDat;
import jk.dat.Site;
import jk.utils.HttpUtil;
import jk.utils.JkUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHttpHandler extends AbstractHandler {
	
	@Override
    public void handle(String target
            , HttpServletRequest req
            , HttpServletResponse res
            , int dispatch) throws IOException, ServletException {
				
		// Presence alone counts, so "?d" or "?d=" turns it on; it only changes the content type.
		boolean debug = req.getParameter("d") != null;
		// Reply map for /cp/, /vp/ and /ac/; "tm" holds the arrival time in epoch milliseconds.
		Map<String,Object> h_flag = new HashMap<String,Object>();
		h_flag.put("tm", System.currentTimeMillis());
		
		try {
			
			if (target.startsWith("/i/")) { // 站点信息
				
				// POST only answers '0'; methods other than GET and POST get an empty reply.
				if ("post".equalsIgnoreCase(req.getMethod())) {
					res.setContentType("text/plain;charset=utf-8");
					res.getWriter().write('0');
					return;
				} else if ("get".equalsIgnoreCase(req.getMethod())) {
					if (debug) {
						res.setContentType("text/json;charset=utf-8");
					} else {
						res.setContentType("application/json;charset=utf-8");
					}
					JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), JkSlaver.site);
					res.setStatus(HttpServletResponse.SC_OK);
				}
				
				return;
			}
			
			if (target.startsWith("/py/")) { // 远程访问 请求代理功能
				// A missing url makes the URL constructor throw, which the inner catch turns into
				// an empty reply.
				String url = req.getParameter("url");
				String cs = req.getParameter("cs");
				// The same charset is passed to HttpUtil.py and echoed in the content type.
				if (cs == null) {
					cs = "utf-8";
				}
				try {
					URL u = new URL(url);
					String protocol = u.getProtocol();
					// 只代理访问主站主机
					if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)
							|| !JkSlaver.isMainUrl(url)) {
						// Reached when the protocol is neither http nor https, or when
						// JkSlaver.isMainUrl rejects the url; nothing is written.
						return;
					}
					String ss = HttpUtil.py(url, cs);
					res.setContentType("text/json;charset=" + cs);
					res.getWriter().print(ss);
					res.setStatus(HttpServletResponse.SC_OK);
				} catch (Exception e) {
					// 访问失败时不输出内容
				}
				return;
			}
			
			if (target.startsWith("/cp/")) { // 修改密码
				String op = req.getParameter("1");
				String np = req.getParameter("2");
				// Code "0" means the password changed; "1" with a message means changePwd returned
				// false.
				if (JkSlaver.changePwd(op, np)) {
					h_flag.put("code", "0");
				} else {
					h_flag.put("code", "1");
					h_flag.put("msg", "旧密码不正确，密码修改失败！");
				}
				if (debug) {
					res.setContentType("text/json;charset=utf-8");
				} else {
					res.setContentType("application/json;charset=utf-8");
				}
				JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), h_flag);
				res.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			
			if (target.startsWith("/vp/")) { // 验证密码
				String op = req.getParameter("1");
				// "v" holds checkPwd's boolean result for parameter "1".
				h_flag.put("v", JkSlaver.checkPwd(op));
				if (debug) {
					res.setContentType("text/json;charset=utf-8");
				} else {
					res.setContentType("application/json;charset=utf-8");
				}
				JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), h_flag);
				res.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			
			if (target.startsWith("/c/")) { // 控制参数
				String pwd = req.getParameter("1");
				// A POST with a wrong password fails this test and also the GET test below, so it
				// ends with an empty body.
				if ("post".equalsIgnoreCase(req.getMethod()) && JkSlaver.checkPwd(pwd)) {
					
					String s = req.getParameter("cv");
					String tn = req.getParameter("tn");
					String tv = req.getParameter("tv");

					log.debug("cv===" + s + ", ChangeObj:" + tn + "=" + tv);
					
					// cv must be a JSON CtrlDat; a missing or malformed value throws and takes the
					// 500 path, and tn and tv go to changeCtrlDat as received.
					CtrlDat ctrl = JkUtil.jsonMapperMini.readValue(s, CtrlDat.class);
					log.info(JkUtil.jsonMapperMini.writeValueAsString(ctrl));
					
					// 写入控制器
					JkSlaver.changeCtrlDat(ctrl, tn, tv);
					
					res.setContentType("text/plain;charset=utf-8");
					res.getWriter().write("0");
					res.setStatus(HttpServletResponse.SC_OK);
					return;
				} else if ("get".equalsIgnoreCase(req.getMethod())) {
					
					if (debug) {
						res.setContentType("text/json;charset=utf-8");
					} else {
						res.setContentType("application/json;charset=utf-8");
					}
					// 输出控制参数对象
					JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), JkSlaver.datCtrl);
					res.setStatus(HttpServletResponse.SC_OK);
				}
				
				return;
			}
			
			if (target.startsWith("/clk/")) { // 时钟
				if (debug) {
					res.setContentType("text/json;charset=utf-8");
				} else {
					res.setContentType("application/json;charset=utf-8");
				}
				// The body is the server clock as a bare number of epoch milliseconds.
				res.getOutputStream().print(System.currentTimeMillis());
				res.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			
			if (target.startsWith("/ac/")) { // 参数自动校正
				if (!JkSlaver.checkPwd(req.getParameter("1"))) {
					h_flag.put("code", "1");
					h_flag.put("msg", "密码不正确");
				} else {
					// Half-widths of the allowed bands: wd for the Wd fields, yl for the Yl
					// fields, each 50 when missing or not a number; fct is the rounding step.
					int sxcWd = NumberUtils.toInt(req.getParameter("wd"), 50);
					int sxcYl = NumberUtils.toInt(req.getParameter("yl"), 50);
					int fct = 10;
					String hw5 = StringUtils.trimToNull(req.getParameter("hw5"));
					String hw10 = StringUtils.trimToNull(req.getParameter("hw10"));
					String gw5 = StringUtils.trimToNull(req.getParameter("gw5"));
					String gw10 = StringUtils.trimToNull(req.getParameter("gw10"));
					
					RunDat rd = JkSlaver.datRun;
					CtrlDat cd = JkSlaver.datCtrl;
					
					// Blank parameters leave these fields unchanged, while non-numeric text sets
					// them to 0.
					if (hw5 != null) {
						cd.hw5 = NumberUtils.toInt(hw5);
					}
					if (gw5 != null) {
						cd.gw5 = NumberUtils.toInt(gw5);
					}
					if (hw10 != null) {
						cd.hw10 = NumberUtils.toInt(hw10);
					}
					if (gw10 != null) {
						cd.gw10 = NumberUtils.toInt(gw10);
					}
					
					// A reading above 0 is rounded down to a multiple of fct and bracketed by the
					// half-width, e.g. GsYlS1 457 with yl 50 gives 450, 400 and 500; readings of 0
					// or less leave the control values as they were.
					if (rd.GsYlS1 > 0) {
						cd.GsYlS1 = (rd.GsYlS1 / fct) * fct;
						cd.GsYlS1_Lv = cd.GsYlS1 - sxcYl;
						cd.GsYlS1_Uv = cd.GsYlS1 + sxcYl;
					}
					
					if (rd.GsWdS1 > 0) {
						cd.GsWdS1 = (rd.GsWdS1 / fct) * fct;
						cd.GsWdS1_Lv = cd.GsWdS1 - sxcWd;
						cd.GsWdS1_Uv = cd.GsWdS1 + sxcWd;
					}
					
					if (rd.HsYlS1 > 0) {
						cd.HsYlS1 = (rd.HsYlS1 / fct) * fct;
						cd.HsYlS1_Lv = cd.HsYlS1 - sxcYl;
						cd.HsYlS1_Uv = cd.HsYlS1 + sxcYl;
					}
					
					// Unlike the other loops, every HsWd1 slot is rewritten: a reading of 0 or
					// less falls back to 380, and each HsWd1c slot gets wd. The loops walk the
					// run-data arrays, so the control arrays must be at least as long.
					for (int i = rd.HsWdS1.length - 1; i >= 0; i--) {
						if (rd.HsWdS1[i] > 0) {
							cd.HsWd1[i] = (rd.HsWdS1[i] / fct) * fct;
						} else {
							cd.HsWd1[i] = 380;
						}
						cd.HsWd1c[i] = sxcWd;
					}
					
					if (rd.Sw > 0) {
						// The lower bound is 20 below the reading, or 80% of it for readings of 20
						// or less, then rounded down to 10; the upper bound is not rounded. Sw 57
						// gives 30 and 77, and Sw 15 gives 10 and 35.
						cd.Sw_Lv = (rd.Sw > 20) ? (rd.Sw - 20) : ((rd.Sw * 4) / 5);
						cd.Sw_Lv = (cd.Sw_Lv / fct) * fct;
						cd.Sw_Uv = (rd.Sw + 20);
					}
					
					
					// Same rounding and band as the single values, applied to each index of the
					// run-data array.
					for (int i = rd.GsYlS2.length - 1; i >= 0; i--) {
						if (rd.GsYlS2[i] > 0) {
							cd.GsYlS2[i] = (rd.GsYlS2[i] / fct) * fct;
							cd.GsYlS2_Lv[i] = cd.GsYlS2[i] - sxcYl;
							cd.GsYlS2_Uv[i] = cd.GsYlS2[i] + sxcYl;
						}
					}
					
					for (int i = rd.HsYlS2.length - 1; i >= 0; i--) {
						if (rd.HsYlS2[i] > 0) {
							cd.HsYlS2[i] = (rd.HsYlS2[i] / fct) * fct;
							cd.HsYlS2_Lv[i] = cd.HsYlS2[i] - sxcYl;
							cd.HsYlS2_Uv[i] = cd.HsYlS2[i] + sxcYl;
						}
					}
					
					for (int i = rd.GsWdS2.length - 1; i >= 0; i--) {
						if (rd.GsWdS2[i] > 0) {
							cd.GsWdS2[i] = (rd.GsWdS2[i] / fct) * fct;
							cd.GsWdS2_Lv[i] = cd.GsWdS2[i] - sxcWd;
							cd.GsWdS2_Uv[i] = cd.GsWdS2[i] + sxcWd;
						}
					}
					
					for (int i = rd.HsWdS2.length - 1; i >= 0; i--) {
						if (rd.HsWdS2[i] > 0) {
							cd.HsWdS2[i] = (rd.HsWdS2[i] / fct) * fct;
							cd.HsWdS2_Lv[i] = cd.HsWdS2[i] - sxcWd;
							cd.HsWdS2_Uv[i] = cd.HsWdS2[i] + sxcWd;
						}
					}
					
					// The success fields are added only after the save returns, so a failing save
					// takes the 500 path instead.
					JkSlaver.saveCtrlDat();
					h_flag.put("ok", "true");
					h_flag.put("code", "0");
					h_flag.put("msg", "设定成功");
				}
				if (debug) {
					res.setContentType("text/json;charset=utf-8");
				} else {
					res.setContentType("application/json;charset=utf-8");
				}
				JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), h_flag);
				res.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			
			if (target.startsWith("/qx/")) {
				// Returns with no body; the finally block still marks the request handled.
				return;
			}
			
			if (target.startsWith("/r/")) { // 提取电流、电压其他计算数据
				if (debug) {
					res.setContentType("text/json;charset=utf-8");
				} else {
					res.setContentType("application/json;charset=utf-8");
				}
				
				String tm = req.getParameter("tm");
				String rows = req.getParameter("rows");
				String itv = req.getParameter("itv");
				
				// Without tm the live run data is returned; with tm, history is read from
				// JkSlaver.dataDir.
				if (tm == null) {
					JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), JkSlaver.datRun);
				} else {
					
					long interval = 0;
					itv = StringUtils.trimToEmpty(itv);
					// itv is digits with an optional one-letter unit: "5s" gives 5000, "2m" gives
					// 2 times Site.Millis_1m, and a bare number or another letter keeps the number
					// as parsed. An empty or non-matching itv leaves the interval at 0, and digits
					// beyond int range fall back to 1.
					if (Pattern.matches("[0-9]+[a-zA-Z]?", itv)) {
						char s = itv.charAt(itv.length() - 1);
						// 只有带单位后缀时才去掉最后一个字符
						String num = Character.isLetter(s) ? itv.substring(0, itv.length() - 1) : itv;
						interval = NumberUtils.toInt(num, 1);
						switch (s) {
						case 's':
							interval *= 1000;
							break;
						case 'm':
							interval *= Site.Millis_1m;
							break;
						default:
							;
						}
					}
					
					// rows defaults to 1 when missing or non-numeric, yet the raw rows string,
					// possibly null, is echoed back; a non-numeric tm makes parseLong throw and
					// takes the 500 path.
					int rs = NumberUtils.toInt(rows, 1);
					RunDat[] ds = DatFile.readDat(JkSlaver.dataDir, Long.parseLong(tm), rs, interval);
					Map<String,Object> dats = new HashMap<String,Object>(3);
					dats.put("rds", ds);
					dats.put("flag", "0");
					dats.put("rows", rows);
					JkUtil.jsonMapperMini.writeValue(res.getOutputStream(), dats);
				}
				
				res.setStatus(HttpServletResponse.SC_OK);
				return;
			}
			
			// Any other target gets a plain-text greeting that echoes the path.
			res.setContentType("text/plain;charset=utf-8");
			res.getWriter().write("i'm slave, hello:" + target);
			res.setStatus(HttpServletResponse.SC_OK);
			return;

		} catch (Exception e) {
			// Logged with the target; the client gets status 500 with a plain-text type.
			log.error("请求处理异常:"+target, e);
			res.setContentType("text/plain;charset=utf-8");
			res.setStatus(500);
		} finally {
			// When the request is not Jetty's own Request type, the current connection's request
			// is used, so setHandled reaches the object Jetty checks before passing the request
			// on.
			Request base_request = (req instanceof Request) ? (Request) req : HttpConnection.getCurrentConnection()
					.getRequest();
			base_request.setHandled(true);
		}
	}
	
	private static final Logger log = LoggerFactory.getLogger(SHttpHandler.class);

}
