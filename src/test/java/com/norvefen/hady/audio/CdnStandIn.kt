/*
 * Sets up a local HTTP server for one test. make_audio.py writes the reciters' files into a fresh
 * temp folder, and cdn_server.py serves that folder on a free port. hady.cdn.base points at the
 * server until close.
 */
package com.norvefen.hady.audio

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The stubs/ stand-in CDN for a test: placeholder MP3s for [reciters] (stubs/make_audio.py) served
 * by stubs/cdn_server.py on a free port, with hady.cdn.base pointing the app at it.
 * [delayMs] slows every answer so a download can be cancelled midway.
 */
class CdnStandIn(reciters: String, delayMs: Int = 0) : AutoCloseable {
    val root: File = Files.createTempDirectory("hady-cdn").toFile()
    private val server: Process

    init {
        val make = ProcessBuilder("python3", "stubs/make_audio.py", "--root", root.path, "--reciters", reciters)
            .redirectErrorStream(true).start()
        check(make.waitFor() == 0) { make.inputStream.bufferedReader().readText() }
        // Binding port 0 makes the system pick a free port; the socket is closed right away so the
        // server can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder(
            "python3", "stubs/cdn_server.py", "--port", "$port", "--root", root.path, "--delay", "$delayMs",
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The server prints one line once it accepts connections.
        checkNotNull(server.inputStream.bufferedReader().readLine()) { "cdn_server.py did not start" }
        System.setProperty("hady.cdn.base", "http://127.0.0.1:$port")
    }

    override fun close() {
        // The property is cleared first; then the server is stopped and awaited before its folder
        // is deleted.
        System.clearProperty("hady.cdn.base")
        server.destroy()
        server.waitFor()
        root.deleteRecursively()
    }
}
