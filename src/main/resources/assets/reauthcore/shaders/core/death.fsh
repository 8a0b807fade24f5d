#version 150

// The frame at death, darkened toward the ink, gives way to the live frame after respawning.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform float Back;
uniform vec3 Ink;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 died = mix(texture(Sampler0, texCoord).rgb, Ink, 0.5);
    float mend = clamp(Back / 2.2, 0.0, 1.0);
    fragColor = vec4(mix(died, texture(Sampler1, texCoord).rgb, mend), 1.0);
}
