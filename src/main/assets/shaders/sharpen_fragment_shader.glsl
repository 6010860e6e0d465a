#version 100
// Unsharp mask over the 4 direct neighbours of each texel (SharpenShaderProgram).
precision mediump float;
uniform sampler2D uTexSampler;
uniform float uWidth;
uniform float uHeight;
varying vec2 vTexSamplingCoord;

void main() {
    vec2 step = vec2(1.0 / uWidth, 1.0 / uHeight);
    vec4 center = texture2D(uTexSampler, vTexSamplingCoord);
    vec4 sum = texture2D(uTexSampler, vTexSamplingCoord + vec2(step.x, 0.0))
        + texture2D(uTexSampler, vTexSamplingCoord - vec2(step.x, 0.0))
        + texture2D(uTexSampler, vTexSamplingCoord + vec2(0.0, step.y))
        + texture2D(uTexSampler, vTexSamplingCoord - vec2(0.0, step.y));
    gl_FragColor = vec4(clamp(center.rgb * 5.0 - sum.rgb, 0.0, 1.0), center.a);
}
