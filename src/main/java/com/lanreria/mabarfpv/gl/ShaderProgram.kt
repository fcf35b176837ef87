/*
 * Compiles a vertex and a fragment shader from GLSL source and links them into one OpenGL ES
 * program. It keeps only the program id, which use() binds and uniform() queries. All the work
 * happens in the constructor, so it must run on a thread with a current GL context. A compile or
 * link failure throws a RuntimeException rather than returning a half-built object. The companion
 * object holds two source pairs: a lit, fogged world pass and a full-screen procedural sky pass.
 */
package com.lanreria.mabarfpv.gl

import android.opengl.GLES30
import android.util.Log

/** A linked OpenGL ES 3.0 shader program. */
class ShaderProgram(vertexSource: String, fragmentSource: String) {
    val programId: Int

    init {
        val vs = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource)
        val fs = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
        programId = GLES30.glCreateProgram()
        GLES30.glAttachShader(programId, vs)
        GLES30.glAttachShader(programId, fs)
        // Both shaders must be attached before linking, and the status is read back afterwards
        // because glLinkProgram itself returns nothing.
        GLES30.glLinkProgram(programId)
        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(programId, GLES30.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == 0) {
            val err = GLES30.glGetProgramInfoLog(programId)
            // The failed program and its shaders are deleted before throwing because the caller
            // never receives their ids.
            GLES30.glDeleteProgram(programId)
            GLES30.glDeleteShader(vs)
            GLES30.glDeleteShader(fs)
            throw RuntimeException("Shader link failed: $err")
        }
        // A linked program no longer needs its shader objects. Deleting them here only marks them,
        // and GL frees them once they are detached or the program is deleted.
        GLES30.glDeleteShader(vs)
        GLES30.glDeleteShader(fs)
    }

    fun use() = GLES30.glUseProgram(programId)
    /**
     * The location is looked up again on every call. GL returns -1 for a name that is not an
     * active uniform, and glUniform calls given -1 are silently ignored.
     */
    fun uniform(name: String): Int = GLES30.glGetUniformLocation(programId, name)

    private fun compileShader(type: Int, src: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, src)
        GLES30.glCompileShader(shader)
        val status = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            val log = GLES30.glGetShaderInfoLog(shader)
            // The full source is logged next to the info log so that line numbers reported by the
            // driver can be matched against it.
            Log.e("MabarShader", "Compile error: $log\n$src")
            GLES30.glDeleteShader(shader)
            throw RuntimeException("Shader compile failed: $log")
        }
        return shader
    }

    companion object {
        /**
         * Main world shader — sun + hemisphere ambient, Blinn-Phong specular,
         * exponential-squared depth fog.
         */
        const val WORLD_VERTEX = """#version 300 es
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aTexCoord;
layout(location = 3) in vec3 aColor;

uniform mat4 uMVP;
uniform mat4 uModel;

out vec3 vWorldPos;
out vec3 vNormal;
out vec2 vTexCoord;
out vec3 vColor;

void main() {
    vec4 wp = uModel * vec4(aPosition, 1.0);
    vWorldPos = wp.xyz;
    vNormal = normalize(mat3(uModel) * aNormal);
    vTexCoord = aTexCoord;
    vColor = aColor;
    gl_Position = uMVP * vec4(aPosition, 1.0);
}
"""

        /**
         * Lighting adds hemisphere ambient, sun diffuse, Blinn-Phong specular and a rim term, then
         * applies fog and a tone curve. Fog is 1 − exp(−dist²·uFogDensity): dist 50 with density
         * 0.0004 gives 1 − e⁻¹ ≈ 0.63, and the 0.96 clamp leaves distant surfaces 4% of their lit
         * colour. The curve x/(x+0.18) maps 0.18 to 0.5. A uUseTexture of 0 uses the vertex colour
         * alone, and 1 multiplies it by the texture.
         */
        const val WORLD_FRAGMENT = """#version 300 es
precision highp float;
in vec3 vWorldPos;
in vec3 vNormal;
in vec2 vTexCoord;
in vec3 vColor;

uniform sampler2D uTexture;
uniform float uUseTexture;
uniform vec3 uLightDir;
uniform vec3 uLightColor;
uniform vec3 uSkyColor;
uniform vec3 uGroundColor;
uniform vec3 uFogColor;
uniform float uFogDensity;
uniform vec3 uCamPos;
uniform float uEmissive;
uniform float uSpecPower;
uniform float uSpecIntensity;

out vec4 fragColor;

void main() {
    vec3 N = normalize(vNormal);
    vec3 L = normalize(uLightDir);
    vec3 V = normalize(uCamPos - vWorldPos);
    vec3 H = normalize(L + V);

    vec3 texCol = texture(uTexture, vTexCoord).rgb;
    vec3 albedo = mix(vColor, vColor * texCol, uUseTexture);

    // Hemisphere ambient (sky + ground bounce)
    float hemi = N.y * 0.5 + 0.5;
    vec3 ambient = mix(uGroundColor, uSkyColor, hemi) * 0.52;

    // Directional sun diffuse
    float NdotL = max(dot(N, L), 0.0);
    vec3 diffuse = uLightColor * NdotL * 0.85;

    // Blinn-Phong specular
    float spec = pow(max(dot(N, H), 0.0), uSpecPower) * uSpecIntensity;
    vec3 specular = uLightColor * spec;

    // Subtle Fresnel rim light for realistic depth separation
    float fresnel = pow(1.0 - max(dot(N, V), 0.0), 3.2) * 0.14;
    vec3 rim = uSkyColor * fresnel;

    vec3 lit = albedo * (ambient + diffuse + uEmissive) + specular + rim;

    // Exponential squared atmospheric fog
    float dist = length(uCamPos - vWorldPos);
    float fogFactor = 1.0 - exp(-dist * dist * uFogDensity);
    fogFactor = clamp(fogFactor, 0.0, 0.96);

    vec3 finalCol = mix(lit, uFogColor, fogFactor);
    // Subtle ACES-like tone curve
    finalCol = finalCol / (finalCol + vec3(0.18));
    finalCol = pow(clamp(finalCol, 0.0, 1.0), vec3(0.92));
    fragColor = vec4(finalCol, 1.0);
}
"""

        /**
         * Procedural sky shader — reconstructs world-space view rays from
         * clip-space so that the sky gradient, horizon haze, sun disc and
         * star field are computed on the GPU.
         */
        const val SKY_VERTEX = """#version 300 es
layout(location = 0) in vec2 aPos;
uniform mat4 uInvViewProj;
out vec3 vRayDir;
void main() {
    gl_Position = vec4(aPos, 0.9999, 1.0);
    vec4 worldPos = uInvViewProj * vec4(aPos, 1.0, 1.0);
    vRayDir = worldPos.xyz / worldPos.w;
}
"""

        /**
         * vRayDir is the world point on the far plane behind each pixel, because the vertex shader
         * unprojects z=1 and draws the quad at depth 0.9999. Subtracting uCamPos therefore gives
         * the view direction. The gradient uses pow(y, 0.55), so dir.y 0.25 gives t ≈ 0.47. At
         * night each star grid cell is hashed, and only cells with s > 0.994 light up, at
         * brightness (s − 0.994)·140, which peaks near 0.84.
         */
        const val SKY_FRAGMENT = """#version 300 es
precision highp float;
in vec3 vRayDir;
uniform vec3 uCamPos;
uniform vec3 uSkyTop;
uniform vec3 uSkyHorizon;
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform float uIsNight;
out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

void main() {
    vec3 dir = normalize(vRayDir - uCamPos);
    float h = clamp(dir.y, -0.2, 1.0);
    float t = pow(clamp(h, 0.0, 1.0), 0.55);
    vec3 sky = mix(uSkyHorizon, uSkyTop, t);

    // Horizon atmospheric haze
    float horizonBand = exp(-abs(dir.y) * 9.0);
    sky = mix(sky, uSkyHorizon * 1.08, horizonBand * 0.45);

    // Sun & atmospheric scattering glow
    float sunDot = max(dot(dir, normalize(uSunDir)), 0.0);
    float sunGlow = pow(sunDot, 12.0) * (0.45 - 0.25 * uIsNight);
    float sunDisc = smoothstep(0.9985, 0.9996, sunDot) * (1.0 - 0.65 * uIsNight);
    sky += uSunColor * (sunGlow + sunDisc * 1.4);

    // Subtle procedural stars at night
    if (uIsNight > 0.5 && dir.y > 0.05) {
        vec2 starUv = floor(dir.xz / (dir.y + 0.15) * 140.0);
        float s = hash(starUv);
        if (s > 0.994) {
            sky += vec3(0.75, 0.85, 1.0) * ((s - 0.994) * 140.0) * smoothstep(0.05, 0.4, dir.y);
        }
    }

    fragColor = vec4(sky, 1.0);
}
"""
    }
}
