// Dome renderer: places the mesh and passes the texture coordinate on.
attribute vec3 attrPosition;
attribute vec2 attrTextureCoordinate;
uniform mat4 unifModelViewProjectionMatrix;
uniform mat4 unifTexTransformMatrix;
// 1 for video frames, whose rows run bottom-up in the external texture.
uniform int unifNeedTexCoordReverse;
varying vec2 varyTextureCoordinate;

void main() {
    vec2 uv = attrTextureCoordinate;
    if (unifNeedTexCoordReverse == 1) {
        uv.y = 1.0 - uv.y;
    }
    gl_Position = unifModelViewProjectionMatrix * vec4(attrPosition, 1.0);
    varyTextureCoordinate = (unifTexTransformMatrix * vec4(uv, 0.0, 1.0)).xy;
}
