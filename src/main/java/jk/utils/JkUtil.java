/*
 * Shared helpers for the JK system: one indented and one compact JSON mapper, preset date
 * formatters, a locked date parser, and reading and writing of per-site control data as
 * "<code>-ctrl.json" in a directory. saveCtrlDat and loadCtrlDat build the same file name, and
 * loadCtrlDat creates and saves defaults the first time a site has no file.
 */
package jk.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jk.dat.CtrlDat;
import jk.slave.SlaveSite;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JK系统公共工具类
 */
public class JkUtil {

    /** 日志记录组件 */
    private static final Logger log= LoggerFactory.getLogger(JkUtil.class);

    /** 可格式化JSON */
    public static ObjectMapper jsonMapperFmt= new ObjectMapper();
    static {
        jsonMapperFmt.configure(SerializationFeature.INDENT_OUTPUT, true);
    }
    /** 最小化JSON */
    public static ObjectMapper jsonMapperMini= new ObjectMapper();
    static {
        jsonMapperMini.configure(SerializationFeature.INDENT_OUTPUT, false);
    }
    /** 日期格式化(yyyy-MM-dd HH:mm:ss) */
    public static FastDateFormat DF_yMdHms_V= FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /** 日期格式化(yyyyMMddHHmmss) */
    public static FastDateFormat DF_yMdHms= FastDateFormat.getInstance("yyyyMMddHHmmss");
    /** 日期格式化(ddHHmm) */
    public static FastDateFormat DF_dHm= FastDateFormat.getInstance("ddHHmm");
    /** 日期格式化(yyyyMMdd) */
    public static FastDateFormat DF_yMd= FastDateFormat.getInstance("yyyyMMdd");
    /** 日期格式化(HH:mm:ss) */
    public static FastDateFormat DF_HHmmss_V= FastDateFormat.getInstance("HH:mm:ss");
    /** 日期格式化(s) */
    public static FastDateFormat DF_s= FastDateFormat.getInstance("s");
    /** 日期格式化(HHmmss) */
    public static FastDateFormat DF_HHmmss= FastDateFormat.getInstance("HHmmss");
    /** 日期格式化(yyyyMM) */
    public static FastDateFormat DF_yyyyMM= FastDateFormat.getInstance("yyyyMM");
    /** 日期格式化(mmss) */
    public static FastDateFormat DF_mmss= FastDateFormat.getInstance("mmss");
    /** 日期解析(yyyyMMddHHmmss)：SimpleDateFormat非线程安全，解析时加锁 */
    private static final SimpleDateFormat SDF_yMdHms= new SimpleDateFormat("yyyyMMddHHmmss");

    public static Date parse_yMdHms(String s) throws ParseException {
        // The lock serializes parses because the single SimpleDateFormat holds mutable state that
        // concurrent calls would corrupt.
        synchronized (SDF_yMdHms) {
            return SDF_yMdHms.parse(s);
        }
    }

    static ObjectMapper jsonMapper= new ObjectMapper();

    /**
     * 保存控制数据到文件.
     * @param dir 保存控制数据位置
     * @param dat 控制信息
     * @throws Exception 文件过程中发生异常(流,文件IO等等)
     */
    public static void saveCtrlDat(File dir, CtrlDat dat) throws Exception {
        // The name must match the one loadCtrlDat builds from site.code, so a later load finds
        // this file only when dat.siteCode equals that code.
        File f= new File(dir, dat.siteCode+"-ctrl.json");
        jsonMapper.writeValue(f, dat);
    }
    /**
     * 从文件导入控制数据,文件不存在时创建默认数据并保存.
     */
    public static CtrlDat loadCtrlDat(SlaveSite site, File dir) throws Exception {
        File f= new File(dir, site.code+"-ctrl.json");
        if (f.exists()) {
            return jsonMapper.readValue(f, CtrlDat.class);
        }
        // With no file yet, defaults sized by site.areaCount are written at once so the next load
        // reads them back.
        CtrlDat dat= new CtrlDat(site.code, site.areaCount);
        saveCtrlDat(dir, dat);
        return dat;
    }

    /**
     * 以时间戳字符串的哈希值作为键.
     */
    public static int getKey(long tm) {
        // Keys come from the decimal text, for example 1000 becomes "1000" before hashing;
        // different timestamps can share a key when hashes collide.
        return String.valueOf(tm).hashCode();
    }

    public static void main(String[] args) {
        int i= -1;
        short v= (short)i;
        log.debug(i+":"+Integer.toHexString(i));
        log.debug(v+":"+Integer.toHexString(v));
    }

    public static boolean getSysPropAsBoolean(String key, boolean defVal) {
        String prop= System.getProperty(key, (defVal? "true": "false"));
        // An absent property falls back to defVal; a set value yields true only when it equals
        // "true" ignoring case, so text like "yes" gives false.
        return "true".equalsIgnoreCase(prop);
    }
}
