#version 150

// One projected light: a cone from LightSource (radius LightSourceRadius) widening to LightRadius
// at LightTarget, lighting the scene surfaces inside it. Positions are relative to the camera;
// the surface position comes from the depth copy through InverseViewProjection. Drawn additively.
uniform sampler2D DepthSampler;
uniform mat4 InverseViewProjection;
uniform vec3 LightSource;
uniform vec3 LightTarget;
uniform vec3 LightColor;
uniform float LightRadius;
uniform float LightSourceRadius;
uniform float LightIntensity;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(DepthSampler, texCoord).r;
    if (depth >= 1.0) {
        discard;
    }
    vec4 world = InverseViewProjection * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    vec3 surface = world.xyz / world.w;

    vec3 axis = LightTarget - LightSource;
    float span = max(length(axis), 0.001);
    vec3 direction = axis / span;
    float along = dot(surface - LightSource, direction);
    if (along <= 0.0) {
        discard;
    }
    float coneRadius = mix(LightSourceRadius, LightRadius, clamp(along / span, 0.0, 1.0));
    float offAxis = length(surface - LightSource - direction * along);
    // Full light in the inner third of the cone, fading to nothing at its rim, and fading out
    // within one radius past the target.
    float spot = 1.0 - smoothstep(coneRadius * 0.35, coneRadius, offAxis);
    float reach = 1.0 - smoothstep(span, span + LightRadius, along);
    float light = spot * reach * LightIntensity;
    if (light <= 0.002) {
        discard;
    }
    fragColor = vec4(LightColor * light, 1.0);
}
