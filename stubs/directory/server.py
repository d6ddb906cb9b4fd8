#!/usr/bin/env python3
"""Stand-in for the podcast directory web service that the app reaches through its remote config
URLs (res/xml/remote_config_defaults.xml: feeds_url, search_url, trends_url, recommend_url,
shorten_url) and its `service_dev_host` setting. The real service is not available; this one
serves the same JSON shapes from directory.json, and serves the shows' RSS feeds (feeds/*.xml),
their episode audio (a generated one-second WAV) and artwork (a generated PNG) itself.

    python3 stubs/directory/server.py --port 8088

listens on 127.0.0.1 only and prints "Directory service on http://127.0.0.1:PORT" (with
--port 0 the system picks the port). Set the app's service_dev_host setting to that address,
"http://" included (WebClient.fixupUrl takes a host without a scheme as https).

Endpoints (paths of the remote config URLs; the host comes from service_dev_host):
  GET  /feeds?type=T&subtype=S      featured/news lists (type featured/news), popular shows of a
                                    media type (type audio/video, subtype all), the categories of
                                    a media type (subtype empty), or a category's shows (subtype =
                                    category id)
  GET  /search?term=X&db=D          shows whose name holds every word of X; db=apple answers in
                                    the iTunes search shape, any other db in the app's own keys
  GET  /trends                      the seeded trend terms and the terms that found shows here,
                                    most searched first
  POST /recommend?feedid=&userid=&category=
                                    body {"feeds": [...subscriptions]}: the shows of the chosen
                                    show's category that are not subscribed yet
  POST /share/put                   body {"url", "title", ...}: stores a short link
  GET  /s/CODE                      redirects to the stored link
  GET  /rss/NAME.xml, /media/NAME.wav, /images/NAME.png
Links in answers and feeds are built from the request's Host header, so they point back here.
"""

import argparse
import hashlib
import io
import json
import math
import os
import re
import struct
import sys
import threading
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA_TYPES = ("audio", "video")


def md5_hex(text):
    # The app's show uid: Utils.generateUidFromUrl(feedUrl).
    return hashlib.md5(text.encode("utf-8")).hexdigest()


class Directory:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.categories = data.get("categories", [])
        self.shows = data.get("shows", [])
        self.trends = data.get("trends", [])
        self.searches = {}
        self.links = {}
        self.lock = threading.Lock()

    def entry(self, show, base):
        key = show["feed"].rsplit(".", 1)[0]
        rss = "%s/rss/%s" % (base, show["feed"])
        return {
            "id": md5_hex(rss),
            "name": show["name"],
            "owner": show.get("owner", ""),
            "rss": rss,
            "image": "%s/images/%s.png" % (base, key),
            "website": show.get("website", ""),
            "category": show.get("category", ""),
            "mediatype": show.get("mediatype", ""),
            "ranking": show.get("ranking", 0),
        }

    def by_ranking(self, shows):
        return sorted(shows, key=lambda s: -s.get("ranking", 0))

    def feeds(self, kind, subtype, base):
        if kind in MEDIA_TYPES and subtype == "":
            # The categories that hold shows of this media type; an item without "rss" is a
            # category in the app.
            results = []
            for category in self.categories:
                members = [s for s in self.shows
                           if s.get("category") == category["id"] and s.get("mediatype") == kind]
                if members:
                    results.append({
                        "id": category["id"],
                        "name": category["name"],
                        "image": "%s/images/category-%s.png" % (base, category["id"]),
                        "total": len(members),
                    })
            return results
        if subtype not in ("", "all"):
            shows = [s for s in self.shows if s.get("category") == subtype
                     and (kind not in MEDIA_TYPES or s.get("mediatype") == kind)]
            return [self.entry(s, base) for s in self.by_ranking(shows)]
        if kind in MEDIA_TYPES:
            shows = [s for s in self.shows if s.get("mediatype") == kind]
            return [self.entry(s, base) for s in self.by_ranking(shows)]
        return [self.entry(s, base) for s in self.shows if kind in s.get("lists", [])]

    def search(self, term, base):
        words = term.lower().split()
        found = [s for s in self.shows if words and all(w in s["name"].lower() for w in words)]
        if found:
            with self.lock:
                key = " ".join(words)
                self.searches[key] = self.searches.get(key, 0) + 1
        return [self.entry(s, base) for s in self.by_ranking(found)]

    def trend_terms(self):
        with self.lock:
            terms = list(self.trends) + [t for t in self.searches if t not in self.trends]
            return sorted(terms, key=lambda t: -self.searches.get(t, 0))

    def recommend(self, feedid, category, feeds, base):
        """Returns (results, title of the chosen show)."""
        entries = [self.entry(s, base) for s in self.shows]
        subscribed = set(f.get("id", "") for f in feeds) | set(f.get("rss", "") for f in feeds)
        chosen = next((f for f in feeds if f.get("id") == feedid), {})
        known = next((e for e in entries if e["id"] == feedid or e["rss"] == chosen.get("rss")), {})
        # The directory's own category for a show it lists, else the one the app sent.
        wanted = (known.get("category") or category or chosen.get("category", "")).lower()

        def in_category(e):
            names = [c["name"].lower() for c in self.categories if c["id"] == e["category"]]
            return wanted and (e["category"].lower() == wanted or wanted in names)

        candidates = [e for e in entries if e["id"] not in subscribed and e["rss"] not in subscribed
                      and e["id"] != feedid]
        same = [e for e in candidates if in_category(e)]
        results = [{
            "feedid": e["id"],
            "name": e["name"],
            "owner": e["owner"],
            "image": e["image"],
            "rss": e["rss"],
            "category": e["category"],
        } for e in self.by_ranking(same)]
        return results, chosen.get("title") or known.get("name", "")

    def shorten(self, link, base):
        code = md5_hex(link["url"])[:8]
        with self.lock:
            self.links[code] = link
        return "%s/s/%s" % (base, code)

    def resolve(self, code):
        with self.lock:
            return self.links.get(code)


def wav_bytes(name, seconds=1, rate=8000):
    # A one-second tone; its pitch follows the name so episodes differ.
    pitch = 220 + int(md5_hex(name)[:4], 16) % 660
    frames = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * pitch * i / rate)))
                      for i in range(seconds * rate))
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(frames)
    return out.getvalue()


def png_bytes(name, size=16):
    # A plain square in a colour taken from the name.
    r, g, b = bytes.fromhex(md5_hex(name)[:6])
    row = b"\x00" + bytes((r, g, b)) * size
    raw = row * size

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    directory = None
    protocol_version = "HTTP/1.1"

    def base(self):
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        return "http://" + host

    def send(self, status, body, content_type, headers=None, head=False):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if not head:
            self.wfile.write(body)

    def send_json(self, obj, status=200, head=False):
        self.send(status, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8", head=head)

    def send_error_json(self, status, message):
        # WebClient.Error reads "Type" and "Message" from an error body.
        self.send_json({"result": False, "Type": "Error", "Message": message}, status)

    def send_range(self, body, content_type, head):
        # A single "bytes=A-" or "bytes=A-B" range, as a resumed download asks for.
        match = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        if not match or not match.group(1):
            self.send(200, body, content_type, {"Accept-Ranges": "bytes"}, head)
            return
        start = int(match.group(1))
        end = int(match.group(2)) if match.group(2) else len(body) - 1
        if start >= len(body):
            self.send(416, b"", content_type, {"Content-Range": "bytes */%d" % len(body)}, head)
            return
        end = min(end, len(body) - 1)
        self.send(206, body[start:end + 1], content_type,
                  {"Accept-Ranges": "bytes", "Content-Range": "bytes %d-%d/%d" % (start, end, len(body))}, head)

    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path
        base = self.base()
        d = self.directory

        if path == "/feeds":
            results = d.feeds(query.get("type", "featured"), query.get("subtype", ""), base)
            self.send_json({"result": True, "results": results}, head=head)
        elif path == "/search":
            results = d.search(query.get("term", ""), base)
            if query.get("db") == "apple":
                self.send_json({"resultCount": len(results), "results": [{
                    "wrapperType": "track",
                    "kind": "podcast",
                    "collectionId": int(e["id"][:7], 16),
                    "artistName": e["owner"],
                    "collectionName": e["name"],
                    "collectionCensoredName": e["name"],
                    "feedUrl": e["rss"],
                    "artworkUrl100": e["image"],
                    "artworkUrl600": e["image"],
                    "primaryGenreName": e["category"],
                } for e in results]}, head=head)
            else:
                self.send_json({"result": True, "results": [{
                    "feedid": e["id"],
                    "name": e["name"],
                    "owner": e["owner"],
                    "image": e["image"],
                    "rss": e["rss"],
                    "category": e["category"],
                } for e in results]}, head=head)
        elif path == "/trends":
            self.send_json({"result": True, "results": [{"value": t} for t in d.trend_terms()]}, head=head)
        elif path.startswith("/s/"):
            link = d.resolve(path[3:])
            if link is None:
                self.send_error_json(404, "Unknown link.")
            else:
                self.send(302, b"", "text/plain", {"Location": link["url"]}, head)
        elif path.startswith("/rss/") and "/" not in path[5:]:
            file = os.path.join(HERE, "feeds", path[5:])
            if not os.path.isfile(file):
                self.send_error_json(404, "Unknown feed.")
                return
            with open(file, encoding="utf-8") as f:
                text = f.read().replace("{{base}}", base)
            self.send(200, text.encode("utf-8"), "application/rss+xml; charset=utf-8", head=head)
        elif path.startswith("/media/") and path.endswith(".wav"):
            self.send_range(wav_bytes(path[7:]), "audio/wav", head)
        elif path.startswith("/images/") and path.endswith(".png"):
            self.send(200, png_bytes(path[8:]), "image/png", head=head)
        else:
            self.send_error_json(404, "Not found.")

    def do_POST(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8") or "{}")
        except ValueError:
            self.send_error_json(400, "The body is not JSON.")
            return
        base = self.base()

        if url.path == "/recommend":
            if not query.get("userid"):
                self.send_error_json(401, "A user id is required.")
                return
            results, title = self.directory.recommend(query.get("feedid", ""), query.get("category", ""),
                                                      body.get("feeds", []), base)
            answer = {"result": True, "results": results}
            if not results:
                answer["message"] = "Nothing new like %s yet." % (title or "this show")
            self.send_json(answer)
        elif url.path == "/share/put":
            if not body.get("url"):
                self.send_error_json(400, "A url is required.")
                return
            link = {k: body.get(k, "") for k in ("url", "title", "description", "image")}
            short = self.directory.shorten(link, base)
            self.send_json({"result": True, "results": [{"shortUrl": short, "url": link["url"]}]})
        else:
            self.send_error_json(404, "Not found.")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the podcast directory service.")
    parser.add_argument("--port", type=int, default=8088, help="port on 127.0.0.1 (0 picks a free one)")
    parser.add_argument("--data", default=os.path.join(HERE, "directory.json"), help="directory data file")
    args = parser.parse_args()

    Handler.directory = Directory(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Directory service on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
