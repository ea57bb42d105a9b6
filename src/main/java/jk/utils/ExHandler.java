/*
 * Writes a diagnostic report for a failure into a file named by its type under the shared
 * directory dirEx, replacing any earlier report of that type, so only the latest occurrence of
 * each type is kept.
 */
package jk.utils;

import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExHandler {

    /** 日志组件. */
    private static final Logger log= LoggerFactory.getLogger(ExHandler.class);

    public static void main(String[] args) {

    }

    /** 异常捕获处理路径 */
    public static File dirEx;
    /**
     * 处理异常消息.
     * @param ex_type 异常文件名类型
     * @param msg 输出文本
     * @param e 异常,可以为null
     * @param args 多个数据
     */
    public static void handleEx(String ex_type, String msg, Exception e, Object... args) {
        File ef= new File(dirEx, ex_type);
        PrintStream ps= null;
        try {
            if (ef.exists()) FileUtils.forceDelete(ef);
            ps= new PrintStream(ef);
            ps.println(JkUtil.DF_yMdHms_V.format(System.currentTimeMillis()));
            ps.println(msg);
            // Each extra argument goes on its own line after the timestamp and message, before any
            // stack trace.
            for(Object o: args) ps.println(o);
            if (e!=null) e.printStackTrace(ps);
        }
        catch(Exception e2) {
            // Errors while creating or writing the report are only logged with msg, so callers
            // never get an exception from this method.
            log.error(msg, e2);
        }
        finally {
            IOUtils.closeQuietly(ps);
        }
    }
}
