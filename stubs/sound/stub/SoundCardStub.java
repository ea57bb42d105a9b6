/*
 * 声卡替身（stand-in for a sound card）：本机与CI没有声卡。
 * 一个 javax.sound.sampled MixerProvider，其 SourceDataLine 以播放速度接收PCM数据，不做其他事。
 * 仅用于此处的运行与测试（target/test-classes 在类路径上时生效）。
 */
package stub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCardStub extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("stub", "jk", "sound card stand-in", "1.0") {
	};
	static final Line.Info LINE_INFO = new Line.Info(SourceDataLine.class);
	static final StubMixer MIXER = new StubMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException("no such mixer: " + info);
	}

	/** 线路的公共部分 */
	abstract static class StubLine implements Line {
		volatile boolean open;

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException("unsupported control: " + type);
		}

		/**
		 * Listeners are ignored here, so no OPEN, CLOSE, START or STOP events are delivered,
		 * unlike the lines of a real mixer.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class StubMixer extends StubLine implements Mixer {
		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { LINE_INFO };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass().isAssignableFrom(SourceDataLine.class);
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info))
				throw new IllegalArgumentException("unsupported line: " + info);
			return new StubSourceLine(info instanceof DataLine.Info ? (DataLine.Info) info : null);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("synchronization not supported");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** 以播放速度接收PCM数据的输出线路 */
	static class StubSourceLine extends StubLine implements SourceDataLine {
		final DataLine.Info info;
		AudioFormat format;
		int bufferSize;
		volatile boolean running;
		volatile long frames;

		StubSourceLine(DataLine.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() {
			return info != null ? info : LINE_INFO;
		}

		public void open() {
			AudioFormat[] fs = info == null ? new AudioFormat[0] : info.getFormats();
			open(fs.length > 0 ? fs[0] : new AudioFormat(44100f, 16, 2, true, false));
		}

		public void open(AudioFormat format) {
			open(format, (int) (format.getFrameRate() * format.getFrameSize() / 2));
		}

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize;
			super.open();
		}

		public void close() {
			running = false;
			super.close();
		}

		public int write(byte[] b, int off, int len) {
			if (off < 0 || len < 0 || (long) off + len > b.length)
				throw new ArrayIndexOutOfBoundsException(off + "+" + len + ">" + b.length);
			if (len % format.getFrameSize() != 0)
				throw new IllegalArgumentException("not a whole number of frames: " + len);
			long n = len / format.getFrameSize();
			try {
				Thread.sleep((long) (n * 1000 / format.getFrameRate()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			frames += n;
			return len;
		}

		/**
		 * Returns at once, while a real SourceDataLine's drain blocks until queued data has
		 * played; here write has already slept for the data's playing time.
		 */
		public void drain() {
		}

		/**
		 * Does nothing, where a real line discards its queued data.
		 */
		public void flush() {
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always reports the whole buffer as free, whereas a real line reports only the bytes that
		 * can be written without blocking.
		 */
		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return (long) (frames * 1000000L / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}
}
