#!/usr/bin/env python3
"""A plain stand-in for the AI re-check's two outside engines (the free engine and Gemini), not a real model.

It lets ai/GeminiReCheckClient's own request and parsing code run on this machine:
    python3 stubs/ai_engines.py 8765
    -Dpridanix.ai.free.url=http://127.0.0.1:8765/
    -Dpridanix.ai.gemini.url=http://127.0.0.1:8765/v1beta/models/gemini-1.5-flash:generateContent
Its verdict comes from the page's text in the request: not safe when it holds one of a few immodesty words.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

IMMODEST_WORDS = ("nude", "naked", "topless", "lingerie", "erotic", "boudoir", "עירום")


def verdict(engine, page_text):
    found = [word for word in IMMODEST_WORDS if word in page_text.lower()]
    reason = f"{engine}: נמצאה בטקסט מילה לא צנועה" if found else f"{engine}: לא נמצאו בטקסט מילים לא צנועות"
    return {"safe": not found, "reason_he": reason}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path.split("?")[0].endswith(":generateContent"):
            prompt = request["contents"][0]["parts"][0]["text"]
            # The prompt's own rules name the words too: only the page part after "URL:" counts.
            text = json.dumps(verdict("Gemini", prompt[prompt.rfind("URL:"):]), ensure_ascii=False)
            answer = {"candidates": [{"content": {"parts": [{"text": text}]}}]}
        else:
            page = " ".join(m["content"] for m in request.get("messages", []) if m.get("role") == "user")
            answer = verdict("המנוע החינמי", page)
        body = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
