#!/usr/bin/env python3
# Stand-in for the app's news API (Constants.BASE_URL), for local runs and tests.
# It answers the paths AppNetworkService names (/via/api/...), serves the placeholder
# files in media/ under /media/<name> and post pages under /instagram.com/p/<code>/,
# all computed from a JSON data file: data.json beside this file, or the one given
# with --data. Comments and issues sent to it live in memory until it stops.
#
# Start: python3 stubs/newsapi/server.py --port 8080 [--data other.json]
# --port 0 picks a free port. It listens on 127.0.0.1 only and, once ready, prints
# the single line "listening on http://127.0.0.1:PORT". "{base}" in the data stands
# for that address.

import argparse
import json
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA_DIR = os.path.join(HERE, "media")
MEDIA_TYPES = {".png": "image/png", ".jpg": "image/jpeg", ".mp4": "video/mp4",
               ".m3u8": "application/vnd.apple.mpegurl"}
SEP = "[::]"
ITEM_DEFAULTS = {"title": "", "source": "", "image": "", "images": [], "videos": [], "link": "",
                 "intro": "", "articleParts_2": [], "tags": [], "recommended": False, "region": "rs"}


def now_ms():
    return int(time.time() * 1000)


class Store:
    """The data file turned into answers; item and comment ages become epoch millis here."""

    def __init__(self, data):
        now = now_ms()
        self.lock = threading.Lock()
        self.settings = dict(data["settings"])
        self.settings["sourcesJson"] = json.dumps(data["sources"], ensure_ascii=False)
        self.users = data.get("users", {})
        self.pages = data.get("videoPages", {})
        self.posts = data.get("instagramPosts", {})
        self.issues = []
        self.items = {}
        for raw in data["items"]:
            item = {"id": raw["id"], "date": now - raw["minutesAgo"] * 60000}
            item.update({k: raw.get(k, v) for k, v in ITEM_DEFAULTS.items()})
            comments = sorted(raw.get("comments", []), key=lambda c: c["minutesAgo"])
            item["simpleComments"] = [c["user"] + SEP + c["message"] + SEP + str(now - c["minutesAgo"] * 60000)
                                      for c in comments]
            self.items[item["id"]] = item

    def find(self, news_id):
        try:
            return self.items.get(int(news_id))
        except (TypeError, ValueError):
            return None

    def newest_first(self):
        return sorted(self.items.values(), key=lambda i: i["date"], reverse=True)

    @staticmethod
    def out(item):
        news = json.loads(json.dumps(item))
        news["scCount"] = len(item["simpleComments"])
        return news

    def answer(self, news_list, single=None):
        bonus = [i for i in self.newest_first() if i["videos"] and i["link"] in self.pages]
        data = {"results": len(news_list), "millis": now_ms()}
        if single is not None:
            data["news"] = self.out(single)
        data["newsList"] = [self.out(i) for i in news_list]
        data["bonusList2"] = [self.out(i) for i in bonus]
        data["settings"] = self.settings
        return data

    def news_list(self, q):
        page, limit = int(q.get("p") or 1), int(q.get("l") or 20)
        if page < 1 or limit < 1:
            raise ValueError("p and l start at 1")
        tag = (q.get("tag") or "zadruga").lower()
        sources = {s for s in (q.get("s") or "").split(",") if s}
        nt = q.get("nt", "")
        items = self.newest_first()
        if tag != "zadruga":
            items = [i for i in items if tag in (t.lower() for t in i["tags"])]
        if sources:
            items = [i for i in items if i["source"] in sources]
        if nt == "comments":
            items = [i for i in items if i["simpleComments"]]
        elif nt == "video":
            items = [i for i in items if i["videos"]]
        elif nt == "popular":
            since = now_ms() - float(q.get("period") or 48) * 3600000
            items = [i for i in items if i["date"] >= since]
            items.sort(key=lambda i: len(i["simpleComments"]), reverse=True)
        start = (page - 1) * limit
        return self.answer(items[start:start + limit])

    def single(self, q):
        item = self.find(q.get("id"))
        if item is None:
            return None
        tags = {t.lower() for t in item["tags"]}
        related = [i for i in self.newest_first()
                   if i is not item and tags & {t.lower() for t in i["tags"]}][:5]
        return self.answer(related, single=item)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.replace("{base}", self.server.base).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False), "application/json; charset=utf-8")

    def query(self):
        return {k: v[0] for k, v in parse_qs(urlsplit(self.path).query, keep_blank_values=True).items()}

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body().decode("utf-8"), keep_blank_values=True).items()}

    def do_GET(self):
        path, q, store = urlsplit(self.path).path, self.query(), self.server.store
        if path == "/via/api/v5/news":
            with store.lock:
                if q.get("t") == "list":
                    try:
                        data = store.news_list(q)
                    except ValueError:
                        return self.send(400, "bad p, l or period")
                elif q.get("t") == "single":
                    data = store.single(q)
                    if data is None:
                        return self.send(404, "no such item")
                else:
                    return self.send(400, "t must be list or single")
                return self.send_json(data)
        if path == "/via/api/v5/comments":
            with store.lock:
                item = store.find(q.get("id"))
                if item is None:
                    return self.send(404, "no such item")
                return self.send_json(item["simpleComments"])
        if path == "/via/api/v5/user":
            user = store.users.get(self.client_address[0])
            if user is None:
                return self.send(404, "unknown address")
            return self.send_json(user)
        if path == "/via/api/v5/video":
            url = q.get("url", "")
            links = next((v for k, v in store.pages.items() if k.replace("{base}", self.server.base) == url), None)
            index = 1 if q.get("retry") == "true" else 0
            if links is None or index >= len(links):
                return self.send(404, "no video for this page")
            return self.send(200, links[index])
        if path.startswith("/media/"):
            name = path[len("/media/"):]
            file = os.path.join(MEDIA_DIR, name)
            if "/" in name or name.startswith(".") or not os.path.isfile(file):
                return self.send(404, "no such file")
            with open(file, "rb") as f:
                content = f.read()
            return self.send(200, content, MEDIA_TYPES.get(os.path.splitext(name)[1], "application/octet-stream"))
        if path.startswith("/instagram.com/p/"):
            code = path[len("/instagram.com/p/"):].strip("/")
            post = store.posts.get(code)
            if post is None:
                return self.send(404, "no such post")
            nodes = [{"display_url": u} for u in post.get("display_url", [])]
            nodes += [{"video_url": u} for u in post.get("video_url", [])]
            page_data = json.dumps({"shortcode": code, "nodes": nodes}, separators=(",", ":"))
            html = ("<!DOCTYPE html>\n<html><head><title>Post " + code + "</title></head><body>\n"
                    "<script>window._post = " + page_data + ";</script>\n</body></html>\n")
            return self.send(200, html, "text/html; charset=utf-8")
        self.send(404, "not found")

    def do_POST(self):
        path, store = urlsplit(self.path).path, self.server.store
        if path == "/via/api/v5/scomment":
            form = self.form()
            with store.lock:
                item = store.find(form.get("news_id"))
                if item is None:
                    return self.send(404, "no such item")
                username, message = form.get("username", ""), form.get("message", "")
                if not username.strip() or not message.strip():
                    return self.send(400, "username and message are required")
                item["simpleComments"].insert(0, username + SEP + message + SEP + str(now_ms()))
            return self.send(200, "OK")
        if path == "/via/api/v5/issue":
            try:
                issue = json.loads(self.body().decode("utf-8"))
                issue_id, message = issue["id"], issue["message"]
            except (ValueError, KeyError, TypeError):
                return self.send(400, "bad issue")
            with store.lock:
                store.issues.append({"id": issue_id, "message": message})
            return self.send(200, str(issue_id))
        self.send(404, "not found")

    def do_PUT(self):
        path, store = urlsplit(self.path).path, self.server.store
        if path == "/via/api/admin/v1/comment":
            form = self.form()
            with store.lock:
                item = store.find(form.get("news_id"))
                if item is None:
                    return self.send(404, "no such item")
                if form.get("comment_data") not in item["simpleComments"]:
                    return self.send(404, "no such comment")
                item["simpleComments"].remove(form["comment_data"])
            return self.send(200, "OK")
        self.send(404, "not found")


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the app's news API.")
    parser.add_argument("--port", type=int, required=True, help="port to listen on; 0 picks a free one")
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"), help="data file")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.store = Store(data)
    server.base = "http://127.0.0.1:%d" % server.server_address[1]
    print("listening on " + server.base, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
