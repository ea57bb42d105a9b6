#!/usr/bin/env python3
"""Stand-in for the weather service (天气服务替身) that the main station fetches.

Answers GET /data/sk/<cityid>.html with {"weatherinfo": {...}}: the observations in
DIR/<cityid>.json (a small file a tester edits, read again at every request), with
"cityid" and "time" (HH:MM, now) added. Unknown city: 404.
The main station is pointed at it with
  -Dweather.url=http://127.0.0.1:PORT/data/sk/101050101.html

usage: weather.py PORT DIR
"""
import json, os, re, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        m = re.fullmatch(r"/data/sk/(\w+)\.html", self.path.split("?")[0])
        path = m and os.path.join(sys.argv[2], m.group(1) + ".json")
        if not path or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, encoding="utf-8") as f:
            obs = json.load(f)
        obs.update(cityid=m.group(1), time=time.strftime("%H:%M"))
        body = json.dumps({"weatherinfo": obs}, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("weather stand-in on port %d" % server.server_port, flush=True)
    server.serve_forever()
