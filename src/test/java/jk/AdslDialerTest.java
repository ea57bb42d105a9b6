/*
 * Runs the ADSL dialer against stub cmd.exe and rasdial programs found on PATH. It checks retries,
 * a single connection and stop handling in-process, and the usage message for a missing password
 * in a separate JVM.
 */
package jk;

import static jk.TestKit.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * ADSL拨号：cmd.exe + rasdial 替身在 PATH 上（stubs/，见 pom.xml 的 surefire 配置）。
 */
public class AdslDialerTest {

	@Test
	public void dialsUntilStopped() throws Exception {
		File stopFile = new File(System.getProperty("user.home"), "AdslDialer.stop");
		stopFile.createNewFile(); // 上次被强行结束时遗留的停止文件：启动时清除
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Dialer output is captured as UTF-8 so the test can count its messages.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// 密码为空：拨号失败，-r1：1秒后重拨；每次失败只显示本次的输出
			Thread t = new Thread(() -> AdslDialer.main(new String[] { "-uuser", "-p", "-r1" }));
			t.start();
			waitFor("两次连接失败", 10000, () -> StringUtils.countMatches(buf.toString("UTF-8"), "连接失败") >= 2);
			AdslDialer.stop(null);
			t.join(5000);
			// The output is split at each network check, so every attempt may show the
			// missing-parameter message at most once.
			for (String attempt : buf.toString("UTF-8").split("检测网络"))
				assertTrue(attempt, StringUtils.countMatches(attempt, "缺少参数") <= 1);
			buf.reset();

			t = new Thread(() -> AdslDialer.main(new String[] { "-uuser", "-ppwd", "-d1" }));
			t.start();
			waitFor("连接成功", 10000, () -> buf.toString("UTF-8").contains("连接成功"));
			// With -d1 a second connect would come only after a minute, so three seconds must show
			// exactly one success.
			Thread.sleep(3000); // -d1：一分钟后才重拨
			assertEquals(1, StringUtils.countMatches(buf.toString("UTF-8"), "连接成功"));
			AdslDialer.stop(null);
			t.join(5000);
			assertFalse(t.isAlive());
			assertTrue(buf.toString("UTF-8").contains("成功停止自动拨号"));
		} finally {
			System.setOut(out);
			stopFile.delete();
		}
	}

	@Test
	public void missingPasswordShowsUsage() throws Exception {
		File h = newHome("adsl");
		Process p = java(h, "jk.AdslDialer", "-uuser");
		waitFor("退出", 10000, () -> !p.isAlive());
		// A missing password must end with a nonzero exit and the usage line in out.log.
		assertNotEquals(0, p.exitValue());
		assertTrue(read(new File(h, "out.log")).contains("Usage:java jk.AdslDialer -u<adsl账号> -p<adsl密码>"));
	}
}
