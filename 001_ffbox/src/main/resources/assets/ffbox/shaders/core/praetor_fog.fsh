#version 150

// PRAETOR gas fog: the orange-brown gas colour laid over the scene by distance. The distance comes
// from the depth copy through InverseProjection; at Visibility blocks (and on the sky) the fog is
// as thick as Density allows. Drawn with ordinary alpha blending.
uniform sampler2D DepthSampler;
uniform mat4 InverseProjection;
uniform float Visibility;
uniform float Density;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    vec4 view = InverseProjection * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    float viewDistance = length(view.xyz / view.w);
    float fog = smoothstep(0.0, max(Visibility, 1.0), viewDistance) * clamp(Density, 0.0, 1.0);
    fragColor = vec4(0.66, 0.38, 0.15, fog);
}
