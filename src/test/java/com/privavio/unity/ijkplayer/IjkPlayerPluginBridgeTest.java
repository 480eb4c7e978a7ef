package com.privavio.unity.ijkplayer;

import static com.privavio.unity.ijkplayer.IjkPlayerPluginBridge.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IjkPlayerPluginBridgeTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private IjkPlayerPluginBridge mBridge;
	private String mVideo;
	private File mSave;

	@Before
	public void setUp() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mBridge = new IjkPlayerPluginBridge();
		File video = mFolder.newFile("video.mp4");
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(video, 25);
		for (int i = 0; i < 50; i++)
			encoder.encodeImage(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB));
		encoder.finish();
		mVideo = video.getPath();
		mSave = mFolder.newFolder("save");
	}

	private void load(String path) {
		mBridge.load(path);
		play(0);
	}

	private void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void createdAsUnityCreatesIt() {
		assertSame(UnityPlayer.currentActivity, mBridge.mContext);
		assertEquals(0, mBridge.getState());
		assertEquals(0, mBridge.updateTexture());
	}

	@Test
	public void loadPreparesTheVideo() {
		mBridge.load(mVideo);
		mBridge.start();
		assertEquals(0, mBridge.getState());
		play(0);
		assertEquals(1, mBridge.getState());
		assertEquals(64, mBridge.getVideoWidth());
		assertEquals(48, mBridge.getVideoHeight());
		assertEquals(2000, mBridge.getDuration());
	}

	@Test
	public void missingFileGivesErrorAndIgnoresStart() {
		load(mSave + "/missing.mp4");
		assertEquals(-1, mBridge.getState());
		mBridge.start();
		assertEquals(-1, mBridge.getState());
		assertFalse(mBridge.isPlaying());
	}

	@Test
	public void playPauseStopReset() {
		load(mVideo);
		mBridge.start();
		play(500);
		assertEquals(2, mBridge.getState());
		assertTrue(mBridge.isPlaying());
		long position = mBridge.getCurrentPosition();
		assertTrue(position >= 480);
		mBridge.pause();
		play(500);
		assertEquals(3, mBridge.getState());
		assertEquals(position, mBridge.getCurrentPosition());
		mBridge.stop();
		assertEquals(4, mBridge.getState());
		assertEquals(0, mBridge.getCurrentPosition());
		mBridge.reset();
		assertEquals(0, mBridge.getState());
		assertEquals(0, mBridge.getDuration());
	}

	@Test
	public void playsToTheEnd() {
		load(mVideo);
		mBridge.start();
		play(1000);
		assertTrue(mBridge.getPercent() > 0);
		play(1500);
		assertEquals(5, mBridge.getState());
		assertEquals(100, mBridge.getPercent());
		mBridge.start();
		assertEquals(5, mBridge.getState());
	}

	@Test
	public void updateTextureKeepsItsTextureUntilTheNextLoad() {
		load(mVideo);
		mBridge.start();
		play(0);
		int texture = mBridge.updateTexture();
		assertTrue(texture > 0);
		assertEquals(texture, mBridge.updateTexture());
		load(mVideo);
		assertNotEquals(texture, mBridge.updateTexture());
		play(2500);
		assertEquals(1, mBridge.getState());
	}

	@Test
	public void framesRaiseTheFlagAndUpdateTextureClearsIt() {
		load(mVideo);
		mBridge.start();
		play(0);
		assertTrue(mBridge.isFrameUpdated());
		mBridge.updateTexture();
		assertFalse(mBridge.isFrameUpdated());
		mBridge.setFrameUpdated(true);
		assertTrue(mBridge.isFrameUpdated());
	}

	@Test
	public void seekMovesThePosition() {
		load(mVideo);
		mBridge.seekToPosition(1000);
		assertEquals(1000, mBridge.getCurrentPosition());
		mBridge.start();
		play(500);
		assertTrue(mBridge.getCurrentPosition() >= 1480);
	}

	@Test
	public void muteKeepsPlaying() {
		load(mVideo);
		mBridge.start();
		mBridge.setMute(1);
		play(500);
		mBridge.setMute(0);
		assertTrue(mBridge.isPlaying());
	}

	@Test
	public void recordsThePartPlayedIntoTheSavePathAcrossLoads() throws Exception {
		load(mVideo);
		mBridge.setRecordSavePath(mSave.getPath());
		load(mVideo);
		mBridge.start();
		mBridge.record(1);
		assertTrue(mBridge.isRecording());
		play(990);
		mBridge.record(0);
		assertFalse(mBridge.isRecording());
		File recording = mSave.listFiles()[0];
		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(recording));
		assertEquals(25, demuxer.getVideoTrack().getMeta().getTotalFrames());
	}

	@Test
	public void takePhotoWritesAPngOfTheVideosSize() throws Exception {
		load(mVideo);
		mBridge.setRecordSavePath(mSave.getPath());
		mBridge.takePhoto();
		BufferedImage photo = ImageIO.read(mSave.listFiles()[0]);
		assertEquals(64, photo.getWidth());
		assertEquals(48, photo.getHeight());
	}

	@Test
	public void propertiesComeFromThePlayerAndOtherIdsGiveZero() {
		load(mVideo);
		assertEquals(5, mBridge.getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_PACKETS));
		assertEquals(200, mBridge.getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_DURATION));
		assertTrue(mBridge.getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_BYTES) > 0);
		assertEquals(0, mBridge.getPropertyLong(FFP_PROP_INT64_AUDIO_CACHED_PACKETS));
		assertEquals(0, mBridge.getPropertyFloat(FFP_PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND), 0);
		mBridge.start();
		assertEquals(25, mBridge.getPropertyFloat(FFP_PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND), 0);
		assertEquals(0, mBridge.getPropertyLong(1));
		assertEquals(0, mBridge.getPropertyFloat(FFP_PROP_INT64_VIDEO_CACHED_PACKETS), 0);
	}

	@Test
	public void minFramesTakesEffectAtTheNextLoad() {
		load(mVideo);
		mBridge.setMinFrames(3);
		assertEquals(5, mBridge.getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_PACKETS));
		load(mVideo);
		assertEquals(3, mBridge.getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_PACKETS));
	}
}
