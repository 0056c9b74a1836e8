#!/usr/bin/env python3
"""Local stand-in for the download CDNs the app calls (cdn.islamic.network and everyayah.com for
ayah audio, cdn.jsdelivr.net for the hadith packs), which can't be reached here.

It serves files from a folder by the CDNs' own URL paths, e.g.
    GET /quran/audio/128/ar.alafasy/1.mp3   ->  ROOT/quran/audio/128/ar.alafasy/1.mp3
    GET /data/Minshawy_Murattal_128kbps/001001.mp3  ->  ROOT/data/Minshawy_Murattal_128kbps/001001.mp3
and answers 404 for a missing file. The app is pointed at it with the JVM system property
    -Dhady.cdn.base=http://127.0.0.1:PORT
which replaces the CDN's scheme and host and keeps the path.

Usage: python3 stubs/cdn_server.py [--port 8765] [--root stubs/cdn] [--delay MS]
--delay waits that long before each answer (to cancel a download midway).
Prints "serving http://127.0.0.1:PORT" once it accepts connections. Standard library only.
"""
import argparse
import http.server
import mimetypes
import os
import sys
import time
import urllib.parse


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Local stand-in for the audio and hadith CDNs.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--root", default=os.path.join(here, "cdn"))
    ap.add_argument("--delay", type=int, default=0, help="milliseconds to wait before each answer")
    args = ap.parse_args()
    root = os.path.realpath(args.root)

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if args.delay:
                time.sleep(args.delay / 1000.0)
            rel = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path).lstrip("/")
            path = os.path.realpath(os.path.join(root, rel))
            if not path.startswith(root + os.sep) or not os.path.isfile(path):
                self.send_error(404)
                return
            with open(path, "rb") as f:
                body = f.read()
            self.send_response(200)
            self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *a):
            sys.stderr.write("cdn_server: " + (fmt % a) + "\n")

    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("serving http://127.0.0.1:%d from %s" % (server.server_address[1], root), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
