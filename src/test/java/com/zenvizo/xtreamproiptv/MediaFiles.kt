package com.zenvizo.xtreamproiptv

import android.os.Looper

import com.google.android.exoplayer2.Player

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import org.robolectric.Shadows.shadowOf

import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Writes a PCM WAV file (8 kHz, 16-bit, mono) of a quiet tone, which ExoPlayer plays under Robolectric. */
fun writeWav(file: File, seconds: Int): File {
    // 8000 samples a second, 2 bytes each. For example, 3 seconds give 24000 samples, and with the
    // 44-byte header a 48044-byte file.
    val samples = 8000 * seconds
    val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // Header fields in standard WAV order: RIFF size (file size minus 8), then a 16-byte fmt
    // chunk. It gives PCM format 1, one channel, 8000 Hz, 16000 bytes a second, 2-byte frames and
    // 16 bits, followed by the data size.
    buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    // sin(i/4) repeats about every 25 samples, a tone near 318 Hz. An amplitude of 1000 out of
    // 32767 keeps it quiet.
    for (i in 0 until samples) buffer.putShort((Math.sin(i / 4.0) * 1000).toInt().toShort())
    file.parentFile?.mkdirs()
    file.writeBytes(buffer.array())
    return file
}

/**
 * Lets the main looper and the fake clock run in steps until the condition holds. ExoPlayer renders
 * every 10 ms of the fake clock and, under Robolectric, plays a whole file at once: 1 ms steps see
 * READY before playback moves on.
 */
fun idleUntil(timeoutMs: Long = 20000, stepMs: Long = 1, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The timeout counts real time. Sleeping 1 ms each round lets work on other threads, such
        // as a network request, progress between looper steps.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
    }
}

/**
 * Pauses the player before it is READY, so that the test finds it there: under Robolectric a playing
 * file reaches its end within one step of the fake clock, and a pause sent when READY is reported can
 * come too late.
 */
fun holdWhenReady(player: Player?) {
    player?.playWhenReady = false
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A loopback HTTP server that answers every request through the handler. */
fun loopbackServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes the exchange after the handler has run, ending the response even if the
        // handler throws.
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

fun HttpExchange.reply(status: Int, body: ByteArray) {
    // The declared length must match the bytes written next.
    sendResponseHeaders(status, body.size.toLong())
    responseBody.write(body)
}
