#version 100
// Passes the frame quad through and maps it to texture coordinates (SharpenShaderProgram).
attribute vec4 aFramePosition;
varying vec2 vTexSamplingCoord;
void main() {
    gl_Position = aFramePosition;
    vTexSamplingCoord = aFramePosition.xy * 0.5 + 0.5;
}
