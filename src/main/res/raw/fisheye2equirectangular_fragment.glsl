// Samples the round fisheye image for each equirectangular pixel. The image circle covers 194
// degrees around the lens axis, its radius growing evenly with the angle from the axis.
precision highp float;
uniform sampler2D unifTexture;
// roll, pitch, yaw in radians: how the camera is mounted.
uniform vec3 unifRollPitchYawAngle;
varying vec2 varyTextureCoordinate;

const float PI = 3.14159265;
const float HALF_FOV = 1.6929693;

mat3 rotateX(float a) {
    return mat3(1.0, 0.0, 0.0, 0.0, cos(a), sin(a), 0.0, -sin(a), cos(a));
}

mat3 rotateY(float a) {
    return mat3(cos(a), 0.0, -sin(a), 0.0, 1.0, 0.0, sin(a), 0.0, cos(a));
}

mat3 rotateZ(float a) {
    return mat3(cos(a), sin(a), 0.0, -sin(a), cos(a), 0.0, 0.0, 0.0, 1.0);
}

void main() {
    float longitude = (varyTextureCoordinate.x - 0.5) * 2.0 * PI;
    float latitude = (0.5 - varyTextureCoordinate.y) * PI;
    vec3 direction = vec3(cos(latitude) * sin(longitude), sin(latitude), cos(latitude) * cos(longitude));
    direction = rotateY(unifRollPitchYawAngle.z) * rotateX(unifRollPitchYawAngle.y)
            * rotateZ(unifRollPitchYawAngle.x) * direction;

    // The lens looks along +y.
    float theta = acos(clamp(direction.y, -1.0, 1.0));
    if (theta > HALF_FOV) {
        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    float r = theta / HALF_FOV * 0.5;
    float phi = atan(direction.z, direction.x);
    gl_FragColor = texture2D(unifTexture, vec2(0.5 + r * cos(phi), 0.5 + r * sin(phi)));
}
