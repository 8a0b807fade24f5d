#version 150

// Each eye's half of the screen darkens with its damage.
uniform sampler2D DiffuseSampler;
uniform float LeftEye;
uniform float RightEye;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float damage = texCoord.x < 0.5 ? LeftEye : RightEye;
    fragColor = vec4(texture(DiffuseSampler, texCoord).rgb * (1.0 - damage), 1.0);
}
