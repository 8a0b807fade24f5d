#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 MeshPose;
uniform ivec2 LightUV;

uniform sampler2D Sampler2;

out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * MeshPose * vec4(Position, 1.0);
    vertexColor = Color * texelFetch(Sampler2, LightUV / 16, 0);
    texCoord0 = UV0;
}
