#version 150

// A full-screen pass: the quad's corners come in clip space, with UVs 0..1 across the screen.
in vec3 Position;
in vec2 UV0;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord = UV0;
}
