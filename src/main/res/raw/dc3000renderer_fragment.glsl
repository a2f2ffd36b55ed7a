// Dome renderer for a bitmap texture, with gamma correction.
precision mediump float;
uniform sampler2D unifTexture;
uniform float unifGamma;
varying vec2 varyTextureCoordinate;

void main() {
    vec4 color = texture2D(unifTexture, varyTextureCoordinate);
    gl_FragColor = vec4(pow(color.rgb, vec3(1.0 / unifGamma)), color.a);
}
