#!/usr/bin/env python3
"""Stand-in for the GoMaps backend server, which can't be had here; keeps all in memory.

Run: python3 stubs/gomaps_server.py [PORT]   (default 8080)
"""
import json
import math
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PREFIX = "/gomaps/public/"
users = {}       # username -> {"id", "username", "password"}
locations = {}   # id -> {"id", "name", "details", "lat", "long", "votes"}


def failed(message):
    return {"status": "failed", "message": message}


def login(req):
    name, password = req.get("username") or "", req.get("password") or ""
    if req.get("action") == "register":
        if not name or not password:
            return failed("Username and password are required")
        if name in users:
            return failed("Username already taken")
        users[name] = {"id": len(users) + 1, "username": name, "password": password}
    elif name not in users or users[name]["password"] != password:
        return failed("Wrong username or password")
    return {"status": "success", "user": {"id": users[name]["id"], "username": name}}


def create(req):
    try:
        lat, lng = float(req.get("lat")), float(req.get("long"))
    except (TypeError, ValueError):
        return failed("lat and long must be numbers")
    if not req.get("name"):
        return failed("A name is required")
    loc = {"id": len(locations) + 1, "name": req["name"], "details": req.get("details") or "",
           "lat": lat, "long": lng, "votes": 0}
    locations[loc["id"]] = loc
    return {"status": "success", "location": loc}


def km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 2 * 6371 * math.asin(math.sqrt(a))


def near(req, name=""):
    try:
        lat, lng = float(req.get("lat")), float(req.get("long"))
    except (TypeError, ValueError):
        return failed("lat and long must be numbers")
    found = sorted((km(lat, lng, l["lat"], l["long"]), l["id"]) for l in locations.values()
                   if name.lower() in l["name"].lower())
    return {"status": "success", "locations": [locations[i] for d, i in found if d <= 1]}


def vote(loc_id, kind):
    loc = locations.get(int(loc_id)) if loc_id.isdigit() else None
    if loc is None or kind not in ("up", "down"):
        return failed("Unknown location or vote type")
    loc["votes"] += 1 if kind == "up" else -1
    return {"status": "success", "votes": loc["votes"]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, result):
        body = json.dumps(result).encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = self.path[len(PREFIX):] if self.path.startswith(PREFIX) else None
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        except ValueError:
            req = {}
        if path == "login":
            self.answer(login(req))
        elif path == "locations/create":
            self.answer(create(req))
        elif path == "locations/search/coordinates":
            self.answer(near(req))
        elif path == "locations/search/name":
            self.answer(near(req, req.get("name") or ""))
        else:
            self.answer(failed("Unknown call"))

    def do_GET(self):
        parts = self.path[len(PREFIX):].split("/") if self.path.startswith(PREFIX) else []
        if len(parts) == 3 and parts[0] == "votes":
            self.answer(vote(parts[1], parts[2]))
        else:
            self.answer(failed("Unknown call"))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
