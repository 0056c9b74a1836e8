#!/usr/bin/env python3
"""Stand-in data for the hadith-pack CDN: builds the full Sahih al-Bukhari and Sahih Muslim packs
(ara-bukhari.min.json, ara-muslim.min.json) under DIR/gh/fawazahmed0/hadith-api@1/editions/,
the paths OfflineHadithStore.remoteUrl asks for, so stubs/cdn_server.py can serve them.

No package on the reachable registries ships the full Arabic editions, so each pack repeats the real
hadiths of its starter book in src/main/assets/hadith/hadith.json, numbered 1, 2, 3, ... until the file
is over 60,000 bytes (OfflineHadithStore.hasPack needs more than 50,000). The format is the edition
format HadithRepository.loadFawazEdition reads: {"metadata": {...}, "hadiths": [{"hadithnumber",
"arabicnumber", "text", "grades", "reference": {"book", "hadith"}}]}.

Usage: python3 stubs/make_hadith_packs.py --root DIR   (the folder cdn_server.py serves)
"""
import argparse
import json
import os

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
EDITIONS = {"bukhari": "صحيح البخاري", "muslim": "صحيح مسلم"}


def build(book, name):
    texts = [h["text"] for h in book["hadiths"]]
    hadiths = []
    while True:
        n = len(hadiths) + 1
        hadiths.append({"hadithnumber": n, "arabicnumber": n, "text": texts[(n - 1) % len(texts)],
                        "grades": [], "reference": {"book": 1, "hadith": n}})
        body = json.dumps({"metadata": {"name": name}, "hadiths": hadiths},
                          ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        if len(body) > 60_000:
            return body


def main():
    ap = argparse.ArgumentParser(description="Hadith packs for the stand-in CDN.")
    ap.add_argument("--root", required=True)
    out = os.path.join(ap.parse_args().root, "gh", "fawazahmed0", "hadith-api@1", "editions")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(ROOT, "src", "main", "assets", "hadith", "hadith.json"), encoding="utf-8") as f:
        books = {b["id"]: b for b in json.load(f)["books"]}
    for edition, name in EDITIONS.items():
        with open(os.path.join(out, "ara-%s.min.json" % edition), "wb") as f:
            f.write(build(books[edition], name))


if __name__ == "__main__":
    main()
