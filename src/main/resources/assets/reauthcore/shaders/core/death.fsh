#version 150
// Blank pass-through placeholder: the death scene's own shader is not shipped.
uniform sampler2D Sampler0;
in vec2 texCoord;
out vec4 fragColor;
void main() { fragColor = texture(Sampler0, texCoord); }
