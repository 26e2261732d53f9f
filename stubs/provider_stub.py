#!/usr/bin/env python3
"""Stand-in for the IPTV provider's server, which can't be had here (not the real service).

Serves player_api.php, Xtream Codes style, from a JSON data file, on 127.0.0.1 only:

    python3 stubs/provider_stub.py stubs/provider-data.json 8099

The data file holds "accounts" (username, password, exp_date) and the lists that each action returns:
"live_categories", "vod_categories", "series_categories", "live_streams". A request whose username
and password match no account gets 401; without an action it gets the account's user_info.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ACTIONS = {
    "get_live_categories": "live_categories",
    "get_vod_categories": "vod_categories",
    "get_series_categories": "series_categories",
    "get_live_streams": "live_streams",
}


def answer(data, url):
    """The (status, body) that the provider gives for this request path and query."""
    parts = urlparse(url)
    if parts.path != "/player_api.php":
        return 404, {"error": "not found"}
    query = {key: values[0] for key, values in parse_qs(parts.query).items()}
    account = next((a for a in data.get("accounts", [])
                    if a.get("username") == query.get("username") and a.get("password") == query.get("password")), None)
    if account is None:
        return 401, {"user_info": {"auth": 0}}
    action = query.get("action")
    if action is None:
        return 200, {"user_info": {"auth": 1, "username": account["username"], "status": "Active",
                                   "exp_date": account.get("exp_date")}}
    if action not in ACTIONS:
        return 400, {"error": "unknown action " + action}
    items = data.get(ACTIONS[action], [])
    if "category_id" in query:
        items = [item for item in items if str(item.get("category_id")) == query["category_id"]]
    return 200, items


def main():
    data_file, port = sys.argv[1], int(sys.argv[2])
    with open(data_file, encoding="utf-8") as f:
        data = json.load(f)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            status, body = answer(data, self.path)
            payload = json.dumps(body).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

    print("provider stand-in on http://127.0.0.1:%d/player_api.php" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
