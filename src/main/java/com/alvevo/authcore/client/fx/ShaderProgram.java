package com.alvevo.authcore.client.fx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

// One full-screen FX program: the shared vertex stage below plus a fragment
// stage read from the mod's assets. Every pass draws a single triangle of 3
// vertices from an empty VAO, so positions come from gl_VertexID alone.
final class ShaderProgram {
    /** Fragment sources live here, one file per program name: {@code <name>.fsh}. */
    private static final String ROOT = "/assets/reauthcore/shaders/fx/";

    /**
     * Vertex ids 0, 1, 2 give (-1,-1), (3,-1), (-1,3): one triangle that covers the screen.
     * texCoord runs 0..1 across the visible part.
     */
    private static final String VERTEX = """
            #version 150
            out vec2 texCoord;
            void main() {
                vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                texCoord = p;
                gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }
            """;

    public final int id;
    private final Map<String, Integer> locations = new HashMap<>();

    private ShaderProgram(int id) {
        this.id = id;
    }

    /** The fragment source for {@code name}; throws when the file is not in the assets. */
    static String readSource(String name) throws IOException {
        try (InputStream in = ShaderProgram.class.getResourceAsStream(ROOT + name + ".fsh")) {
            if (in == null) {
                throw new IOException("missing " + ROOT + name + ".fsh");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Compiles and links; a compile or link error throws with the driver's log as message. */
    static ShaderProgram compile(String name, String fragmentSource) {
        int vertex = shader(GL20.GL_VERTEX_SHADER, VERTEX, name + " (vertex)");
        int fragment;
        try {
            fragment = shader(GL20.GL_FRAGMENT_SHADER, fragmentSource, name);
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vertex);
            throw e;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glLinkProgram(program);
        // The stages are no longer needed once linked; deleting them now frees them with the
        // program.
        GL20.glDetachShader(program, vertex);
        GL20.glDetachShader(program, fragment);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException(name + ": link failed: " + log.trim());
        }
        return new ShaderProgram(program);
    }

    /** Uniform location, looked up once per name; -1 when the program has no such uniform. */
    int location(String uniform) {
        return locations.computeIfAbsent(uniform, u -> GL20.glGetUniformLocation(id, u));
    }

    void close() {
        GL20.glDeleteProgram(id);
        locations.clear();
    }

    private static int shader(int type, String source, String what) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException(what + ": compile failed: " + log.trim());
        }
        return shader;
    }
}
