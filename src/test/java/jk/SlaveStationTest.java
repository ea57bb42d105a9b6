package jk;

import static jk.TestKit.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramSocket;
import java.net.URLEncoder;
import java.util.List;

import jk.dat.CtrlDat;
import jk.dat.RunDat;
import jk.slave.SlaveSite;
import jk.utils.JkUtil;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 分站：按用户方式启动在控制器替身上，向一个运行中的主站上报。
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlaveStationTest {

	static File home, mainHome, state;
	static Process slave, main, device;
	static int mainUdp, wsktPort;
	/**
	 * pwd tracks the current controller password; c_ changes it to pw2 for the tests after it.
	 */
	static String s, m, pwd = "pw1";
	static long t0;

	@BeforeClass
	public static void startStations() throws Exception {
		mainHome = newHome("main");
		int mainHttp = freePort();
		mainUdp = freePort();
		m = "http://127.0.0.1:" + mainHttp;
		write(new File(mainHome, "etc/main.json"), String.format(
				"{\"code\":\"M0\",\"httpPort\":%d,\"udpPort\":%d,\"wsktPort\":%d}", mainHttp, mainUdp, freePort()));
		FileUtils.copyFile(new File("home/main/etc/warn.mp3"), new File(mainHome, "etc/warn.mp3"));
		FileUtils.copyDirectory(new File("home/main/web"), new File(mainHome, "web"));
		main = java(mainHome, "jk.JkMainer", "start", "-Dweather.url=http://127.0.0.1:1/");

		home = newHome("slave");
		state = new File(home, "device.json");
		// The stub keeps controller state in device.json, which the test reads to see what reached
		// the controller.
		FileUtils.copyFile(new File(STUBS, "device.json"), state);
		File link = new File(home, "ttyJK");
		device = python(new File(home, "device.log"), STUBS + "/device.py", link.toString(), state.toString());
		// The slave must not start before the stub has created the port link.
		waitFor("控制器替身", 5000, () -> link.exists());

		int httpPort = freePort();
		wsktPort = freePort();
		s = "http://127.0.0.1:" + httpPort;
		write(new File(home, "etc/slave.json"), String.format("{\"code\":\"S9\",\"name\":\"九号站\",\"httpPort\":%d,"
				+ "\"areaNames\":[\"高区\",\"低区\"],\"commPort\":\"%s\"}", httpPort, link));
		// Control data with a known password is saved before the slave starts, giving the password
		// tests a known starting value.
		CtrlDat cd = new CtrlDat("S9", 2);
		cd.Passwd = pwd;
		new File(home, "data").mkdirs();
		JkUtil.saveCtrlDat(new File(home, "data"), cd);
		FileUtils.copyDirectory(new File("home/slave/web"), new File(home, "web"));
		waitLog(mainHome, "启动，开始工作...", 20000);
		// -Dmain.url points reports at the main station's UDP port.
		slave = java(home, "jk.JkSlaver", "start", "-Dmain.url=127.0.0.1:" + mainUdp,
				"-Dwebsocket.port=" + wsktPort);
		waitLog(home, "启动，开始工作...", 20000);
	}

	@AfterClass
	public static void cleanUp() {
		for (Process p : new Process[] { slave, main, device })
			if (p != null)
				p.destroy();
	}

	static RunDat reading() throws Exception {
		return JkUtil.jsonMapperMini.readValue(get(s + "/s/r/"), RunDat.class);
	}

	static JsonNode json(String text) throws Exception {
		return JkUtil.jsonMapperMini.readTree(text);
	}

	static JsonNode ctrlFile() throws Exception {
		return json(read(new File(home, "data/S9-ctrl.json")));
	}

	@Test
	public void a_firstStartWritesDefaultSettings() throws Exception {
		File h = newHome("slave-new");
		// With no etc/slave.json, the slave writes one with default commPort COM1 and exits.
		Process p = java(h, "jk.JkSlaver", "start");
		waitFor("默认配置后退出", 20000, () -> !p.isAlive());
		assertTrue(read(new File(h, "etc/slave.json")).contains("\"commPort\" : \"COM1\""));
	}

	@Test
	public void b_readingFromController() throws Exception {
		waitFor("控制器读数", 15000, () -> reading().GsWdS1 == 655);
		RunDat r = reading();
		// t0 anchors the history queries in g_.
		t0 = r.time;
		assertEquals(0, r.ErrCodeS1);
		assertArrayEquals(new int[] { 452, 462 }, r.GsWdS2);
	}

	@Test
	public void c_passwords() throws Exception {
		assertEquals(true, json(get(s + "/s/vp/?1=" + pwd)).get("v").asBoolean());
		assertEquals(false, json(get(s + "/s/vp/?1=wrong")).get("v").asBoolean());
		// cp answers code 1 for a wrong old password and 0 on success, after which the old
		// password no longer verifies.
		assertEquals("1", json(get(s + "/s/cp/?1=wrong&2=x")).get("code").asText());
		assertEquals("0", json(get(s + "/s/cp/?1=" + pwd + "&2=pw2")).get("code").asText());
		assertEquals(false, json(get(s + "/s/vp/?1=" + pwd)).get("v").asBoolean());
		pwd = "pw2";
		// The new password must also reach the saved control file.
		assertEquals(pwd, ctrlFile().get("Passwd").asText());
	}

	@Test
	public void d_frequencyChangeReachesController() throws Exception {
		ObjectNode cv = (ObjectNode) json(get(s + "/s/c/"));
		assertEquals("S9", cv.get("siteCode").asText());
		((ArrayNode) cv.get("SbPlS2")).set(1,
				JkUtil.jsonMapperMini.getNodeFactory().numberNode(345));
		// Area 1's frequency is set to 345; with tn=SbPlS2 and tv=1, only SbPlS2[1] is applied.
		String form = "tn=SbPlS2&tv=1&cv=" + URLEncoder.encode(cv.toString(), "utf-8");

		String before = read(new File(home, "data/S9-ctrl.json"));
		// A wrong password gives an empty reply and leaves the control file byte-for-byte
		// unchanged.
		assertEquals("", http(s + "/s/c/", "1=wrong&" + form));
		assertEquals(before, read(new File(home, "data/S9-ctrl.json")));

		assertEquals("0", http(s + "/s/c/", "1=" + pwd + "&" + form));
		assertEquals(345, ctrlFile().get("SbPlS2").get(1).asInt());
		// The stub's state shows the new frequency reached the controller, and the next readings
		// must report it.
		assertEquals(345, json(read(state)).get("CtrlPlS2").get(1).asInt());
		waitFor("新频率读数", 15000, () -> reading().CtrlPlS2[1] == 345);
	}

	@Test
	public void e_autoCalibration() throws Exception {
		assertEquals("1", json(get(s + "/s/ac/?1=wrong")).get("code").asText());
		// After calibration with wd=30, the control file must hold these set points and limits.
		assertEquals("0", json(get(s + "/s/ac/?1=" + pwd + "&wd=30")).get("code").asText());
		JsonNode cd = ctrlFile();
		assertEquals(650, cd.get("GsWdS1").asInt());
		assertEquals(620, cd.get("GsWdS1_Lv").asInt());
		assertEquals(680, cd.get("GsWdS1_Uv").asInt());
		assertEquals(610, cd.get("GsYlS1").asInt());
		assertEquals(460, cd.get("GsWdS2").get(1).asInt());
	}

	@Test
	public void f_websocket() throws Exception {
		// Replies come in request order. A wrong password in 07# gives 07$E, and an unknown
		// command gives EE$.
		List<String> res = ws(wsktPort, "QI#", "05#", "07#" + pwd + ",hello", "07#wrong,hello", "x");
		assertTrue(res.get(0).startsWith("QI$O{\"code\":\"S9\""));
		assertTrue(res.get(1).contains("\"siteCode\":\"S9\""));
		assertEquals("07$Ohello", res.get(2));
		assertEquals("07$Ehello", res.get(3));
		assertTrue(res.get(4).startsWith("EE$"));
	}

	static void assertRows(String res) throws Exception {
		JsonNode rds = json(res).get("rds");
		assertEquals(res, 2, rds.size());
		// Rows are spaced by itv, so the two are 10000 ms apart.
		assertEquals(10000, rds.get(1).get("time").asLong() - rds.get(0).get("time").asLong());
		assertEquals(655, rds.get(0).get("GsWdS1").asInt());
	}

	@Test
	public void g_history() throws Exception {
		// 间隔不带单位时按毫秒计
		String q = "/s/r/?tm=" + t0 + "&rows=2&itv=";
		waitFor("历史记录", 30000, () -> json(get(s + q + "10000")).get("rds").size() == 2);
		assertRows(get(s + q + "10000"));
		assertRows(get(s + q + "10s"));
		// The WebSocket 04# reply is parsed after its four-character prefix.
		assertRows(ws(wsktPort, "04#" + t0 + ",2,10000").get(0).substring(4));
	}

	@Test
	public void h_reportsToMain() throws Exception {
		waitFor("主站登记分站", 15000, () -> new File(mainHome, "data/S9-site.json").exists());
		waitFor("主站实时数据", 15000, () -> get(m + "/m/r/S9").contains("\"code\":\"S9\""));
		// 分站代理只访问主站的主机
		assertTrue(get(s + "/s/py/?url=" + m + "/m/clk/").matches("\\d+"));
		// The slave proxy compares host names, so localhost is refused even though it is the same
		// machine.
		assertFalse(get(s + "/s/py/?url=" + m.replace("127.0.0.1", "localhost") + "/m/clk/").matches("\\d+"));

		// 另一站供水温度高：均值777，本站655低于均值超10℃
		SlaveSite t = new SlaveSite();
		t.code = "T9";
		t.setAreaNames(new String[] { "A" });
		DatagramSocket udp = new DatagramSocket();
		assertEquals("I?", udp(udp, mainUdp, "R#" + JkUtil.jsonMapperMini.writeValueAsString(new RunDat("T9", 1))));
		udp(udp, mainUdp, "I?" + JkUtil.jsonMapperMini.writeValueAsString(t)); // 应答主站的询问
		// T9 registers by answering the main station's I? query, then reports 899. The average
		// (655+899)/2 = 777 goes back to S9, whose 655 is below 777-100 = 677.
		waitFor("一次网供水温度低告警", 30000, () -> {
			RunDat r = new RunDat("T9", 1);
			r.time = System.currentTimeMillis();
			r.GsWdS1 = 899;
			udp(udp, mainUdp, "R#" + JkUtil.jsonMapperMini.writeValueAsString(r));
			// The test expects bits 0xC0 to read 0x80 once the low-temperature flag is set.
			return (reading().ErrCodeS1 & 0xC0) == 0x80;
		});
		udp.close();
	}

	@Test
	public void i_stoppedControllerSetsSxD() throws Exception {
		// With the stub gone, comm_call fails every cycle and readings carry SxD, bit 0x4000.
		device.destroy();
		waitFor("分站断线标志", 15000, () -> (reading().ErrCodeS1 & 0x4000) != 0);
		// 最新的断线记录在文件尾，只有两字节：历史照样读出
		long tm = reading().time;
		// A second offline record is awaited so that the history covers more than one.
		waitFor("下一条断线记录", 15000, () -> reading().time > tm);
		Thread.sleep(500);
		// This asks for four rows at 5 s over the last 20 s. The newest row is an offline record
		// with SxD and no readings, which show as -1.
		JsonNode rds = json(get(s + "/s/r/?tm=" + (reading().time - 20000) + "&rows=4&itv=5000")).get("rds");
		assertEquals(rds.toString(), 4, rds.size());
		assertEquals(0x4000, rds.get(3).get("ErrCodeS1").asInt() & 0x4000);
		assertEquals(-1, rds.get(3).get("GsWdS2").get(0).asInt()); // 断线记录只有ErrCodeS1，没有读数
	}

	@Test
	public void z_stop() throws Exception {
		// The slave is stopped before the main station.
		stop(home, "jk.JkSlaver", slave);
		stop(mainHome, "jk.JkMainer", main);
	}
}
