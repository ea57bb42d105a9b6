/*
 * Hosts the main and slave HTTP handlers in one embedded Jetty under /jk/m and /jk/s, sharing the
 * static site data that startJetty sets up. The tests check that the proxy routes fetch only from
 * allowed hosts. They also check that run-data posts are refused without the client check or with
 * a station code that does not match the path.
 */
package jk;

import static jk.TestKit.*;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import jk.dat.RunDat;
import jk.main.MHttpHandler;
import jk.main.MainSite;
import jk.slave.SHttpHandler;
import jk.slave.SlaveSite;
import jk.utils.JkUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ContextHandlerCollection;

/**
 * Jetty形式：MHttpHandler、SHttpHandler由Jetty承载（上下文 /jk/m、/jk/s），站点数据在同一JVM中。
 */
public class JettyFormsTest {

	static Server jetty;
	static String j;

	@BeforeClass
	public static void startJetty() throws Exception {
		JkMainer.site = new MainSite();
		SlaveSite t1 = new SlaveSite();
		t1.code = "T1";
		t1.myHost = "127.0.0.1";
		JkMainer.slaveSites.put("T1", t1);
		// The slave proxy allows only the host of this mainUrl, 127.0.0.1.
		JkSlaver.site = new SlaveSite();
		JkSlaver.site.mainUrl = "127.0.0.1:14001";

		ContextHandler m = new ContextHandler("/jk/m");
		m.setHandler(new MHttpHandler());
		ContextHandler s = new ContextHandler("/jk/s");
		s.setHandler(new SHttpHandler());
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.setHandlers(new Handler[] { m, s });
		// Port 0 lets the system pick a free port, read back from the connector after start.
		jetty = new Server(0);
		jetty.setHandler(contexts);
		jetty.start();
		j = "http://127.0.0.1:" + jetty.getConnectors()[0].getLocalPort();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		jetty.stop();
	}

	@Test
	public void proxiesReachOnlyStations() throws Exception {
		String clk = j + "/jk/m/clk/";
		// This reaches the same server as localhost; the proxies compare host names, so the
		// request must be refused.
		String other = clk.replace("127.0.0.1", "localhost");
		assertTrue(get(j + "/jk/m/py/?url=" + clk).matches("\\d+")); // T1站的主机
		assertFalse(get(j + "/jk/m/py/?url=" + other).matches("\\d+"));
		assertTrue(get(j + "/jk/s/py/?url=" + clk).matches("\\d+")); // 主站的主机
		assertFalse(get(j + "/jk/s/py/?url=" + other).matches("\\d+"));
	}

	static int post(String url, RunDat run) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain");
		c.getOutputStream().write(JkUtil.jsonMapperMini.writeValueAsBytes(run));
		return c.getResponseCode();
	}

	@Test
	public void runPostNeedsClientCheckAndItsOwnCode() throws Exception {
		RunDat run = new RunDat("T1", 0);
		run.time = System.currentTimeMillis();
		assertEquals(403, post(j + "/jk/m/r/T1", run));
		run.code = "T2";
		// This post carries t and u parameters, but the body's code T2 differs from the path's T1,
		// so it is still refused.
		assertEquals(403, post(j + "/jk/m/r/T1?t=a&u=" + "a".hashCode(), run));
		// Neither refused post may have stored any run data.
		assertTrue(JkMainer.slaveRuns.isEmpty());
	}
}
