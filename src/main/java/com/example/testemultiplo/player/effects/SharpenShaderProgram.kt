/*
 * Sharpens each video frame by drawing it through a fragment shader that reads the frame's pixel
 * size. The pipeline first calls configure with the input size. That size is stored and returned
 * as it is, so the output has the same size as the input. drawFrame then passes the stored size to
 * the shader, so configure must run before any frame is drawn.
 */
package com.example.testemultiplo.player.effects

import android.content.Context
import android.opengl.GLES20

import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram

// ---------------------------------------------------------------------------
// GlShaderProgram — executa o shader de nitidez
//
// drawFrame(inputTexId, presentationTimeUs):
//   inputTexId  — textura GL_TEXTURE_2D já renderizada pelo pipeline
//   presentationTimeUs — timestamp do frame (requerido pela interface, não usado aqui)
//
// O GlProgram.use() cuida de ativar o shader.
// ---------------------------------------------------------------------------
@UnstableApi
class SharpenShaderProgram(
    context: Context,
    useHdr: Boolean,
) : BaseGlShaderProgram(useHdr, 1) {

    /**
     * Compiled when the object is built, so a shader that fails to load or link makes the
     * constructor fail.
     */
    private val glProgram: GlProgram = GlProgram(
        context,
        "shaders/vertex_shader_copy_es2.glsl",
        "shaders/sharpen_fragment_shader.glsl",
    )

    /**
     * Both stay zero until configure runs, and drawFrame sends them as the float uniforms uWidth
     * and uHeight, so 1920 becomes 1920.0.
     */
    private var lastInputWidth: Int = 0
    private var lastInputHeight: Int = 0

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        lastInputWidth = inputWidth
        lastInputHeight = inputHeight
        return Size(inputWidth, inputHeight)
    }

    override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
        try {
            glProgram.use()
            glProgram.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
            glProgram.setFloatUniform("uWidth", lastInputWidth.toFloat())
            glProgram.setFloatUniform("uHeight", lastInputHeight.toFloat())

            // Coordenadas do quad cobrindo o viewport inteiro (NDC: -1..+1)
            glProgram.setBufferAttribute(
                "aFramePosition",
                GlUtil.getNormalizedCoordinateBounds(),
                GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
            )
            // Runs after every value has been set, because this call pushes the values to GL.
            glProgram.bindAttributesAndUniforms()

            // Four vertices drawn as a triangle strip cover the whole viewport. The count reuses
            // the homogeneous vector size, which is 4.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE)
        } catch (e: Exception) {
            // Any GL failure is wrapped so the pipeline reports it as a frame-processing error.
            throw VideoFrameProcessingException(e)
        }
    }

    override fun release() {
        super.release()
        try { glProgram.delete() } catch (e: Exception) {}
    }
}
