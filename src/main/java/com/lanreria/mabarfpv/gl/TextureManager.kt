package com.lanreria.mabarfpv.gl

import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils

/**
 * One repeat-wrapped GL texture per [TexType], decoded from tex/<name>.png beside this class on
 * the class path. initAll() needs the GL context current.
 */
class TextureManager {
    private val ids = IntArray(TexType.entries.size)

    fun initAll() {
        GLES30.glGenTextures(ids.size, ids, 0)
        for (type in TexType.entries) {
            val bitmap = javaClass.getResourceAsStream("tex/${type.name.lowercase()}.png")
                .use { BitmapFactory.decodeStream(it) }
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ids[type.ordinal])
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
            GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
            bitmap.recycle()
        }
    }

    fun get(type: TexType): Int = ids[type.ordinal]
}
