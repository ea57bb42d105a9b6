package jk.utils;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * HTTP访问工具类
 */
public class HttpUtil {

    /**
     * 代理访问：GET指定地址，按字符集cs返回内容.
     * @param url 访问地址
     * @param cs 字符集
     * @return 页面内容
     * @throws IOException 访问失败
     */
    public static String py(String url, String cs) throws IOException {
        return IOUtils.toString(new URL(url), cs);
    }
}
