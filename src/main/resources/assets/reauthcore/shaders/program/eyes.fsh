#version 150
// Blank pass-through placeholder: the eye damage's own shader is not shipped.
uniform sampler2D DiffuseSampler;
in vec2 texCoord;
out vec4 fragColor;
void main() { fragColor = texture(DiffuseSampler, texCoord); }
