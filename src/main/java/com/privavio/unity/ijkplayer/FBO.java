package com.privavio.unity.ijkplayer;

import android.opengl.GLES20;

public class FBO {
	private final int[] mFramebuffer = new int[1];

	public FBO(Texture2D texture) {
		GLES20.glGenFramebuffers(1, mFramebuffer, 0);
		FBOBegin();
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getTextureID(), 0);
		FBOEnd();
	}

	public void FBOBegin() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer[0]);
	}

	public void FBOEnd() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
}
