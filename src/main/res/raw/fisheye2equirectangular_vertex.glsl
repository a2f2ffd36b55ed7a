// Full-screen quad for the fisheye to equirectangular conversion.
attribute vec2 attrPosition;
attribute vec2 attrTextureCoordinate;
varying vec2 varyTextureCoordinate;

void main() {
    gl_Position = vec4(attrPosition, 0.0, 1.0);
    varyTextureCoordinate = attrTextureCoordinate;
}
