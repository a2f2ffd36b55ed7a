// Dome renderer for video frames (external texture), with gamma correction.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES unifTexture;
uniform float unifGamma;
varying vec2 varyTextureCoordinate;

void main() {
    vec4 color = texture2D(unifTexture, varyTextureCoordinate);
    gl_FragColor = vec4(pow(color.rgb, vec3(1.0 / unifGamma)), color.a);
}
