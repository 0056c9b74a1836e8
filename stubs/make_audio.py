#!/usr/bin/env python3
"""Writes placeholder ayah MP3s for the stand-in CDN (cdn_server.py) under the CDNs' URL paths.

For every ayah of every surah in the sample quran.json (1..total_verses) and each chosen reciter
of audio/ReciterCatalog.kt it writes a few silent MPEG-1 Layer III frames (over 1024 bytes, the
app's minimum) followed by the file's own path as a tag, so a test can tell the files apart:
    ISLAMIC_NETWORK reciters: ROOT/quran/audio/<bitrate>/<edition>/<absolute ayah>.mp3
    EVERY_AYAH reciters:      ROOT/data/<folder>/<SSS><AAA>.mp3

Usage: python3 stubs/make_audio.py --root DIR [--reciters alafasy,minshawi] [--quran FILE]
(default: every reciter, the app's src/main/assets/quran/quran.json). Standard library only.
"""
import argparse
import json
import os
import re

HERE = os.path.dirname(os.path.abspath(__file__))
APP = os.path.join(HERE, "..", "src", "main")
CATALOG = os.path.join(APP, "java", "com", "norvefen", "hady", "audio", "ReciterCatalog.kt")

# 128 kb/s, 44.1 kHz, mono, no CRC: 417-byte frames; zero side info and main data is silence.
FRAME = bytes([0xFF, 0xFB, 0x90, 0xC4]) + bytes(413)
MP3 = FRAME * 4


def reciters():
    """(id, cdn, path, bitrate) of each Reciter(...) entry in ReciterCatalog.kt."""
    text = open(CATALOG, encoding="utf-8").read()
    rx = re.compile(r'Reciter\(\s*"([^"]+)",\s*"[^"]*",\s*ReciterStyle\.\w+,\s*AudioCdn\.(\w+),'
                    r'\s*"([^"]+)"(?:,\s*(\d+))?\s*\)')
    return [(m[0], m[1], m[2], int(m[3] or 128)) for m in rx.findall(text)]


def main():
    ap = argparse.ArgumentParser(description="Placeholder ayah MP3s for the stand-in CDN.")
    ap.add_argument("--root", required=True)
    ap.add_argument("--reciters", default="", help="comma-separated reciter ids (default: all)")
    ap.add_argument("--quran", default=os.path.join(APP, "assets", "quran", "quran.json"))
    args = ap.parse_args()
    wanted = {r for r in args.reciters.split(",") if r}
    surahs = sorted(json.load(open(args.quran, encoding="utf-8")), key=lambda s: s["id"])
    count = 0
    for rid, cdn, path, bitrate in reciters():
        if wanted and rid not in wanted:
            continue
        absolute = 0
        for s in surahs:
            for ayah in range(1, s["total_verses"] + 1):
                absolute += 1
                if cdn == "ISLAMIC_NETWORK":
                    rel = "quran/audio/%d/%s/%d.mp3" % (bitrate, path, absolute)
                else:
                    rel = "data/%s/%03d%03d.mp3" % (path, s["id"], ayah)
                dest = os.path.join(args.root, rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(MP3 + rel.encode())
                count += 1
    print("wrote %d files under %s" % (count, args.root))


if __name__ == "__main__":
    main()
