/*
 * Polls a weather observation URL every 30 minutes on a Timer thread. It keeps the last successful
 * response in memory and writes each one to a file under a month folder. start must run first,
 * since it sets the folder that run and sk_read use. sk_read searches those files newest first for
 * the latest one at or before a given time.
 */
package jk.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jk.dat.Site;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 天气实况(sk)定时获取任务：保存最新实况，并按获取时间记录到目录中.
 */
public class WeatherSkTask extends TimerTask {

    private static final Logger log= LoggerFactory.getLogger(WeatherSkTask.class);

    /** 天气实况地址(-Dweather.url可另指定) */
    static String skUrl= System.getProperty("weather.url", "http://www.weather.com.cn/data/sk/101050101.html");
    /** 获取周期:30分钟 */
    static final long PERIOD= 30 * Site.Millis_1m;

    static File skDir;
    /**
     * Empty until the first successful fetch; a failed fetch leaves the previous value in place.
     */
    static volatile String skLast= "";

    /**
     * 启动定时任务.
     * @param dir 实况记录目录
     * @param daemon 是否守护线程
     */
    public static void start(File dir, boolean daemon) {
        skDir= dir;
        if (!skDir.exists())
            skDir.mkdirs();
        // A delay of 0 makes the first fetch run immediately.
        new Timer("weather-sk", daemon).schedule(new WeatherSkTask(), 0, PERIOD);
    }

    @Override
    public void run() {
        long tm= System.currentTimeMillis();
        try {
            String sk= HttpUtil.py(skUrl, "utf-8");
            // The folder and file names come from the same time stamp, which lets sk_read skip
            // whole months by comparing names.
            File f= new File(skDir, JkUtil.DF_yyyyMM.format(tm) + "/" + JkUtil.DF_yMdHms.format(tm) + ".json");
            FileUtils.writeStringToFile(f, sk, "utf-8");
            skLast= sk;
            log.info("天气实况:" + sk);
        } catch (Exception e) {
            log.error("获取天气实况失败:" + skUrl, e);
        }
    }

    /**
     * 最新天气实况.
     */
    public static String sk_get() {
        return skLast;
    }

    /**
     * 读取指定时刻（或之前最近一次）记录的天气实况，无记录时返回空.
     */
    public static String sk_read(Date time) {
        String key= JkUtil.DF_yMdHms.format(time) + ".json";
        String[] months= skDir.list();
        if (months == null)
            return "";
        Arrays.sort(months, Collections.reverseOrder());
        for (String m : months) {
            // Relies on the time stamp's first six characters matching the month folder's name;
            // months after the requested one are skipped.
            if (m.compareTo(key.substring(0, 6)) > 0)
                continue;
            String[] names= new File(skDir, m).list();
            if (names == null)
                continue;
            Arrays.sort(names, Collections.reverseOrder());
            for (String n : names) {
                // With names sorted descending, the first one not after key is the latest record
                // at or before time. A time such as 20000101000000, earlier than every record,
                // matches nothing and yields an empty string.
                if (n.compareTo(key) <= 0) {
                    try {
                        return FileUtils.readFileToString(new File(skDir, m + "/" + n), "utf-8");
                    } catch (Exception e) {
                        log.error("读取天气实况失败:" + n, e);
                        return "";
                    }
                }
            }
        }
        return "";
    }
}
