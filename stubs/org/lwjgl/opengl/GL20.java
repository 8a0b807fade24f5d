// Stand-in for LWJGL's GL20 (org.lwjgl.opengl): a context that answers as a working GPU (see GL11): every shader compiles and links.
package org.lwjgl.opengl;

import java.nio.FloatBuffer;

public class GL20 extends GL15 {
  public static final int GL_MAX_TEXTURE_IMAGE_UNITS = 0x8872;
  public static final int GL_FRAGMENT_SHADER = 0x8B30;
  public static final int GL_VERTEX_SHADER = 0x8B31;
  public static final int GL_COMPILE_STATUS = 0x8B81;
  public static final int GL_LINK_STATUS = 0x8B82;
  public static final int GL_CURRENT_PROGRAM = 0x8B8D;


  public static void glAttachShader(int program, int shader) {}
  public static void glCompileShader(int shader) {}
  public static int glCreateProgram() { return next(); }
  public static int glCreateShader(int type) { return next(); }
  public static void glDeleteProgram(int program) {}
  public static void glDeleteShader(int shader) {}
  public static void glDetachShader(int program, int shader) {}
  public static String glGetProgramInfoLog(int program) { return ""; }
  /**
   * Every program reads as linked whatever its shaders hold; other names read 0.
   */
  public static int glGetProgrami(int program, int pname) { return pname == GL_LINK_STATUS ? GL_TRUE : 0; }
  public static String glGetShaderInfoLog(int shader) { return ""; }
  public static int glGetShaderi(int shader, int pname) { return pname == GL_COMPILE_STATUS ? GL_TRUE : 0; }
  /**
   * Always -1, which GL gives only for inactive uniform names, so no uniform is ever located.
   */
  public static int glGetUniformLocation(int program, CharSequence name) { return -1; }
  public static void glLinkProgram(int program) {}
  public static void glShaderSource(int shader, CharSequence string) {}
  public static void glUniform1f(int location, float v0) {}
  public static void glUniform1i(int location, int v0) {}
  public static void glUniform2f(int location, float v0, float v1) {}
  public static void glUniform3f(int location, float v0, float v1, float v2) {}
  public static void glUniform4f(int location, float v0, float v1, float v2, float v3) {}
  public static void glUniform4fv(int location, float[] value) {}
  public static void glUniformMatrix4fv(int location, boolean transpose, FloatBuffer value) {}
  public static void glUseProgram(int program) { STATE.put(GL_CURRENT_PROGRAM, program); }
}
