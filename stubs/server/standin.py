#!/usr/bin/env python3
"""Stand-in for the servers the app talks to and that cannot be had here, as one small HTTPS
program on this machine (port 443; the start script points the host names at 127.0.0.1):

- tours.example: the tours website (login cookie, /meine-touren/ with the nonce, the wp-json
  routes MalichApi calls, photos, account deletion); users from users.txt, data kept per user
  in memory while the program runs.
- photon.komoot.io: the geocoder, /api/ over places.txt, GeoJSON out.
- brouter.de: the segment host, /brouter/segments4/NAME from a folder, with Content-Length,
  ETag and Range / If-Range answered with 206.

usage: standin.py CERT KEY SEGMENT_DIR [PORT]
"""
import email.parser, email.policy, hashlib, json, os, re, secrets, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
USERS = {}      # name -> {"id", "name", "password"}
SESSIONS = {}   # cookie value -> {"user": name, "nonce": nonce}
TOURS = {}      # tour id -> tour (with "_owner")
PHOTOS = {}     # photo id -> (owner, bytes)
COUNTER = [0]
COOKIE = "wordpress_logged_in"

for line in open(os.path.join(HERE, "users.txt"), encoding="utf-8"):
    if line.strip() and not line.startswith("#"):
        uid, name, password = line.rstrip("\n").split("\t")
        USERS[name] = {"id": int(uid), "name": name, "password": password}
PLACES = []
for line in open(os.path.join(HERE, "places.txt"), encoding="utf-8"):
    if line.strip() and not line.startswith("#"):
        PLACES.append(line.rstrip("\n").split("\t"))


def next_id():
    COUNTER[0] += 1
    return COUNTER[0]


def public(tour):
    return {k: v for k, v in tour.items() if not k.startswith("_")}


def fold(text):
    for a, b in (("ß", "ss"), ("ä", "ae"), ("ö", "oe"), ("ü", "ue")):
        text = text.lower().replace(a, b)
    return re.sub(r"[^a-z0-9]+", " ", text).strip()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, status, body=b"", kind="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def session(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE and value in SESSIONS and SESSIONS[value]["user"] in USERS:
                return SESSIONS[value]
        return None

    def route(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlsplit(self.path)
        with LOCK:
            if host == "photon.komoot.io":
                return self.photon(url)
            if host == "brouter.de":
                return self.segments(url)
            if host == "tours.example":
                return self.tours(url)
            return self.reply(404, {"message": "unbekannter Host"})

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = route

    # geocoder: every query word in the folded place text
    def photon(self, url):
        if url.path != "/api/":
            return self.reply(404, {"message": "not found"})
        query = parse_qs(url.query)
        words = fold(query.get("q", [""])[0]).split()
        limit = int(query.get("limit", ["10"])[0])
        features = []
        for name, street, number, postcode, city, state, country, kind, lat, lon in PLACES:
            text = fold(" ".join((name, street, number, postcode, city)))
            if words and all(w in text for w in words):
                properties = {k: v for k, v in (("name", name), ("street", street), ("housenumber", number), ("postcode", postcode),
                              ("city", city), ("state", state), ("country", country), ("type", kind)) if v}
                features.append({"type": "Feature", "geometry": {"type": "Point", "coordinates": [float(lon), float(lat)]}, "properties": properties})
        return self.reply(200, {"type": "FeatureCollection", "features": features[:limit]})

    # segment host: plain files with ETag and ranges
    def segments(self, url):
        name = url.path.rsplit("/", 1)[-1]
        path = os.path.join(SEGMENTS, name)
        if not url.path.startswith("/brouter/segments4/") or not re.fullmatch(r"[EW]\d+_[NS]\d+\.rd5", name) or not os.path.isfile(path):
            return self.reply(404, "not found", "text/plain")
        data = open(path, "rb").read()
        etag = '"%s"' % hashlib.sha1(data).hexdigest()
        headers = [("ETag", etag), ("Accept-Ranges", "bytes")]
        match = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range") or "")
        if match and self.headers.get("If-Range", etag) == etag:
            start = int(match.group(1))
            if start >= len(data):
                return self.reply(416, b"", "text/plain", headers + [("Content-Range", "bytes */%d" % len(data))])
            return self.reply(206, data[start:], "application/octet-stream", headers + [("Content-Range", "bytes %d-%d/%d" % (start, len(data) - 1, len(data)))])
        return self.reply(200, data, "application/octet-stream", headers)

    # tours website
    def tours(self, url):
        path, method = url.path, self.command
        if path == "/wp-login.php" and method == "POST":
            form = parse_qs(self.body().decode())
            user = USERS.get(form.get("log", [""])[0])
            if not user or user["password"] != form.get("pwd", [""])[0]:
                return self.reply(200, "<p>Anmeldung fehlgeschlagen</p>", "text/html")
            token = secrets.token_hex(16)
            SESSIONS[token] = {"user": user["name"], "nonce": secrets.token_hex(5)}
            return self.reply(302, b"", "text/html", [("Set-Cookie", "%s=%s; Path=/; Secure; HttpOnly" % (COOKIE, token)), ("Location", "/meine-touren/")])
        if path == "/meine-touren/":
            session = self.session()
            script = "<script>var MalichTours = %s;</script>" % json.dumps({"nonce": session["nonce"]}) if session else ""
            return self.reply(200, "<html><body><h1>Meine Touren</h1>%s<form method=post action=/wp-login.php>"
                              "<input name=log><input name=pwd type=password><button>Anmelden</button></form></body></html>" % script, "text/html")
        if path == "/" and "malich_photo" in parse_qs(url.query):
            session = self.session()
            photo = PHOTOS.get(int(parse_qs(url.query)["malich_photo"][0]))
            if not session or self.headers.get("X-WP-Nonce") != session["nonce"]:
                return self.reply(403, {"message": "Nicht angemeldet."})
            if not photo or photo[0] != session["user"]:
                return self.reply(404, {"message": "Foto nicht gefunden."})
            return self.reply(200, photo[1], "image/jpeg")
        if not path.startswith("/wp-json/"):
            return self.reply(404, "not found", "text/html")
        session = self.session()
        if not session or self.headers.get("X-WP-Nonce") != session["nonce"]:
            return self.reply(401, {"code": "rest_not_logged_in", "message": "Nicht angemeldet."})
        user = USERS[session["user"]]
        if path == "/wp-json/wp/v2/users/me":
            return self.reply(200, {"id": user["id"], "name": user["name"], "slug": user["name"].lower()})
        if path == "/wp-json/malich/v1/account" and method == "DELETE":
            given = json.loads(self.body() or b"{}")
            if given.get("password") != user["password"] or given.get("confirm") is not True:
                return self.reply(400, {"message": "Das Passwort stimmt nicht."})
            for tid in [t for t, tour in TOURS.items() if tour["_owner"] == user["name"]]:
                del TOURS[tid]
            for pid in [p for p, photo in PHOTOS.items() if photo[0] == user["name"]]:
                del PHOTOS[pid]
            del USERS[user["name"]]
            return self.reply(200, {"deleted": True})
        match = re.fullmatch(r"/wp-json/malich/v1/tours(?:/(\d+))?(/photos)?", path)
        if not match:
            return self.reply(404, {"message": "Route nicht gefunden."})
        if match.group(1) is None:
            if method == "GET":
                return self.reply(200, [public(t) for t in TOURS.values() if t["_owner"] == user["name"]])
            if method == "POST":
                return self.save(None, user)
            return self.reply(405, {"message": "Methode nicht erlaubt."})
        tour = TOURS.get(int(match.group(1)))
        if not tour or tour["_owner"] != user["name"]:
            return self.reply(404, {"message": "Tour nicht gefunden."})
        if match.group(2):
            return self.photo(tour, user) if method == "POST" else self.reply(405, {"message": "Methode nicht erlaubt."})
        if method == "GET":
            return self.reply(200, public(tour))
        if method == "PUT":
            return self.save(tour, user)
        return self.reply(405, {"message": "Methode nicht erlaubt."})

    def save(self, tour, user):
        given = json.loads(self.body() or b"{}")
        if not str(given.get("title", "")).strip() or not isinstance(given.get("data"), dict):
            return self.reply(400, {"message": "Titel und Routendaten fehlen."})
        if tour is None:
            tour = {"id": next_id(), "photos": [], "_owner": user["name"]}
            TOURS[tour["id"]] = tour
        tour.update(title=given["title"], report=given.get("report", ""), visibility=given.get("visibility", "private"), data=given["data"])
        return self.reply(200, public(tour))

    def photo(self, tour, user):
        kind = self.headers.get("Content-Type", "")
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(b"Content-Type: " + kind.encode() + b"\r\n\r\n" + self.body())
        fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True) for part in message.iter_parts()}
        jpeg = fields.get("photo") or b""
        if not jpeg.startswith(b"\xff\xd8") or "waypoint" not in fields:
            return self.reply(400, {"message": "Kein JPEG-Foto erhalten."})
        pid = next_id()
        PHOTOS[pid] = (user["name"], jpeg)
        tour["photos"].append({"id": pid, "waypoint": fields["waypoint"].decode(), "caption": (fields.get("caption") or b"").decode()})
        return self.reply(200, public(tour))


if __name__ == "__main__":
    cert, key, SEGMENTS = sys.argv[1:4]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[4]) if len(sys.argv) > 4 else 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("listening on", server.server_address, flush=True)
    server.serve_forever()
