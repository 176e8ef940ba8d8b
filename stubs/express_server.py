"""Stand-in for the express API server: GET /express?number=N answers {"result": that parcel or null}."""
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

PARCELS = {p["number"]: p for p in json.load(open(sys.path[0] + "/parcels.json", encoding="utf-8"))}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        number = parse_qs(self.path.partition("?")[2]).get("number", [""])[0]
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps({"result": PARCELS.get(number)}).encode())


HTTPServer(("127.0.0.1", 8765), Handler).serve_forever()
