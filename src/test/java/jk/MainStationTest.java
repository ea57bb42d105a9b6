/*
 * Starts a real main station process in a fresh home with a stub weather server. The test then
 * acts as slave stations over UDP and as a client over HTTP and WebSocket. Methods run in name
 * order and share the running station, so later tests depend on the T1 registration and reports
 * made in b_. z_stop ends the process through its stop file.
 */
package jk;

import static jk.TestKit.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;

import jk.dat.RunDat;
import jk.slave.SlaveSite;
import jk.utils.JkUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * 主站：按用户方式启动（etc/main.json, etc/warn.mp3, web/），测试充当分站与客户端。
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainStationTest {

	static final String SK_URL = "http://www.weather.com.cn/data/sk/101050101.html";
	static File home;
	static Process main, weather;
	static int httpPort, udpPort, wsktPort, weatherPort;
	static String m;
	static DatagramSocket udp;

	@BeforeClass
	public static void startMain() throws Exception {
		weatherPort = freePort();
		// The weather stub serves the page that -Dweather.url points the station to.
		weather = python(File.createTempFile("weather", ".log"), STUBS + "/weather.py", "" + weatherPort,
				STUBS + "/weather");
		home = newHome("main");
		httpPort = freePort();
		udpPort = freePort();
		wsktPort = freePort();
		m = "http://127.0.0.1:" + httpPort;
		write(new File(home, "etc/main.json"), String.format("{\"code\":\"M0\",\"name\":\"主站\",\"httpPort\":%d,"
				+ "\"udpPort\":%d,\"wsktPort\":%d,\"warnAudioEnable\":true,\"minWarnCycle\":1}", httpPort, udpPort,
				wsktPort));
		FileUtils.copyFile(new File("home/main/etc/warn.mp3"), new File(home, "etc/warn.mp3"));
		FileUtils.copyDirectory(new File("home/main/web"), new File(home, "web"));
		// WarnMP3 logs at DEBUG so f_ can wait for its start and reset messages.
		write(new File(home, "log4j.properties"), "log4j.rootLogger=INFO, c\nlog4j.logger.jk.main.WarnMP3=DEBUG\n"
				+ "log4j.appender.c=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.c.layout=org.apache.log4j.PatternLayout\n");
		main = java(home, "jk.JkMainer", "start",
				"-Dweather.url=http://127.0.0.1:" + weatherPort + "/data/sk/101050101.html",
				"-Dlog4j.configuration=file:" + home + "/log4j.properties");
		// Tests begin only after the station's work loop has started.
		waitLog(home, "启动，开始工作...", 20000);
		udp = new DatagramSocket();
	}

	@AfterClass
	public static void cleanUp() {
		if (main != null)
			main.destroy();
		weather.destroy();
	}

	static RunDat run(String code, int err) {
		// Each test report has two areas, a supply temperature of 655 and the given error code.
		RunDat r = new RunDat(code, 2);
		r.time = System.currentTimeMillis();
		r.GsWdS1 = 655;
		r.CtrlPlS1 = 300;
		r.ErrCodeS1 = err;
		return r;
	}

	static String report(RunDat r) throws Exception {
		return udp(udp, udpPort, "R#" + JkUtil.jsonMapperMini.writeValueAsString(r));
	}

	static SlaveSite site(String code) {
		SlaveSite s = new SlaveSite();
		s.code = code;
		s.name = "测试站" + code;
		s.setAreaNames(new String[] { "高区", "低区" });
		return s;
	}

	static void register(DatagramSocket from, SlaveSite s) throws Exception {
		assertNull(udp(from, udpPort, "I?" + JkUtil.jsonMapperMini.writeValueAsString(s)));
	}

	@Test
	public void a_firstStartWritesDefaultSettings() throws Exception {
		File h = newHome("main-new");
		// With no etc/main.json, the station writes a default file with httpPort 0 and exits.
		Process p = java(h, "jk.JkMainer", "start", "-Dweather.url=http://127.0.0.1:1/");
		waitFor("默认配置后退出", 20000, () -> !p.isAlive());
		assertTrue(read(new File(h, "etc/main.json")).contains("\"httpPort\" : 0"));
	}

	@Test
	public void b_udpRegistrationReportsAndHistory() throws Exception {
		// A bare I? is answered with the main station's own settings.
		assertTrue(udp(udp, udpPort, "I?").contains("\"code\" : \"M0\""));
		// Reports from unregistered stations are answered with an I? query asking for their
		// settings.
		assertEquals("I?", report(run("T1", 0)));
		assertEquals("I?T_2", report(run("T_2", 0)));

		register(udp, site("T1")); // 应答主站的询问(I?)
		assertTrue(read(new File(home, "data/T1-site.json")).contains("测试站T1"));
		// Settings sent from a socket the main station never queried are not saved.
		register(new DatagramSocket(), site("T5")); // 未经询问：不予登记
		assertFalse(new File(home, "data/T5-site.json").exists());

		RunDat old = run("T1", 0);
		// Four minutes old exceeds the three-minute limit, so no reply comes.
		old.time -= 4 * 60 * 1000; // 超时3分钟的数据被丢弃
		assertNull(report(old));

		RunDat first = run("T1", 0);
		String res = report(first);
		// The reply carries the sender's address, the current average (0 until one is computed)
		// and the report's time.
		assertEquals("R#127.0.0.1|0|" + first.time, res);
		waitFor("供水温度均值", 15000, () -> report(run("T1", 0)).startsWith("R#127.0.0.1|655|"));
		assertTrue(get(m + "/m/r/T1").contains("\"GsWdS1\":655"));

		// 每分钟存盘一次（存于该分钟0秒），回顾该时刻
		String minute = JkUtil.DF_yMdHms.format(first.time).substring(0, 12);
		// History is stored at second 00 of each minute, so the query uses the first 12 time-stamp
		// characters plus 00.
		String hg = get(m + "/m/hg/" + minute + "00");
		assertTrue(hg, hg.contains("\"T1\":{\"count\":2,\"code\":\"T1\""));
		assertTrue(hg, hg.contains("\"GsWdS1\":655"));
	}

	@Test
	public void c_httpRoutes() throws Exception {
		assertTrue(get(m + "/m/s/").contains("\"T1\":{\"code\":\"T1\""));
		assertTrue(get(m + "/m/i/T1").contains("\"areaNames\":[\"高区\",\"低区\"]"));
		assertTrue(get(m + "/m/i/").contains("\"code\":\"M0\""));
		assertTrue(Math.abs(Long.parseLong(get(m + "/m/clk/")) - System.currentTimeMillis()) < 5000);
		assertTrue(get(m + "/m/offline/").startsWith("{"));
		assertTrue(get(m + "/jk/m/r/").contains("\"run\":{"));
		String page = "http://127.0.0.1:" + weatherPort + "/data/sk/101050101.html";
		assertTrue(get(m + "/m/py/?url=" + page).contains("哈尔滨")); // T1站的主机
		assertTrue(get(m + "/m/py/?url=" + page.replace("127.0.0.1", "localhost")).startsWith("unsupported url"));
		assertTrue(get(m + "/m/py/?url=file:///etc/passwd").startsWith("unsupported url"));
		String other = get(m + "/nothing/here");
		// Unknown paths redirect to /m.htm.
		assertTrue(other, other.startsWith("redirect:") && other.endsWith("/m.htm"));
		assertTrue(get(m + "/m.htm").contains("/m/s/"));
	}

	@Test
	public void d_weather() throws Exception {
		String now = get(m + "/m/py/?url=" + SK_URL);
		assertTrue(now, now.contains("\"cityid\": \"101050101\"") && now.contains("哈尔滨"));
		String at = JkUtil.DF_yMdHms.format(System.currentTimeMillis());
		// Asking for the current time returns the record just fetched; a time before any record
		// returns empty.
		assertEquals(now, get(m + "/m/py/?url=" + SK_URL + "&time=" + at));
		assertEquals("", get(m + "/m/py/?url=" + SK_URL + "&time=20000101000000"));
		// The WebSocket form returns the same content with an mp$O prefix.
		assertEquals("mp$O" + now, ws(wsktPort, "mp#" + SK_URL).get(0));
	}

	@Test
	public void e_websocket() throws Exception {
		String notStation = "http://localhost:" + weatherPort + "/data/sk/101050101.html";
		List<String> res = ws(wsktPort, "mc#", "mi#T1", "mr#T1", "bad", "mp#" + notStation);
		assertTrue(res.get(0).matches("mc\\$O\\d+"));
		assertTrue(res.get(1).startsWith("mi$O{\"code\":\"T1\""));
		assertTrue(res.get(2).startsWith("mr$O{\"run\":"));
		// Replies come in request order. A malformed command yields EE$, and a refused proxy
		// yields mp$E.
		assertEquals("EE$命令格式错误:bad", res.get(3));
		assertEquals("mp$E", res.get(4));
	}

	/**
	 * Counts strongly red pixels (red above 200, green and blue below 80) in the top-left 800x600
	 * of the screen.
	 */
	static int redPixels() throws Exception {
		BufferedImage im = new Robot().createScreenCapture(new Rectangle(0, 0, 800, 600));
		int n = 0;
		for (int y = 0; y < im.getHeight(); y++)
			for (int x = 0; x < im.getWidth(); x++) {
				int p = im.getRGB(x, y);
				if ((p >> 16 & 255) > 200 && (p >> 8 & 255) < 80 && (p & 255) < 80)
					n++;
			}
		return n;
	}

	@Test
	public void f_alarmWindowAndSound() throws Exception {
		// 水位超上限：告警窗口显示红色消息，告警音循环播放
		final int sw2 = 0x2000;
		// Reports carrying 0x2000 repeat until the alarm window shows. The log waits then follow
		// the alarm sound's start and reset. Clearing the code must remove all red and end
		// playback.
		waitFor("告警窗口", 120000, () -> report(run("T1", sw2)) != null && redPixels() > 100);
		waitLog(home, "start...", 5000);
		waitLog(home, "reset....", 15000);
		waitFor("告警解除", 30000, () -> report(run("T1", 0)) != null && redPixels() == 0);
		waitLog(home, ":结束...", 5000);
	}

	@Test
	public void g_silentSlaveHostDoesNotHoldTheLoop() throws Exception {
		// T3站的主机接受连接却不应答：断线探测超时后，工作循环照常
		try (ServerSocket silent = new ServerSocket(0)) {
			SlaveSite t3 = site("T3");
			t3.httpPort = silent.getLocalPort();
			assertEquals("I?", report(run("T3", 0)));
			register(udp, t3);
			RunDat old = run("T3", 0);
			// At 179 seconds old, the report passes the three-minute limit within a few seconds,
			// so the station marks T3 offline and probes it.
			old.time -= 179 * 1000; // 即将超时3分钟
			report(old);
			waitLog(home, "T3:断线", 15000);
			// A growing count of Working@ lines shows the loop did not hang on the silent host.
			int n = StringUtils.countMatches(read(new File(home, "out.log")), "Working@");
			waitFor("工作循环继续", 20000,
					() -> StringUtils.countMatches(read(new File(home, "out.log")), "Working@") > n);
		}
	}

	@Test
	public void z_stop() throws Exception {
		stop(home, "jk.JkMainer", main);
		assertTrue(read(new File(home, "out.log")).contains("检测到停止文件"));
	}
}
