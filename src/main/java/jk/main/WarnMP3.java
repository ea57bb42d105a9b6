/*
 * Decodes a sound file once into signed 16-bit little-endian PCM held in memory. run then writes
 * that buffer to an audio line, over and over, until cancel is set. stop only sets the flag, and
 * the starter must clear cancel before each new thread; while one thread is playing, a second run
 * finds the line running and returns.
 */
package jk.main;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarnMP3 implements Runnable {
	
	private static final Logger log = LoggerFactory.getLogger(WarnMP3.class);

	File af;//这里可以换成其他声音文件
	
	byte[] frameBuf = new byte[4096];
	byte[] mp3Buf=null;
	int frameLen=0;
	
	AudioFormat audioFormat = null;// 音频类型
	DataLine.Info lineInfo = null;// 输入线类型对象 
	SourceDataLine srcLine = null;// 输入线
	
	public WarnMP3(File f){
		this.af=f;
		init();
	}
	
	/**
	 * Test loop: starts five times, playing 65 s and then pausing 10 s each time.
	 */
	public static void main(String[] args) {
		
		WarnMP3 task=new WarnMP3(new File("R:/projects/zhd/gnjk-v1/gnjk-def/etc/warn.mp3"));
		for(int i=0;i<5;i++){
			log.debug(i+"...");
			task.cancel=false;
			new Thread(task,"T-"+i).start();
			log.debug(i+"Wait...");
			try{Thread.sleep(65*1000);}catch(InterruptedException e){}
			task.stop();
			try{Thread.sleep(10*1000);}catch(InterruptedException e){}
		}
		
	}
	public void init(){
		AudioInputStream mp3In = null;// 输入流对象
		ByteArrayOutputStream baos = null; // 输出流对象
		try {
			mp3In = AudioSystem.getAudioInputStream(af);
			AudioFormat fmt = mp3In.getFormat();

			// The frame size is two bytes per channel. For example, stereo gives 4-byte frames,
			// and the frame rate equals the sample rate.
			audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 
					fmt.getSampleRate(), 16, fmt.getChannels(),
					fmt.getChannels() * 2, fmt.getSampleRate(), false);
			mp3In = AudioSystem.getAudioInputStream(audioFormat, mp3In);

			lineInfo = new DataLine.Info(SourceDataLine.class, audioFormat);
			srcLine = (SourceDataLine) AudioSystem.getLine(lineInfo);

			// 输入流对象读取到输出流的缓冲区的长度
			int len = 0;
			// 输出流对象
			// 开始从输入流中写到输出流中
			baos=new ByteArrayOutputStream();
			if(log.isDebugEnabled())log.debug("首次播放-开始...");
			while(true){
				len = mp3In.read(frameBuf);
				// frameLen keeps the size of the first read, at most 4096 bytes, and run later
				// writes in chunks of that size.
				if(frameLen<=0){
					frameLen=len;
				}
				if(len<=0)break;
				baos.write(frameBuf,0,len);
			}
			mp3In.close();
			mp3Buf=baos.toByteArray();
			baos.close();
			
		} catch (Exception e) {
			log.error("出错",e);
		}finally{
			try {
				mp3In.close();
			} catch (Exception e) {
			}
		}
		
	}
	private Thread runThread;
	@Override
	public void run() {
		runThread=Thread.currentThread();
		// If decoding failed, mp3Buf is still null, so the next run retries init.
		if (mp3Buf == null)
			init();
		if (log.isDebugEnabled())
			log.debug(Thread.currentThread() + ":告警...");
		try {
			// 根据输入线类型对象获取的输入线
			if(!srcLine.isOpen()){
				log.debug(Thread.currentThread() + ":open...");
				srcLine.open(
					audioFormat);
			}
			// A line that is already running means another thread is playing, so this one exits.
			// Its finally still stops and closes the line.
			if(srcLine.isRunning()){
				log.debug(Thread.currentThread() + ":isRunning，.return。。。。。。..");
				return;
			}
			
			srcLine.start(); // 打开并开始
			if(log.isDebugEnabled())log.debug(Thread.currentThread() + ":start...");
			// 开始写到行中
			int offset=frameLen*3;//播放偏移量
			int len=offset; 
			int write=0;
			while (!cancel) {
				write=srcLine.write(mp3Buf, len, Math.min(frameLen, mp3Buf.length-len));
				len+=write;//播放位置
				if(len>=mp3Buf.length){
					len=offset;//播放完毕，重置
					if(log.isDebugEnabled())
						log.debug(Thread.currentThread() + ":"+len+	"\treset...."+mp3Buf.length);
				}
				if(log.isDebugEnabled()){
					// Logs once every 100 chunks.
					if(((len/frameLen)%100)==0){
						log.debug(len+"/"+mp3Buf.length);
					}
				}
			}
		} catch (Exception e) {
			log.error(Thread.currentThread() + ":出错",e);
		} finally {
			try {
				// 关闭资源
				srcLine.stop();
				// Closing here lets the next run reopen the line.
				srcLine.close();
			} catch (Exception e) {
			}
		}
		if(log.isDebugEnabled())
			log.debug(Thread.currentThread() + ":结束...");
		runThread=null;
	}
	
	public volatile boolean cancel=false;// 由启动者在启动播放线程前复位
	
	public void stop(){
		cancel=true;
		if (log.isDebugEnabled())
			log.debug("中止告警...");
	}

}
