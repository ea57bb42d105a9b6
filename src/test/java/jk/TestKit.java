/*
 * Helpers for tests that run the program as separate JVM processes, each in its own temporary home
 * directory, and talk to it over HTTP, UDP and a raw-socket WebSocket. The helpers fit together as
 * follows: freePort gives a port and newHome a directory, java starts a class there, waitLog polls
 * out.log until a given text appears, then http/get, udp or ws exercise the program and stop ends
 * it. All child output goes to out.log in the home, which read and waitLog poll.
 */
package jk;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 测试辅助：在各自的主目录中按用户的方式启动程序，经HTTP、UDP、WebSocket访问。
 */
public class TestKit {

	static final File STUBS = new File("stubs").getAbsoluteFile();

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port; the socket is closed on return so
		// the child process can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static File newHome(String name) throws Exception {
		return Files.createTempDirectory("jk-" + name).toFile();
	}

	static void write(File f, String text) throws Exception {
		FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
	}

	static String read(File f) throws Exception {
		// A missing file reads as an empty string, so waitLog keeps polling until the child has
		// created out.log.
		return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
	}

	/** java -cp ... [props] cls arg，工作目录为home，输出到home/out.log */
	static Process java(File home, String cls, String arg, String... props) throws Exception {
		// The classpath prefers the one surefire hands to tests and falls back to this JVM's own,
		// so the child sees the same classes as the test.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dfile.encoding=UTF-8"));
		// Properties go before the class name so the JVM takes them as options such as
		// -Dkey=value, not as program arguments.
		cmd.addAll(Arrays.asList(props));
		cmd.add(cls);
		cmd.add(arg);
		// Output is appended, so text from earlier runs in the same home, including a stop
		// command, stays in out.log and waitLog can match it.
		return new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "out.log"))).start();
	}

	static Process python(File log, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	static void waitFor(String what, long ms, Callable<Boolean> cond) throws Exception {
		// Polls every 500 ms until cond is true or time runs out; with ms = 15000 that is about 30
		// checks, and with ms <= 0 cond is never called and the test fails at once.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (cond.call())
				return;
			Thread.sleep(500);
		}
		fail("等待超时: " + what);
	}

	static void waitLog(final File home, final String text, long ms) throws Exception {
		waitFor(text + " in " + home, ms, () -> read(new File(home, "out.log")).contains(text));
	}

	static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed so a test can see where a 3xx points, returned as "redirect:"
		// plus the Location header.
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(3000);
		c.setReadTimeout(5000);
		if (form != null) {
			// Enabling output makes the request a POST carrying the form as UTF-8; a null form
			// leaves it a GET.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() / 100 == 3)
			return "redirect:" + c.getHeaderField("Location");
		// Statuses of 400 and above are read from the error stream, which can be null, giving an
		// empty string.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	static String get(String url) throws Exception {
		return http(url, null);
	}

	/** 发送UDP消息，返回应答（3秒无应答为null） */
	static String udp(DatagramSocket s, int port, String msg) throws Exception {
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		// The timeout applies to the receive below, so a silent peer yields null after 3 s instead
		// of blocking; a reply longer than 4096 bytes is cut to 4096.
		s.setSoTimeout(3000);
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		try {
			s.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
	}

	/** WebSocket：握手后逐条发送消息（0x00 文本 0xFF），返回各条应答 */
	static List<String> ws(int port, String... msgs) throws Exception {
		List<String> res = new ArrayList<String>();
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write(("GET /ws HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Origin: http://localhost\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
					+ "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			StringBuilder hdr = new StringBuilder();
			// Reads the handshake reply one byte at a time up to the blank line, so no frame bytes
			// are consumed with the headers.
			while (!hdr.toString().endsWith("\r\n\r\n"))
				hdr.append((char) in.read());
			// The expected accept value is the one a server derives from the fixed key sent above;
			// any other reply fails the test.
			if (!hdr.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="))
				fail("握手失败:" + hdr);
			for (String m : msgs) {
				out.write(0);
				out.write(m.getBytes(StandardCharsets.UTF_8));
				out.write(0xFF);
				// Each reply's first byte is dropped; the bytes up to 0xFF or end of stream form
				// the answer, one per message in order.
				in.read(); // 0x00
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				for (int c = in.read(); c != 0xFF && c >= 0; c = in.read())
					bs.write(c);
				res.add(new String(bs.toByteArray(), StandardCharsets.UTF_8));
			}
		}
		return res;
	}

	/** 按用户的方式停止：在同一主目录执行 stop，运行中的程序应在一个周期内结束 */
	static void stop(File home, String cls, Process running) throws Exception {
		// Waits for the stop command to exit first, then gives the running program up to 15 s to
		// end.
		java(home, cls, "stop").waitFor();
		waitFor(cls + " 结束", 15000, () -> !running.isAlive());
	}
}
