/*
 * Connects the sharpening filter to a Media3 GL effect chain, which asks this effect for a shader
 * program to run on each frame.
 */
package com.example.testemultiplo.player.effects

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

// ---------------------------------------------------------------------------
// GlEffect
// Cria o SharpenShaderProgram que aplica o filtro de nitidez.
// ---------------------------------------------------------------------------
@UnstableApi
class SharpenEffect : GlEffect {

    /**
     * Each call builds a new program, and useHdr is passed through unchanged.
     */
    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram =
        SharpenShaderProgram(context, useHdr)
}
