/*
 * The stream formats a StreamSource can declare for playback.
 */
package com.example.testemultiplo.data.model

enum class StreamType { HLS, DASH, MP4, TS }
