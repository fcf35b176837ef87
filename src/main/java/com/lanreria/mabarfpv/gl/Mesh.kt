/*
 * Uploads interleaved vertex data into a static buffer recorded in a vertex array object, then
 * draws it as a triangle list. Each vertex is 11 floats: position 3, normal 3, UV 2 and colour 3.
 * The constructor makes GL calls, so it needs a current GLES 3.0 context; dispose() deletes both
 * objects.
 */
package com.lanreria.mabarfpv.gl

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Mesh(vertices: FloatArray) {
    val vao: Int
    val vbo: Int
    val vertexCount: Int

    init {
        // Integer division drops any leftover floats, so 66 floats give 6 vertices.
        vertexCount = vertices.size / 11

        val vaoArr = IntArray(1)
        val vboArr = IntArray(1)
        GLES30.glGenVertexArrays(1, vaoArr, 0)
        GLES30.glGenBuffers(1, vboArr, 0)
        vao = vaoArr[0]
        vbo = vboArr[0]

        val bb: FloatBuffer = ByteBuffer
            .allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        // put() advanced the position, so it is reset to 0 so that glBufferData reads from the
        // start.
        bb.position(0)

        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.size * 4, bb, GLES30.GL_STATIC_DRAW)

        // The stride is 44 bytes, and byte offsets 0, 12, 24 and 32 select attributes 0 to 3.
        val stride = 11 * 4
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, stride, 0)
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, stride, 3 * 4)
        GLES30.glEnableVertexAttribArray(2)
        GLES30.glVertexAttribPointer(2, 2, GLES30.GL_FLOAT, false, stride, 6 * 4)
        GLES30.glEnableVertexAttribArray(3)
        GLES30.glVertexAttribPointer(3, 3, GLES30.GL_FLOAT, false, stride, 8 * 4)
        // Unbinding stops later attribute calls from changing this mesh's VAO.
        GLES30.glBindVertexArray(0)
    }

    /**
     * Leaves the VAO bound, and the caller must already have set the shader program and uniforms.
     */
    fun draw() {
        GLES30.glBindVertexArray(vao)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, vertexCount)
    }

    fun dispose() {
        val vboArr = intArrayOf(vbo)
        GLES30.glDeleteBuffers(1, vboArr, 0)
        val vaoArr = intArrayOf(vao)
        GLES30.glDeleteVertexArrays(1, vaoArr, 0)
    }
}
