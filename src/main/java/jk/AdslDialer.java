/*
 * Dials the ADSL link again and again through the Windows rasdial command. After each try it
 * sleeps a long delay on success or a short one on failure. start reads -u, -p, -r and -d
 * arguments into static fields and runs the loop on the calling thread, storing that thread in
 * main. stop, called from elsewhere, creates the stop file and interrupts main. The loop checks
 * both signals at the top of each round.
 */
package jk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class AdslDialer {

	/**
	 * The file sits in the user's home directory, and its existence is the stop signal checked
	 * before each dial.
	 */
	static File stopFile= new File(System.getProperty("user.home"), AdslDialer.class.getSimpleName() + ".stop");// 文件示意停止服务


	static String id, pwd;// ADSL的帐号和密码
	static Thread main;// 主线程引用，服务停止时终止线程
	/**
	 * Both are in milliseconds. -d takes minutes and -r takes seconds, so -d5 gives 300000 and
	 * -r30 gives 30000.
	 */
	static int okDelay= 10 * 60 * 1000, errDelay= 1 * 60 * 1000;// 拨号成功后的重拔号检测时间okDelay和拨号失败后的重拔号检测时间errDelay

	public static void main(String[] args) {//开始拨号..
		start(args);
	}

	static SimpleDateFormat sdf= new SimpleDateFormat("HH");

	public static void start(String[] args) {
		main= Thread.currentThread();

		// A leftover file would end the loop before the first dial.
		if (stopFile.exists()) {// 上次未正常结束时遗留的停止文件
			stopFile.delete();
		}
		stopFile.deleteOnExit();
		// A clone is masked, so the real password in args stays available for parsing below.
		String[] shownArgs= args.clone();// 日志中隐藏密码
		for (int i= 0; i < shownArgs.length; i++) {
			if (shownArgs[i] != null && shownArgs[i].startsWith("-p"))
				shownArgs[i]= "-p******";
		}
		System.out.printf("\n%1$tT启动服务...参数:%2$s", new Date(), Arrays.asList(shownArgs));
		// Only the count is checked here; each argument's flag is checked in the loop below.
		if (args.length < 2) {
			System.err.printf("\n缺少参数\n Usage:java %s -u<adsl账号> -p<adsl密码> [-r<重试延迟/秒>] [-d<成功延迟/分>]", AdslDialer.class.getName());
			System.exit(-1);
		}

		// Each argument is split into a two-letter flag and a value, and a repeated flag
		// overwrites the earlier value. A non-numeric -r or -d value throws NumberFormatException.
		for (String arg : args) {
			if (arg.startsWith("-u"))
				id= arg.substring(2);
			else if (arg.startsWith("-p"))
				pwd= arg.substring(2);
			else if (arg.startsWith("-r"))
				errDelay= Integer.parseInt(arg.substring(2)) * 1000;
			else if (arg.startsWith("-d"))
				okDelay= Integer.parseInt(arg.substring(2)) * 60 * 1000;
			else {
				System.err.printf("\n未知参数:%s\n Usage:java %s -u<adsl账号> -p<adsl密码>", arg, AdslDialer.class.getName());
				System.exit(-1);
			}
		}
		System.out.printf("\n%1$tT启动自动拨号服务...%2$s,%3$s\n", new Date(), id, "******");
		ProcessBuilder pb= null;
		Process ps= null;
		InputStream is= null;
		long stime= 0L;
		int rtn= -1;
		StringBuffer sb= new StringBuffer();
		// This charset decodes the rasdial output collected in sb.
		String charset= System.getProperty("file.encoding");// 获取系统字码表的名称
		if (charset == null || charset.trim().length() == 0) {
			charset= "gbk";// 如果没有查到系统的字码表名称用gbk
		}
		while (!main.isInterrupted() && !stopFile.exists()) {// 如果停止文件不存在并且主线程也没被中断，继续循环
			stime= System.currentTimeMillis();// 记录当前的系统时间
			rtn= -1;
			sb.setLength(0);// 只记录本次拨号的输出
			System.out.printf("\n%1$tT检测网络...", new Date());
			try {
				// 带重定向输出流的命令执行器
				pb= new ProcessBuilder("cmd.exe", "/C", "rasdial", "adsl", id, pwd);
				pb.redirectErrorStream(true);// 将错误流合并到输出流
				ps= pb.start();// 开始执行程序
				is= ps.getInputStream();// 获取输出流
				// Each pass drains the available output, then calls exitValue, which throws while
				// the process still runs. The catch then sleeps 100 ms and retries. A process
				// still running 6000 ms after stime is destroyed, and rtn stays -1, which counts
				// as failure.
				while (true) {
					try {
						while(is.available()>0) {
							byte[] buf= new byte[is.available()];
							int len= is.read(buf);
							sb.append(new String(buf, 0, len, charset));// 获取执行结果，保存至sb
						}
						rtn= ps.exitValue();// 进程未结束时抛出异常；返回0为成功
						break;
					} catch (Exception e) {
						try {
							Thread.sleep(100);// 等待进程结束
						} catch (Exception e2) {
							// An interrupted wait gives up polling with rtn still -1.
							break;
						}
						if (System.currentTimeMillis() - stime > 6000) {// 超过6秒钟，结束拨号进程并跳出
							ps.destroy();
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}finally {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
			if (rtn == 0) { //成功则rtn为0
				System.out.printf("\n%1$tT连接成功?%2$s", new Date(), rtn);
				try {
					Thread.sleep(okDelay);// 连接成功延迟okDelay时间后循环
				} catch (Exception e) {
					// The sleep's InterruptedException clears the flag, so it is set again for the
					// loop condition to see.
					Thread.currentThread().interrupt();
				}
			} else {
				System.out.printf("\n%1$tT连接失败?%2$s:%3$s", new Date(), rtn, sb);
				try {
					Thread.sleep(errDelay);// 连接失败延迟errDelay时间后循环
				} catch (Exception e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		System.out.printf("\n%1$tT成功停止自动拨号！", new Date());
	}

	/**
	 * The file catches a loop that is between checks, and the interrupt cuts short a running
	 * okDelay or errDelay sleep.
	 */
	public static void stop(String[] args) {
		System.out.printf("\n%1$tT停止自动拨号服务...", new Date());
		try {
			stopFile.createNewFile();
		} catch (IOException e) {
		}
		if (main != null) {
			main.interrupt();
		}
	}

}
