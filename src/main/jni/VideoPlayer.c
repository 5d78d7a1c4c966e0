#include <jni.h>
#include <EGL/egl.h>
#include <GLES2/gl2.h>
#include <GLES2/gl2ext.h>

static const char *vertexSource =
        "attribute vec2 position; varying vec2 uv;"
        "void main() { uv = position * 0.5 + 0.5; gl_Position = vec4(position, 0.0, 1.0); }";

static const char *fragmentSource =
        "#extension GL_OES_EGL_image_external : require\n"
        "precision mediump float; uniform samplerExternalOES videoTexture; varying vec2 uv;"
        "void main() { gl_FragColor = texture2D(videoTexture, uv); }";

static const GLfloat quad[] = {-1, -1, 1, -1, -1, 1, 1, 1};

// GL objects belong to the context that made them, so the program is made again in a new one.
static GLuint program = 0;
static EGLContext programContext = EGL_NO_CONTEXT;

static GLuint compileShader(GLenum type, const char *source) {
    GLuint shader = glCreateShader(type);
    glShaderSource(shader, 1, &source, NULL);
    glCompileShader(shader);
    return shader;
}

JNIEXPORT jint JNICALL
Java_com_jalvolix_videoplayer_VideoPlayer_initVideoTexture(JNIEnv *env, jobject thiz) {
    GLuint textureId;
    glGenTextures(1, &textureId);
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    return textureId;
}

JNIEXPORT jint JNICALL
Java_com_jalvolix_videoplayer_VideoPlayer_initFBO(JNIEnv *env, jobject thiz, jint destTexId) {
    GLuint fboId;
    glGenFramebuffers(1, &fboId);
    glBindFramebuffer(GL_FRAMEBUFFER, fboId);
    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, destTexId, 0);
    glBindFramebuffer(GL_FRAMEBUFFER, 0);
    return fboId;
}

JNIEXPORT void JNICALL
Java_com_jalvolix_videoplayer_VideoPlayer_copyTexture(JNIEnv *env, jobject thiz, jint fboId, jint textureId,
        jint width, jint height) {
    if (programContext != eglGetCurrentContext()) {
        program = glCreateProgram();
        glAttachShader(program, compileShader(GL_VERTEX_SHADER, vertexSource));
        glAttachShader(program, compileShader(GL_FRAGMENT_SHADER, fragmentSource));
        glBindAttribLocation(program, 0, "position");
        glLinkProgram(program);
        programContext = eglGetCurrentContext();
    }
    glBindFramebuffer(GL_FRAMEBUFFER, fboId);
    glViewport(0, 0, width, height);
    glUseProgram(program);
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
    glVertexAttribPointer(0, 2, GL_FLOAT, GL_FALSE, 0, quad);
    glEnableVertexAttribArray(0);
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    glDisableVertexAttribArray(0);
    glBindFramebuffer(GL_FRAMEBUFFER, 0);
}
