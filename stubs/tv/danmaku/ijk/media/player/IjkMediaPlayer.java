// Stand-in for ijkplayer's native IjkMediaPlayer: plays local H.264 MP4 files through JCodec on the main looper.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.AWTUtil;

public class IjkMediaPlayer implements IMediaPlayer {
	public static final int OPT_CATEGORY_FORMAT = 1;
	public static final int OPT_CATEGORY_PLAYER = 2;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTick = this::tick;
	private final ArrayDeque<Packet> mVideoQueue = new ArrayDeque<>();
	private final ArrayDeque<Packet> mAudioQueue = new ArrayDeque<>();
	private OnPreparedListener mOnPreparedListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private String mPath;
	private String mSavePath;
	private Surface mSurface;
	private long mMinFrames = 1;
	private SeekableDemuxerTrack mVideo;
	private SeekableDemuxerTrack mAudio;
	private DemuxerTrackMeta mMeta;
	private long mDuration;
	private float mFrameRate;
	private long mReadPosition;
	private long mPosition;
	private long mClock;
	private boolean mPlaying;
	private FileChannelWrapper mRecordChannel;
	private MP4Muxer mMuxer;
	private MuxerTrack mRecordTrack;

	public void setOption(int category, String name, String value) {
	}

	public void setOption(int category, String name, long value) {
		if (name.equals("min-frames"))
			mMinFrames = value;
	}

	public void setDataSource(String path) throws IOException {
		mPath = path;
	}

	public void setSurface(Surface surface) {
		mSurface = surface;
	}

	public void setAudioStreamType(int streamType) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void prepareAsync() {
		mHandler.post(() -> {
			try {
				open();
				mOnPreparedListener.onPrepared(this);
			} catch (IOException | RuntimeException e) {
				error();
			}
		});
	}

	private void open() throws IOException {
		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(mPath)));
		mVideo = (SeekableDemuxerTrack) demuxer.getVideoTrack();
		List<DemuxerTrack> audio = demuxer.getAudioTracks();
		mAudio = audio.isEmpty() ? null : (SeekableDemuxerTrack) audio.get(0);
		mMeta = mVideo.getMeta();
		mDuration = (long) (mMeta.getTotalDuration() * 1000);
		mFrameRate = (float) (mMeta.getTotalFrames() / mMeta.getTotalDuration());
		fill();
	}

	private void error() {
		pause();
		if (!mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO))
			mOnCompletionListener.onCompletion(this);
	}

	private void fill() throws IOException {
		Packet packet;
		while (mVideoQueue.size() < mMinFrames && (packet = mVideo.nextFrame()) != null) {
			mVideoQueue.add(packet);
			mReadPosition = milliseconds(packet) + (long) (packet.getDurationD() * 1000);
		}
		while (mAudio != null && mAudioQueue.size() < mMinFrames && (packet = mAudio.nextFrame()) != null)
			mAudioQueue.add(packet);
	}

	public void start() {
		mPlaying = true;
		mClock = SystemClock.uptimeMillis();
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);
	}

	private void tick() {
		long now = SystemClock.uptimeMillis();
		mPosition = Math.min(mDuration, mPosition + now - mClock);
		mClock = now;
		try {
			Packet frame = null;
			while (!mVideoQueue.isEmpty() && milliseconds(mVideoQueue.peek()) <= mPosition)
				addToRecording(frame = mVideoQueue.poll());
			while (!mAudioQueue.isEmpty() && milliseconds(mAudioQueue.peek()) <= mPosition)
				mAudioQueue.poll();
			if (frame != null && mSurface.isValid())
				mSurface.unlockCanvasAndPost(mSurface.lockCanvas(null));
			fill();
		} catch (IOException e) {
			error();
			return;
		}
		mOnBufferingUpdateListener.onBufferingUpdate(this, (int) (mReadPosition * 100 / mDuration));
		if (mVideoQueue.isEmpty()) {
			mPlaying = false;
			mOnCompletionListener.onCompletion(this);
		} else {
			mHandler.postDelayed(mTick, (long) (1000 / mFrameRate));
		}
	}

	private void addToRecording(Packet packet) throws IOException {
		if (mMuxer != null && (mRecordTrack != null || packet.isKeyFrame())) {
			if (mRecordTrack == null) {
				mRecordTrack = mMuxer.addVideoTrack(Codec.H264, mMeta.getVideoCodecMeta());
				packet.setData(NIOUtils.combineBuffers(List.of(mMeta.getCodecPrivate().duplicate(), packet.getData())));
			}
			mRecordTrack.addFrame(packet);
		}
	}

	private static long milliseconds(Packet packet) {
		return (long) (packet.getPtsD() * 1000);
	}

	public void pause() {
		mPlaying = false;
		mHandler.removeCallbacks(mTick);
	}

	public void stop() {
		seekTo(0);
		pause();
	}

	public void reset() {
		pause();
		mVideoQueue.clear();
		mAudioQueue.clear();
		mVideo = null;
		mMeta = null;
		mDuration = 0;
		mPosition = 0;
	}

	public void release() {
		reset();
	}

	public void seekTo(long msec) {
		try {
			mVideo.seek(msec / 1000.0);
			if (mAudio != null)
				mAudio.seek(msec / 1000.0);
			mVideoQueue.clear();
			mAudioQueue.clear();
			mPosition = msec;
			mClock = SystemClock.uptimeMillis();
			fill();
		} catch (IOException e) {
			error();
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public long getCurrentPosition() {
		return mPosition;
	}

	public long getDuration() {
		return mDuration;
	}

	public int getVideoWidth() {
		return mMeta == null ? 0 : mMeta.getVideoCodecMeta().getSize().getWidth();
	}

	public int getVideoHeight() {
		return mMeta == null ? 0 : mMeta.getVideoCodecMeta().getSize().getHeight();
	}

	public float getVideoDecodeFramesPerSecond() {
		return mPlaying ? mFrameRate : 0;
	}

	public float getVideoOutputFramesPerSecond() {
		return getVideoDecodeFramesPerSecond();
	}

	public long getVideoCachedBytes() {
		return bytes(mVideoQueue);
	}

	public long getAudioCachedBytes() {
		return bytes(mAudioQueue);
	}

	private static long bytes(ArrayDeque<Packet> queue) {
		return queue.stream().mapToLong(packet -> packet.getData().remaining()).sum();
	}

	public long getVideoCachedDuration() {
		return duration(mVideoQueue);
	}

	public long getAudioCachedDuration() {
		return duration(mAudioQueue);
	}

	private static long duration(ArrayDeque<Packet> queue) {
		return (long) (queue.stream().mapToDouble(Packet::getDurationD).sum() * 1000);
	}

	public long getVideoCachedPackets() {
		return mVideoQueue.size();
	}

	public long getAudioCachedPackets() {
		return mAudioQueue.size();
	}

	public void _setMute(int mute) {
	}

	public void setSavePath(String path) {
		mSavePath = path;
	}

	public void record(int start) {
		try {
			if (start == 1) {
				mRecordChannel = NIOUtils.writableChannel(file(".mp4"));
				mMuxer = MP4Muxer.createMP4MuxerToChannel(mRecordChannel);
			} else if (mMuxer != null) {
				mMuxer.finish();
				mRecordChannel.close();
				mMuxer = null;
				mRecordTrack = null;
			}
		} catch (IOException e) {
			error();
		}
	}

	public boolean isRecording() {
		return mMuxer != null;
	}

	public void snapshot() {
		try {
			AWTUtil.savePicture(FrameGrab.getFrameAtSec(new File(mPath), mPosition / 1000.0), "png", file(".png"));
		} catch (Exception e) {
			error();
		}
	}

	private File file(String extension) {
		return new File(mSavePath, System.currentTimeMillis() + extension);
	}
}
