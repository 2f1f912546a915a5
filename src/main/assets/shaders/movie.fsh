// Movie frame from its Y texture and the U/V texture (U in the top half, V in the bottom half),
// converted with BT.601 and mixed over the background region by alpha.
#ifdef GL_ES
precision mediump float;
#endif
varying vec2 v_texCoord;
uniform sampler2D backgroundTexture;
uniform sampler2D yTexture;
uniform sampler2D uvTexture;
uniform vec2 backgroundUV;
uniform vec2 backgroundRatio;
uniform float alpha;

void main()
{
    float y = 1.1643 * (texture2D(yTexture, v_texCoord).a - 0.0625);
    float u = texture2D(uvTexture, vec2(v_texCoord.x, v_texCoord.y * 0.5)).a - 0.5;
    float v = texture2D(uvTexture, vec2(v_texCoord.x, 0.5 + v_texCoord.y * 0.5)).a - 0.5;
    vec3 movie = vec3(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u);
    vec4 background = texture2D(backgroundTexture, backgroundUV + v_texCoord * backgroundRatio);
    gl_FragColor = vec4(mix(background.rgb, movie, alpha), 1.0);
}
