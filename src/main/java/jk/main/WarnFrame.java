/*
 * Shows a window and plays WarnMP3 when slave error codes persist. warn_start drops codes that are
 * still within their quiet period after a close, or that are not yet seen often enough; any that
 * remain open the window and start a player thread. Closing the window records a quiet-period
 * start time for each shown code, saves these times to etc/reWarnTime.json, and stops the alarm
 * through warn_stop.
 */
package jk.main;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import jk.JkMainer;
import jk.dat.Site;
import jk.utils.JkUtil;

public class WarnFrame extends JFrame {
	
	final WarnMP3 mp3;
	
	volatile boolean warning=false;
	
	static File reWarnTimeFile;
	
	String icon_f="c:/prog/gnjk/web/img/zsd-e.jpg";
	
	Image img = Toolkit.getDefaultToolkit().getImage(icon_f);
	
	JLabel jmsg=new JLabel();
	
	JScrollPane jsp = new JScrollPane(jmsg, 
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	
	public WarnFrame(WarnMP3 mp3) {
		this.mp3=mp3;
		this.setIconImage(img);
		reWarnTimeFile=new File(JkMainer.homeDir,"etc/reWarnTime.json");
		try{
			// If the file is missing or unreadable, the window starts with no quiet periods.
			reWarnTime=JkUtil.jsonMapperFmt.readValue(reWarnTimeFile, HashMap.class);
		}catch(Exception e){
			reWarnTime=new HashMap<String,Long>();
		}
		this.addWindowListener(new WindowAdapter(){
			
			@Override
			public void windowClosing(WindowEvent e) {
				// Resetting warnCycles makes each closed code count from 1 again after its quiet
				// period.
				for(String cec:slave_errs.keySet()){
					reWarnTime.put(cec, System.currentTimeMillis());
					warnCycles.remove(cec);
				}
				try{
					JkUtil.jsonMapperFmt.writeValue(reWarnTimeFile, reWarnTime);
				}catch(Exception ee){
				}
				 warn_stop(slave_code);
			}
		});
		jmsg.setBackground(Color.red);
		this.add(jsp);
		setBounds(100,100,500,500);
	}
	
	String slave_code="";
	Map<String,String> slave_errs;
	Map<String,Integer> warnCycles=new HashMap<String,Integer>();
	Map<String,Long> reWarnTime=new HashMap<String,Long>();
	public void warn_start(String code,String name,Map<String,String> msgs){
		// While an alarm is showing, the whole call is ignored, so no cycles are counted either.
		if(warning)return;//正在告警中
		Set<String> ignore=new HashSet<String>();
		// A code closed less than delayWarnMinute minutes ago (60 by default) is skipped. These
		// removals change the caller's map.
		for(String cec:msgs.keySet()){
			if(reWarnTime.containsKey(cec)){
				if(System.currentTimeMillis()-reWarnTime.get(cec)>JkMainer.site.delayWarnMinute*Site.Millis_1m){
					//可以重现告警
				}else{
					ignore.add(cec);
				}
			}
		}
		for(String cec:ignore)
			msgs.remove(cec);
		
		ignore.clear();
		
		// With minWarnCycle 3, a code's first call stores 1 and is skipped. The second call stores
		// 2 and is skipped. The third gets 3, which is not below 3, so it alarms; the stored count
		// stays 2, so each later call alarms too.
		for(String cec:msgs.keySet()){
			if(!warnCycles.containsKey(cec)){
				warnCycles.put(cec, 1);
				ignore.add(cec);
				continue;
			}
			int cs=warnCycles.get(cec);
			cs++;
			if(cs<JkMainer.site.minWarnCycle){//小于故障周期间隔,不告警
				warnCycles.put(cec, cs);
				ignore.add(cec);
			}
		}
		for(String cec:ignore)
			msgs.remove(cec);
		
		if(msgs.isEmpty())return;
		
		warning=true;
		slave_code=code;
		slave_errs=msgs;
		jmsg.setText(formatWarnMsg(code, name, msgs));
		this.setVisible(true);
		this.setTitle("故障声光告警");
		pack();
		mp3.cancel=false;// 先复位，线程启动前的中止不会被覆盖
		new Thread(mp3).start();// 播放告警声音
	}

	String formatWarnMsg(String code, String name, Map<String, String> msgs){
		StringBuffer sb = new StringBuffer("<html><font size='14'>【");
		sb.append(name).append("】<font/><br/><font size='12' color='red'>");
		for(String msg:msgs.values()){
			sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(msg).append("<br/>");
		}
		sb.append("<font/></html>");
		return sb.toString();
	}

	public void warn_stop(String code) {
		// Only the slave now on screen can stop the alarm.
		if(!code.equals(slave_code))return;
		this.setVisible(false);
		mp3.stop();
		warning=false;
	}
	public boolean isWarning(){
		return warning;
	}
}
