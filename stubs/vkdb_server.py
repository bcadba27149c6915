"""Stand-in for the vkdb submission server, which can't be reached from here.

POST /api/submit takes the JSON that VkdbClient sends (code, dump, vkpeak, label, device_model,
platform), keeps each report in memory while it runs, and answers in the fields that VkdbClient reads:
ok, reportId, status, duplicate and error. Start: python3 stubs/vkdb_server.py [port] (default 8765).
"""
import json
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

reports = []  # the submitted bodies; a report's id is its position + 1
ids_by_dump = {}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/submit":
            return self.answer(404, {"ok": False, "error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            json.loads(body["dump"])
        except (ValueError, TypeError, KeyError):
            return self.answer(400, {"ok": False, "error": "body or dump is not JSON"})
        if not re.fullmatch(r"\d{8}", str(body.get("code"))):
            return self.answer(400, {"ok": False, "error": "code must be 8 digits"})
        with lock:
            duplicate = body["dump"] in ids_by_dump
            if not duplicate:
                reports.append(body)
                ids_by_dump[body["dump"]] = len(reports)
            report_id = ids_by_dump[body["dump"]]
        self.answer(200, {"ok": True, "reportId": report_id, "status": "stored", "duplicate": duplicate})

    def answer(self, code, payload):
        data = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"vkdb stand-in server on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
