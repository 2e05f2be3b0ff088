/*
 * Draws one planar YUV frame as a full-screen quad with OpenGL ES 2.0. setup compiles and links
 * the shaders, looks up their attribute and uniform locations, and builds the vertex buffers.
 * updateTextures uploads the Y, U and V planes into three single-channel textures, and draw
 * samples them and converts to RGB in the fragment shader. All of these issue GL calls, so they
 * must run on the thread that owns the current GL context, with setup first. draw and
 * updateTextures are synchronized on the drawer.
 */
package com.solvodor.lib.media.soft_codec;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import static android.opengl.GLES20.*;

class YuvDrawer {
    /**
     * Passes the clip-space position through and hands the texture coordinate to the fragment
     * shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\nattribute vec2 a_texCoord;\nvarying vec2 tc;\nvoid main() {\ngl_Position = vPosition;\ntc = a_texCoord;\n}\n";

    /**
     * Samples the red channel of each plane, subtracts 16/255 from luma and 128/255 from both
     * chroma values, then mixes them into RGB with alpha forced to 1.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\nuniform sampler2D tex_y;\nuniform sampler2D tex_u;\nuniform sampler2D tex_v;\nvarying vec2 tc;\nvoid main() {\nvec4 c = vec4((texture2D(tex_y, tc).r - 16./255.) * 1.164);\nvec4 U = vec4(texture2D(tex_u, tc).r - 128./255.);\nvec4 V = vec4(texture2D(tex_v, tc).r - 128./255.);\nc += V * vec4(1.596, -0.813, 0, 0);\nc += U * vec4(0, -0.392, 2.017, 0);\nc.a = 1.0;\ngl_FragColor = c;\n}\n";

    private boolean initialized = false;
    private int program;

    private int positionHandle;

    private int texYHandle;
    private int texUHandle;
    private int texVHandle;
    private int texCoordHandle;

    private int yTexture;
    private int uTexture;
    private int vTexture;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private IntBuffer indexBuffer;

    /**
     * Corners of clip space as x,y pairs in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static float[] vertexCoords = {
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,
    };

    private static int[] drawIndices = {0, 1, 2, 0, 2, 3};

    // texture coordinates
    private static float[] textureCoords = {
            0.0f, 1.0f, 1.0f, 1.0f,
            0.0f, 0.0f, 1.0f, 0.0f};

    /**
     * On any compile or link failure this returns before createBuffers, leaving vertexBuffer null
     * so draw refuses to run.
     */
    public void setup() {
        program = linkProgram(loadShader(GL_VERTEX_SHADER, VERTEX_SHADER),
                loadShader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        if (program <= 0) {
            Log.e("square", "create: mProgram <= 0");
            return;
        }
        positionHandle = glGetAttribLocation(program, "vPosition");
        texCoordHandle = glGetAttribLocation(program, "a_texCoord");
        texYHandle = glGetUniformLocation(program, "tex_y");
        texUHandle = glGetUniformLocation(program, "tex_u");
        texVHandle = glGetUniformLocation(program, "tex_v");
        checkGlError("get pointer");
        createBuffers();
        initialized = true;
    }

    private void createBuffers() {
        // Direct, native-order buffers are needed because glVertexAttribPointer reads the client
        // array from native memory; 4 is the byte size of a float or int.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexCoords);
        vertexBuffer.position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(textureCoords);
        texCoordBuffer.position(0);

        indexBuffer = ByteBuffer.allocateDirect(drawIndices.length * 4)
                .order(ByteOrder.nativeOrder()).asIntBuffer().put(drawIndices);
        indexBuffer.position(0);
    }

    /**
     * Returns 0 on failure, which setup treats as no program.
     */
    private int linkProgram(int vs, int fs) {
        if (vs <= 0 || fs <= 0) {
            Log.e("square", "create: vsh or fsh error");
            return 0;
        }

        int prog = glCreateProgram();
        glAttachShader(prog, vs);
        glAttachShader(prog, fs);
        glLinkProgram(prog);
        int[] status = new int[1];
        glGetProgramiv(prog, GL_LINK_STATUS, status, 0);
        if (status[0] != GL_TRUE) {
            Log.e("square", "create: glCreateProgram error "
                    + GLES20.glGetProgramInfoLog(prog));
            return 0;
        }
        checkGlError("createProgram");
        return prog;
    }

    /**
     * A compile failure is logged with the shader info log, and the result then fails the link
     * step in linkProgram.
     */
    private int loadShader(int type, String shaderCode) {
        int shader = glCreateShader(type);
        glShaderSource(shader, shaderCode);
        glCompileShader(shader);
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        String typeString = type == GL_VERTEX_SHADER ? "GL_VERTEX_SHADER"
                : "GL_FRAGMENT_SHADER";
        if (status[0] != GL_TRUE) {
            // Failed, print the log.
            Log.e("square", "loadShader " + typeString + " err : "
                    + glGetShaderInfoLog(shader));
            glDeleteShader(shader);
        }
        checkGlError("loadShader");
        return shader;
    }

    public synchronized void draw() {
        // A null vertex buffer means setup did not complete.
        if (vertexBuffer == null) {
            Log.e("square", "draw: mVertecesBuffer == null");
            return;
        }

        glUseProgram(program);

        // Two floats per vertex, so the stride is 2 * 4 = 8 bytes.
        glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 2 * 4,
                vertexBuffer);
        glEnableVertexAttribArray(positionHandle);

        glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false,
                2 * 4, texCoordBuffer);
        glEnableVertexAttribArray(texCoordHandle);

        // Y, U and V are bound to texture units 0, 1 and 2, and each sampler uniform is set to the
        // matching unit number.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, yTexture);
        glUniform1i(texYHandle, 0);

        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, uTexture);
        glUniform1i(texUHandle, 1);

        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, vTexture);
        glUniform1i(texVHandle, 2);

        // Four strip vertices form two triangles covering the whole viewport; the texture
        // coordinates map the bottom-left corner to t = 1, so the first row of the uploaded plane
        // appears at the top.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glFlush();
    }

    public synchronized void updateTextures(ByteBuffer bufferY,
                                            ByteBuffer bufferU, ByteBuffer bufferV, int width, int height) {

        // Chroma planes are half size in each dimension with integer division, so 1280x720 gives
        // two 640x360 planes and an odd width of 855 gives 427.
        yTexture = uploadTexture(yTexture, bufferY, width, height);
        uTexture = uploadTexture(uTexture, bufferU, width / 2, height / 2);
        vTexture = uploadTexture(vTexture, bufferV, width / 2, height / 2);
    }

    private int uploadTexture(int texture, ByteBuffer buf, int width,
                              int height) {

        // A texture name of 0 means none has been generated yet; later frames reuse the name and
        // only re-specify its contents and size.
        if (texture == 0) {
            int[] textures = new int[1];
            glGenTextures(1, textures, 0);
            texture = textures[0];
        }

        glBindTexture(GL_TEXTURE_2D, texture);
        // Rows are tightly packed: a chroma width such as 427 is no multiple of the default 4.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        // Each plane is one byte per texel, so GL_LUMINANCE puts the value in the red channel the
        // shader samples.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height, 0,
                GL_LUMINANCE, GL_UNSIGNED_BYTE, buf);

        // No mipmaps are generated, so the minifying filter must not need them.
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        // Clamping to the edge lets textures whose sizes are not powers of two be complete in
        // OpenGL ES 2.0.
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        return texture;
    }

    private void checkGlError(String op) {
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            Log.e("square", op + " checkGLError: " + error);
        }
    }
}
