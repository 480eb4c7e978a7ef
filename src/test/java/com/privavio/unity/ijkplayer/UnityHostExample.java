package com.privavio.unity.ijkplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Does Unity's part: -Dvideo=PATH.mp4 -Dsave=DIR, one Unity frame every 33 ms of the looper's clock. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		File save = new File(System.getProperty("save"));
		save.mkdirs();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		IjkPlayerPluginBridge bridge = new IjkPlayerPluginBridge();
		bridge.setMinFrames(3);
		bridge.load(System.getProperty("video"));
		bridge.setRecordSavePath(save.getPath());
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (bridge.getState() == 0)
			looper.idleFor(Duration.ofMillis(33));
		bridge.start();
		bridge.setMute(1);
		int texture = 0;
		for (int frame = 1; bridge.getState() == 2; frame++) {
			looper.idleFor(Duration.ofMillis(33));
			if (bridge.isFrameUpdated())
				texture = bridge.updateTexture();
			if (frame % 30 == 0)
				System.out.println("state " + bridge.getState() + ", " + bridge.getCurrentPosition() + " / " + bridge.getDuration()
						+ " ms, " + bridge.getVideoWidth() + " x " + bridge.getVideoHeight() + ", texture " + texture
						+ ", buffered " + bridge.getPercent() + "%, "
						+ bridge.getPropertyFloat(IjkPlayerPluginBridge.FFP_PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND) + " fps, "
						+ bridge.getPropertyLong(IjkPlayerPluginBridge.FFP_PROP_INT64_VIDEO_CACHED_PACKETS) + " video packets cached");
			if (frame == 30) {
				bridge.record(1);
				bridge.takePhoto();
			}
			if (frame == 60)
				bridge.record(0);
			if (frame == 75) {
				bridge.pause();
				bridge.seekToPosition(1000);
				bridge.start();
			}
			if (frame == 90) {
				bridge.stop();
				bridge.start();
			}
		}
		if (bridge.isRecording())
			bridge.record(0);
		System.out.println("state " + bridge.getState());
		bridge.reset();
		System.out.println("reset: state " + bridge.getState());
		for (File file : save.listFiles())
			System.out.println(file);
	}
}
