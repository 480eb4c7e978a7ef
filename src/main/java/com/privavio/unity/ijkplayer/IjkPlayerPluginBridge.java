/*
 * Plays a video with an IjkMediaPlayer so a Unity scene can show it as a GL texture. load builds a
 * new player that decodes into a Surface backed by a SurfaceTexture on an external texture. The
 * player's callbacks move mState and store the buffering percent, and onFrameAvailable raises
 * mFrameUpdated. Unity calls updateTexture each frame on its GL thread; it latches the newest
 * frame and, while playing or paused, draws it through an FBO into a plain Texture2D and returns
 * that texture's id. Playback controls, recording, snapshots and statistics go straight to the
 * current player, so load must run before any of them.
 */
package com.privavio.unity.ijkplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkPlayerPluginBridge implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, SurfaceTexture.OnFrameAvailableListener{
	private static final String TAG = IjkPlayerPluginBridge.class.getSimpleName();

	private String mVideoPath;
	private String mRecordPath;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	/**
	 * Set to true by onFrameAvailable and cleared by updateTexture, and both do so while holding
	 * this object's lock.
	 */
	private boolean mFrameUpdated;
	private long mPreFrameUpdated;
	private long mAvailableFrames = 0L;
	private int mPercent;
    /**
     * Reset to identity before every draw, so the video frame fills the FBO with no transform.
     */
    private float[] mMVPMatrix = new float[16];
	/**
	 * Only read when load sets the player options, so a value passed to setMinFrames takes effect
	 * at the next load.
	 */
	private int minFrames = 5;
	private Texture2D mTestTexture;
	/**
	 * Texture that Unity samples. load sets it to null, and the first updateTexture call after
	 * that rebuilds it, with its FBO, at the size the player reports at that moment.
	 */
	private Texture2D mUnityTexture;
	private FBO mFBO;
	public Context mContext;

	/**
	 * External texture that the SurfaceTexture streams decoded frames into. updateTexture then
	 * copies it into mUnityTexture.
	 */
	private Texture2DExt mTexture2DExt;

	/**
	 * State codes that getState returns to the caller. The player callbacks and the playback
	 * methods below move mState between them.
	 */
	private static final int STATE_NOT_READY = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_STOPPED = 4;
	private static final int STATE_END = 5;
	private static final int STATE_ERROR = -1;

	/**
	 * Property keys that getPropertyFloat and getPropertyLong match on. Any other key makes them
	 * return 0.
	 */
	public static int FFP_PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND = 10001;
	public static int FFP_PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND = 10002;
	public static int FFP_PROP_INT64_VIDEO_CACHED_DURATION = 20005;
	public static int FFP_PROP_INT64_AUDIO_CACHED_DURATION = 20006;
	public static int FFP_PROP_INT64_VIDEO_CACHED_BYTES = 20007;
	public static int FFP_PROP_INT64_AUDIO_CACHED_BYTES = 20008;
	public static int FFP_PROP_INT64_VIDEO_CACHED_PACKETS = 20009;
	public static int FFP_PROP_INT64_AUDIO_CACHED_PACKETS = 20010;

	private int mState = STATE_NOT_READY;

	private IjkMediaPlayer mIjkMediaPlayer; 
	private Handler mHandler;

	/**
	 * Needs UnityPlayer.currentActivity to be set, since it becomes the context and supplies the
	 * main looper for mHandler.
	 */
	public IjkPlayerPluginBridge() {
		setContext(UnityPlayer.currentActivity);
		mHandler = new Handler(UnityPlayer.currentActivity.getMainLooper());
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void load(String path){
		Log.d(TAG, "videoPath " + path);

		// The old Surface, SurfaceTexture and player are released before new ones replace them, so
		// each load owns exactly one of each.
		if (mSurface != null) {
			Log.d(TAG, "释放 Surface");
			mSurface.release();
		}

		if (mSurfaceTexture != null) {
			Log.d(TAG, "释放 SurfaceTexture");
			mSurfaceTexture.release();
		}

		mFrameUpdated = false;
		mMVPMatrix = new float[16];
		mVideoPath = path;
		if (mIjkMediaPlayer != null) {
			mIjkMediaPlayer.release();
		}
		mIjkMediaPlayer = new IjkMediaPlayer();
		// The options are set before setDataSource and prepareAsync, so they apply to the stream
		// opened here.
		mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
		mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10000L);

		mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", minFrames);
		mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 100);
		mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "nex-high-water-mark-ms", 500);
		mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 1500);

		mIjkMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mIjkMediaPlayer.setOnPreparedListener(this);
		mIjkMediaPlayer.setOnCompletionListener(this);
		mIjkMediaPlayer.setOnErrorListener(this);
		mIjkMediaPlayer.setSavePath(mRecordPath);

		// Cleared so that the next updateTexture call builds a texture matching the new video.
		mUnityTexture = null;
		mTexture2DExt = new Texture2DExt(UnityPlayer.currentActivity, 0, 0);

		mSurfaceTexture = new SurfaceTexture(mTexture2DExt.getTextureID());
		mSurfaceTexture.setOnFrameAvailableListener(this);

        mSurface = new Surface(mSurfaceTexture);

		try {
			mIjkMediaPlayer.setDataSource(mVideoPath);
			mIjkMediaPlayer.setSurface(mSurface);

			// Returns at once. mState becomes STATE_READY only later, when onPrepared runs.
			mIjkMediaPlayer.prepareAsync();
		}
		catch (IOException e) {
			e.printStackTrace();
			mState = STATE_ERROR;
		}
	}

	public void setMinFrames(int frames){
		Log.d(TAG, "Min Frames = " + frames);
		minFrames = frames;
	}

    public void setMute(int mute){
        if(mIjkMediaPlayer != null)
            mIjkMediaPlayer._setMute(mute);
    }

	public void start() {
		// From NOT_READY, END or ERROR the call does nothing, because the player has no prepared
		// stream to resume.
		if(mState == STATE_READY || mState == STATE_PAUSED ||  mState == STATE_STOPPED) {
			mState = STATE_PLAYING;
			mIjkMediaPlayer.start();
		}
	}

	public void reset() {
		mIjkMediaPlayer.reset();
		mState = STATE_NOT_READY;
	}

	public void pause() {
		mIjkMediaPlayer.pause();
		mState = STATE_PAUSED;
	}

	public void stop() {
		mIjkMediaPlayer.stop();
		mState = STATE_STOPPED;
	}

	public void record(int start) {
		mIjkMediaPlayer.record(start);

		Log.d(TAG, "send scan intent");
	}

	public boolean isRecording(){
		return mIjkMediaPlayer.isRecording();
	}


	/**
	 * Stored as well as passed on, because load applies mRecordPath to every new player it
	 * creates.
	 */
	public void setRecordSavePath(String path) {
		mRecordPath = path;
		mIjkMediaPlayer.setSavePath(path);
	}

	public void takePhoto (){
		mIjkMediaPlayer.snapshot();
	}

	/**
	 * Returns 0 when no player exists yet. Otherwise it latches the latest frame and, only in
	 * PLAYING or PAUSED, renders it into mUnityTexture. In other states it returns the existing
	 * texture id, so Unity keeps showing the last frame drawn.
	 */
	public int updateTexture() {
		if(mIjkMediaPlayer == null) {
			return 0;
		}

		synchronized (IjkPlayerPluginBridge.this) {
			if(mFrameUpdated) {
				mFrameUpdated = false;
			}

			// Update the surface texture.
			mSurfaceTexture.updateTexImage();

			if(mUnityTexture == null){
				mUnityTexture = new Texture2D(UnityPlayer.currentActivity, getVideoWidth(), getVideoHeight());
				mFBO = new FBO(mUnityTexture);
			}
		}

		if(mIjkMediaPlayer != null) {
			if(mState == STATE_PLAYING || mState == STATE_PAUSED) {
				Matrix.setIdentityM(mMVPMatrix, 0);
				// Drawing between FBOBegin and FBOEnd sends the external-texture frame into
				// mUnityTexture and not into the screen.
				mFBO.FBOBegin();

				// 这里一定要把视口大小设置成 VideoSize 大小，全屏绘制，不然游戏可能会变成只有上部分的纹理
				GLES20.glViewport (0, 0, mIjkMediaPlayer.getVideoWidth(), mIjkMediaPlayer.getVideoHeight());
				mTexture2DExt.draw(mMVPMatrix);

				mFBO.FBOEnd();

				// 虽然 UnityPlayer 的 Update 每次都会重新调整视口大小，但为了安全起见，还是重新设置一下视口大小
				Point size = new Point();

				// getRealSize, available from API 17, includes the system decoration areas. Older
				// devices fall back to getSize.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
				}
				else {
					UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getSize(size);
				}

				// 这里我们用的是屏幕大小，因为 VideoSize 可能大于屏幕
				GLES20.glViewport (0, 0, size.x, size.y);
			}

			return mUnityTexture.getTextureID();
		}

		return 0;
	}

	public int getState() {
		return mState;
	}

	public int getVideoWidth(){
		return  mIjkMediaPlayer != null ? mIjkMediaPlayer.getVideoWidth() : 0;
	}

	public int getVideoHeight(){
		return  mIjkMediaPlayer != null ? mIjkMediaPlayer.getVideoHeight() : 0;
	}

	public int getPercent() {
		return mPercent;
	}

	public boolean isFrameUpdated(){
		return mFrameUpdated;
	}

	public void setFrameUpdated(boolean frameUpdated){
		mFrameUpdated = frameUpdated;
	}


	public long getDuration() {
		return mIjkMediaPlayer.getDuration();
	}

	public long getCurrentPosition(){
		return mIjkMediaPlayer.getCurrentPosition();
	}

	public void seekToPosition(long msec) {
		Log.d(TAG, "seekToPosition " + msec);
		mIjkMediaPlayer.seekTo(msec);
	}

	public boolean isPlaying() {
		return mIjkMediaPlayer.isPlaying();
	}

	/**------- 回调函数 -------*/
	@Override
	public void onPrepared(IMediaPlayer iMediaPlayer) {
		// The buffering listener is attached only once the stream is prepared, and mPercent starts
		// again from 0 for the new stream.
		mState = STATE_READY;
		mPercent = 0;
		iMediaPlayer.setOnBufferingUpdateListener(this);
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
		mPercent = percent;
	}

	@Override
	public void onCompletion(IMediaPlayer iMediaPlayer) {
		Log.d(TAG, "onCompletion");
		mState = STATE_END;
	}

	@Override
	public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
		// Sets STATE_ERROR. Returning true reports the error as handled, so the player does not
		// go on to onCompletion.
		mState = STATE_ERROR;
		return true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Runs on whatever thread the SurfaceTexture uses for its callbacks. The lock keeps this
		// write apart from the read and clear in updateTexture.
		synchronized (this) {
			mFrameUpdated = true;
		}
	}
	/**------- 回调函数 -------*/

	public float getPropertyFloat(int property) {
		// Only the two frame-rate keys are recognised here. The cached-data keys belong to
		// getPropertyLong.
		if (property == FFP_PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND) {
			return  mIjkMediaPlayer.getVideoDecodeFramesPerSecond();
		} else if (property == FFP_PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND) {
			return  mIjkMediaPlayer.getVideoOutputFramesPerSecond();
		}
		return 0.0f;
	}

	public long getPropertyLong(int property) {
		// Each key maps to one player getter. For example, FFP_PROP_INT64_VIDEO_CACHED_BYTES
		// returns getVideoCachedBytes().
		if(property == FFP_PROP_INT64_AUDIO_CACHED_BYTES)
		{
			return mIjkMediaPlayer.getAudioCachedBytes();
		}
		else if(property == FFP_PROP_INT64_AUDIO_CACHED_DURATION) {
			return mIjkMediaPlayer.getAudioCachedDuration();
		}
		else if(property == FFP_PROP_INT64_AUDIO_CACHED_PACKETS) {
			return mIjkMediaPlayer.getAudioCachedPackets();
		}
		else if(property == FFP_PROP_INT64_VIDEO_CACHED_BYTES) {
			return mIjkMediaPlayer.getVideoCachedBytes();
		}
		else if(property == FFP_PROP_INT64_VIDEO_CACHED_DURATION) {
			return mIjkMediaPlayer.getVideoCachedDuration();
		}
		else if(property == FFP_PROP_INT64_VIDEO_CACHED_PACKETS) {
			return mIjkMediaPlayer.getVideoCachedPackets();
		}

		return 0;
	}


	/**
	 * Logs the first pending GL error and throws a RuntimeException, so no GL error after op goes
	 * unnoticed.
	 */
	private void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}


	/**
	 * Feeds a file from the app's assets to the player as an IMediaDataSource.
	 */
	class AssetsDataSource implements IMediaDataSource {
		private AssetFileDescriptor mAssetFileDescriptor;
		private InputStream mIs;
		public AssetsDataSource(String fileName){
			try {
				// If the asset cannot be opened, the stack trace is printed and mIs stays null, so
				// readAt reports -1 (end of data).
				mAssetFileDescriptor = mContext.getAssets().openFd(fileName);
				mIs = mAssetFileDescriptor.createInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
			if(mIs != null)
				return mIs.read(buffer, offset, size);
			else
				return -1;
		}

		@Override
		public long getSize() throws IOException {
			return mIs.available();
		}

		@Override
		public void close() throws IOException {
			mIs.close();
			// The stream is closed before the descriptor it was created from.
			mAssetFileDescriptor.close();
		}
	}

}
