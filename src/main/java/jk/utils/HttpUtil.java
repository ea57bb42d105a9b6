/*
 * Fetches a URL's content as a string in the given charset, with 5-second connect and read limits
 * so a silent server cannot hold the caller.
 */
package jk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * HTTP访问工具类
 */
public class HttpUtil {

    /** 连接、读取超时(毫秒)：对方无响应时不一直等待 */
    public static final int TIMEOUT_MS = 5000;

    /**
     * 代理访问：GET指定地址，按字符集cs返回内容.
     * @param url 访问地址
     * @param cs 字符集
     * @return 页面内容
     * @throws IOException 访问失败或超时
     */
    public static String py(String url, String cs) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // The stream is closed even when reading or decoding fails.
        try (InputStream in = conn.getInputStream()) {
            return IOUtils.toString(in, cs);
        }
    }
}
