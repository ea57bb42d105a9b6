/*
 * Holds a site's identity, host, HTTP, UDP (default 14001) and WebSocket (default 14009) ports and
 * clock-sync times, plus millisecond constants for a minute, hour and day.
 */
package jk.dat;

public class Site  {
	public static final long	Millis_1m		= 60000;
	public static final long	Millis_1h		= 3600000;
	public static final long	Millis_1d		= 86400000;

	public String code;
	public String name;

	public String myHost;

	public int httpPort;

	/**
	 * UDP服务端口
	 */
	public int udpPort = 14001;
	/**
	 * 数据推送服务端口（Websocket）
	 */
	public int wsktPort = 14009;
	
	public long timeLastNtpSync;
	public long timeStart ;
	/**
	 * net时间与本地时间差
	 */
	public Long clockOffset;
	public long timeLastInetIpCheck;
	
	public long ntpTimeMillis() {
		return System.currentTimeMillis();
	}
	
}
