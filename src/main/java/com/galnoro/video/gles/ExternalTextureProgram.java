/*
 * Draws one external OES texture, the kind a SurfaceTexture fills, across the whole viewport as a
 * two-triangle strip. The constructor compiles and links both shaders, copies the quad's vertices
 * into a direct buffer, and looks up the attribute and uniform locations that draw feeds later.
 * createTexture makes a texture name for a SurfaceTexture to fill, and draw samples that texture
 * through the caller's transform matrix. Every GL call here needs the same context current, from
 * construction through each draw.
 */
package com.galnoro.video.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (what a camera SurfaceTexture fills) over the whole viewport.
 * </p>
 * Made and used with an EglCore's context current; the program and textures die with the context.
 */
public class ExternalTextureProgram {
    /**
     * The matrix moves each corner's s, t into texture space, so a flipped or cropped frame is
     * handled here and not in the quad; only x and y of the product are used.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * An external texture can only be sampled through samplerExternalOES, and that type needs this
     * extension line first.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    /**
     * The full frame as a triangle strip: x, y, then s, t for each corner.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    private static final int FLOATS_PER_VERTEX = 4;
    /**
     * Byte stride of one vertex: 4 floats of 4 bytes each gives 16, so each attribute skips over
     * the other pair.
     */
    private static final int STRIDE = FLOATS_PER_VERTEX * 4;

    private final FloatBuffer mQuad;
    private final int mProgram;
    private final int maPosition;
    private final int maTexCoord;
    private final int muTexMatrix;

    public ExternalTextureProgram() {
        // GL reads the vertices from native memory, so the buffer is direct and in the platform's
        // byte order; 16 floats take 64 bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put leaves the position at the end, so the buffer is rewound to the first float.
        mQuad.put(QUAD).position(0);

        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        mProgram = GLES20.glCreateProgram();
        if (mProgram == 0) {
            throw new RuntimeException("glCreateProgram failed");
        }
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        // The info log is read before the program is deleted, because the log goes away with the
        // program.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(mProgram);
            GLES20.glDeleteProgram(mProgram);
            throw new RuntimeException("program link failed: " + log);
        }
        // The linked program keeps them; deleting now frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        // A location stays -1 if the linked program has no active variable of that name, and draw
        // then feeds nothing to it.
        maPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTexCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        muTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
    }

    /**
     * Makes an external texture for a SurfaceTexture to fill.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        // glGetError returns one pending error, which may come from an earlier call on this
        // context and not only from the setup above.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("external texture setup: GL error 0x"
                    + Integer.toHexString(error));
        }
        return textures[0];
    }

    /**
     * Draws the texture into the current viewport; texMatrix maps the quad's s, t to the
     * texture, as SurfaceTexture.getTransformMatrix gives it.
     */
    public void draw(float[] texMatrix, int textureId) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(muTexMatrix, 1, false, texMatrix, 0);

        // One buffer feeds both attributes: read from float 0 it gives x, y, and from float 2 (8
        // bytes in) it gives s, t, with each next pair 16 bytes further on.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(maPosition, 2, GLES20.GL_FLOAT, false, STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(maPosition);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(maTexCoord, 2, GLES20.GL_FLOAT, false, STRIDE, mQuad);
        GLES20.glEnableVertexAttribArray(maTexCoord);

        // 16 floats at 4 per vertex draws 4 vertices, which the strip makes into two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, QUAD.length / FLOATS_PER_VERTEX);

        // Unbinding leaves no program, enabled arrays or texture set for other drawing on this
        // context.
        GLES20.glDisableVertexAttribArray(maPosition);
        GLES20.glDisableVertexAttribArray(maTexCoord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader failed for type " + type);
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 is GL_FALSE; the log is read before the shader is deleted.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader " + type + " compile failed: " + log);
        }
        return shader;
    }
}
