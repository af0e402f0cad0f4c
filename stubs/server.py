#!/usr/bin/env python3
"""Stand-in for the app's server (pings, walks, names, groups, history, photos, admin), which cannot be had here.
It keeps everything in memory, seeded with the walks in walks.json, and serves HTTPS on 127.0.0.1:443 for the
host names the app's code uses (see hosts and serve beside it)."""
import json, math, os, ssl, sys, threading, time, zlib
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
ADMIN_PASSWORD = os.environ.get("STUB_ADMIN_PASSWORD", "PASSWORD_PLACEHOLDER")
PHOTO_DIR = os.environ.get("STUB_PHOTO_DIR", os.path.join(HERE, "..", "target", "stub-photos"))

lock = threading.Lock()
walks = []        # {"id", "name", "func", "points", "features"}
names = {}        # device_id -> registered name
groups = {}       # device_id -> subscribed group code
positions = {}    # device_id -> {"name", "group", "lat", "lon", "time"}
history = {}      # device_id -> {walk_id: [(time, lat, lon)]}


def miles(points):
    """Length of the route in miles, closing leg back to the start included."""
    total = 0.0
    for a, b in zip(points, points[1:] + points[:1]):
        la1, lo1, la2, lo2 = map(math.radians, (a["latitude"], a["longitude"], b["latitude"], b["longitude"]))
        h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
        total += 2 * 6371008.8 * math.asin(math.sqrt(h))
    return total * 0.000621371 if len(points) > 1 else 0.0


def add_walk(name, points, features=(), func=""):
    walks.append({"id": len(walks) + 1, "name": name, "func": func, "points": list(points), "features": list(features)})


def colour(device_id):
    return "#%06X" % (zlib.crc32(device_id.encode()) & 0xFFFFFF)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def text(self, code, body):
        self.answer(code, body, "text/plain")

    def form(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        kind = self.headers.get("Content-Type", "")
        if kind.startswith("multipart/"):
            msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + kind.encode() + b"\r\n\r\n" + raw)
            return {p.get_param("name", header="content-disposition"): p for p in msg.iter_parts()}
        return {k: v[0] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()}

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        host = self.headers.get("Host", "").split(":")[0]
        with lock:
            if host == "tracker.example" and url.path == "/api/user/ping":
                return self.ping(q)
            if host == "walks.example" and url.path == "/api/admin/restart":
                if q.get("pwd") != ADMIN_PASSWORD:
                    return self.text(403, "Forbidden")
                positions.clear()
                return self.text(200, "Server restarted: live positions cleared")
            if url.path == "/api/walks":
                return self.answer(200, [{"id": w["id"], "name": w["name"], "distance": round(miles(w["points"]), 2),
                                          "func": w["func"]} for w in walks])
            if url.path.startswith("/api/walks/"):
                walk = next((w for w in walks if str(w["id"]) == url.path.rsplit("/", 1)[1]), None)
                if walk is None:
                    return self.answer(404, {"error": "No such walk"})
                return self.answer(200, {"points": walk["points"], "features": walk["features"]})
            if url.path == "/api/history":
                walked = history.get(q.get("device_id", ""), {})
                return self.answer(200, [{"walk_number": w, "point_count": len(p),
                                          "last_point": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(p[-1][0]))}
                                         for w, p in sorted(walked.items())])
            if url.path == "/api/history/points":
                walked = history.get(q.get("device_id", ""), {})
                points = walked.get(int(q.get("walk_number", "0") or 0), [])
                return self.answer(200, [{"latitude": lat, "longitude": lon} for _, lat, lon in points])
        self.answer(404, {"error": "Not found"})

    def ping(self, q):
        device, group = q.get("device_id", ""), q.get("group_code", "public")
        name = names.get(device) or q.get("user_name") or "Participant"
        now = time.time()
        lat, lon = float(q.get("latitude", 0)), float(q.get("longitude", 0))
        positions[device] = {"name": name, "group": group, "lat": lat, "lon": lon, "time": now}
        history.setdefault(device, {}).setdefault(int(q.get("walk_id", "0") or 0), []).append((now, lat, lon))
        others = [f"{d}:{p['name']}:{p['lat']}:{p['lon']}:{int(now - p['time'])}:{colour(d)}"
                  for d, p in positions.items() if p["group"] == group]
        self.text(200, ":".join([f"USER_NAME:{name}"] + others))

    def do_POST(self):
        path = urlparse(self.path).path
        f = self.form()
        with lock:
            if path == "/api/register":
                device, name = f.get("device_id", ""), f.get("name", "").strip()
                if not name:
                    return self.answer(400, {"error": "Please enter a name"})
                taken = {n for d, n in names.items() if d != device}
                final, n = name, 1
                while final in taken:
                    n += 1
                    final = f"{name} {n}"
                names[device] = final
                return self.answer(200, {"registered_name": final})
            if path == "/api/subscribe":
                code = f.get("group_code", "").strip()
                if not code:
                    return self.answer(400, {"error": "Please enter a group code"})
                groups[f.get("device_id", "")] = code
                return self.answer(200, {"group_code": code})
            if path == "/api/photo":
                photo = f.get("photo")
                data = photo.get_payload(decode=True) if photo is not None else b""
                if not data.startswith(b"\xff\xd8"):
                    return self.text(400, "A JPEG photo is required")
                field = lambda k: f[k].get_content().strip() if k in f else ""
                os.makedirs(PHOTO_DIR, exist_ok=True)
                name = f"{field('device_id')}_{field('walk_id')}_{int(time.time() * 1000)}.jpg"
                with open(os.path.join(PHOTO_DIR, name), "wb") as out:
                    out.write(data)
                return self.text(200, f"Photo saved as {name} at {field('latitude')},{field('longitude')}")
            if path == "/api/admin/export":
                name = f.get("name", "").strip()
                try:
                    points = [{"latitude": float(p["latitude"]), "longitude": float(p["longitude"]), "note": ""}
                              for p in json.loads(f.get("points", "[]"))]
                except (ValueError, KeyError, TypeError):
                    points = []
                if not name or len(points) < 2:
                    return self.text(400, "A name and at least 2 points are needed")
                add_walk(name, points)
                return self.text(200, f"Exported '{name}' with {len(points)} points")
        self.answer(404, {"error": "Not found"})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    for w in json.load(open(os.path.join(HERE, "walks.json"))):
        add_walk(w["name"], w["points"], w["features"], w.get("func", ""))
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
