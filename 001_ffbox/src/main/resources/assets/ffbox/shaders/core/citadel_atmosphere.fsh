#version 150

// Citadel red phase: a red light added over the terrain (every pixel the depth copy shows
// geometry on); the sky is left to the sky renderer. Drawn additively, scaled by Intensity.
uniform sampler2D DepthSampler;
uniform float Intensity;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    if (depth >= 1.0) {
        discard;
    }
    fragColor = vec4(vec3(0.42, 0.05, 0.03) * clamp(Intensity, 0.0, 1.0), 1.0);
}
