#!/usr/bin/env python3
"""Stand-in for the two back-end servers the library talks to: the Highway server (handshake,
events, meta-data upload) and the services server (insights, hot-lanes meta-data and state sync).

One process serves both URL sets (HighwayConfig.setUrls points both at it). Python 3 standard
library only; all state lives in memory and every answer is computed from what was received.

  python3 stubs/server.py [--port N] [--forbid insights,meta,state] [--meta FILE] [--genre N]
                          [--alive-timeout SECONDS]

The first stdout line is the port. Bodies may be gzip; "hs" (the signature) is ignored.
GET /received returns everything stored, for tests.
"""
import argparse
import gzip
import json
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Fields of HighwayUtils.buildRequest, plus what HttpRequestSender adds ("ts", "hs") and what the
# state syncer adds to a request that is not state ("extra" carries aliveTimeout, "name" on live).
REQUEST_FIELDS = {"gameKey", "envKey", "clientTimeZone", "clientTime", "hwVersion", "uid",
                  "deviceId", "platform", "deviceFamily", "dv", "countryCode", "ts", "hs",
                  "extra", "name"}
MODELS = ("economyModel", "levelupModel")   # what /connect may ask for and /meta receives
STATE_KEYS = ("balances", "levelup")         # the data keys of the sync components
PURCHASE_EVENT = "st_market_purchase"
HOUR_MS = 3600 * 1000


def now_ms():
    return int(time.time() * 1000)


class Store:
    """Everything the server has received. One lock guards it all."""

    def __init__(self, meta_models, genre, alive_timeout):
        self.lock = threading.Lock()
        self.identities = {}   # (gameKey, kind, id...) -> uid
        self.uid_games = {}    # uid -> gameKey
        self.integrations = {} # uid -> the integration versions of its last handshake
        self.events = {}       # uid (or deviceId) -> [event body]
        self.meta = {}         # gameKey -> {model name: {"version", "data"}}
        self.states = {}       # uid -> {"state": {...}, "lastDevice": deviceId}
        self.sessions = {}     # uid -> {"deviceId", "seen": monotonic seconds}
        self.server_meta = meta_models   # component -> {"version", "data"} (the --meta file)
        self.genre = genre
        self.alive_timeout = alive_timeout

    def dump(self):
        now = time.monotonic()
        return {
            "uids": {uid: game for uid, game in self.uid_games.items()},
            "integrations": self.integrations,
            "events": self.events,
            "meta": self.meta,
            "states": self.states,
            "sessions": {uid: {"deviceId": s["deviceId"], "idleSeconds": round(now - s["seen"], 3)}
                         for uid, s in self.sessions.items()},
            "serverMeta": self.server_meta,
        }


# ---- Highway ---------------------------------------------------------------------------------

def h_connect(st, body):
    game = body.get("gameKey")
    profiles = body.get("profiles") or {}
    social = next(((p, pid) for p, pid in profiles.items() if pid), None)
    if social:
        key, uid_type = (game, "social") + social, 1
    else:
        key, uid_type = (game, "device", body.get("deviceId")), 0
    uid = st.identities.setdefault(key, uuid.uuid4().hex)
    st.uid_games[uid] = game
    st.integrations[uid] = body.get("integrations") or {}
    received = st.meta.get(game, {})
    return 200, {"uid": uid, "uidType": uid_type,
                 "models": [m for m in MODELS if m not in received]}


def h_events(st, body):
    owner = body.get("uid") or body.get("deviceId") or ""
    st.events.setdefault(owner, []).append(body)
    if body.get("uid") and body.get("gameKey"):
        st.uid_games.setdefault(body["uid"], body["gameKey"])
    return 200, {}


def h_meta(st, body):
    models = st.meta.setdefault(body.get("gameKey"), {})
    for name in MODELS:
        if name in body:
            old = models.get(name, {}).get("version", 0)
            models[name] = {"version": max(now_ms(), old + 1), "data": body[name]}
    return 200, {}


# ---- Services: insights ----------------------------------------------------------------------

def purchases(st, uid, game):
    return [e for e in st.events.get(uid, [])
            if e.get("name") == PURCHASE_EVENT and e.get("gameKey", game) == game]


def h_insights(st, body):
    uid, game = body.get("uid"), body.get("gameKey")
    if not uid:
        return 400, {"error": "uid is required"}
    mine = purchases(st, uid, game)
    counts = [0, 0, 0, 0]
    for e in mine:
        # clientTimeZone is the raw offset in hours (a double, e.g. 5.5), see HighwayUtils.
        tz = e.get("clientTimeZone", body.get("clientTimeZone", 0)) or 0
        local_ms = int(e.get("clientTime", 0)) + int(round(float(tz) * HOUR_MS))
        counts[(local_ms // HOUR_MS) % 24 // 6] += 1
    top = {str(q): c / len(mine) for q, c in enumerate(counts)} if mine else {}
    users = {u for u, g in st.uid_games.items() if g == game} | {uid}
    mine_count = len(mine)
    rank = 1 + sum(1 for u in users if len(purchases(st, u, game)) > mine_count)
    return 200, {"userInsights": {"pay": {"top": top,
                                          "payRankByGenre": {str(st.genre): rank}}}}


# ---- Services: hot lanes ---------------------------------------------------------------------

def h_hot_meta(st, body):
    last = body.get("lastUpdate") or {}
    out = {}
    for component, model in st.server_meta.items():
        if model["version"] > int(last.get(component, 0) or 0):
            out[component] = {"version": model["version"], "data": model["data"]}
    return 200, out


def claim_session(st, uid, device):
    """The device takes (or keeps) the uid's session; False while another device's is alive."""
    now = time.monotonic()
    s = st.sessions.get(uid)
    if s and s["deviceId"] != device and now - s["seen"] < st.alive_timeout:
        return False
    st.sessions[uid] = {"deviceId": device, "seen": now}
    return True


def apply_live(state, name, extra):
    """Updates the stored state as StoreSyncComponent's / LevelUpSyncComponent's events say."""
    if name == "sync_lu_state_changed" and isinstance(extra.get("levelup"), dict):
        state["levelup"] = extra["levelup"]
        return True
    item = extra.get("itemId")
    if not item or name not in ("sync_c_balance_changed", "sync_g_balance_changed",
                                "sync_g_equipped", "sync_g_unequipped", "sync_g_upgrade"):
        return False
    entry = state.setdefault("balances", {}).setdefault(item, {})
    if name.endswith("_balance_changed"):
        entry["balance"] = extra.get("balance", entry.get("balance", 0))
    elif name == "sync_g_upgrade":
        upgrade = extra.get("currentUpgradeItemId")
        if upgrade in (None, "", "none"):   # "none" is how the component says "no upgrade"
            entry.pop("currentUpgrade", None)
        else:
            entry["currentUpgrade"] = upgrade
    else:
        entry["equipped"] = name == "sync_g_equipped"
    return True


def h_state(st, action, body):
    uid = body.get("uid") or body.get("deviceId")
    device = body.get("deviceId")
    if not uid:
        return 400, {"error": "uid is required"}
    if action == "stop":
        s = st.sessions.get(uid)
        if s and s["deviceId"] == device:
            del st.sessions[uid]
        return 200, {}
    if not claim_session(st, uid, device):
        return 409, {"error": "user is connected on another device"}
    record = st.states.setdefault(uid, {"state": {}, "lastDevice": None})
    if action == "connect":
        state = record["state"]
        return 200, {"state": state,
                     "needed": ["sync." + k for k in STATE_KEYS if k not in state],
                     "last": record["lastDevice"] is not None and record["lastDevice"] == device,
                     "aliveTimeout": st.alive_timeout}
    if action == "send":
        sent = {k: v for k, v in body.items() if k not in REQUEST_FIELDS}
        record["state"].update(sent)
        if sent:
            record["lastDevice"] = device
    elif action == "live":
        if apply_live(record["state"], body.get("name", ""), body.get("extra") or {}):
            record["lastDevice"] = device
    elif action == "reset":
        st.states[uid] = {"state": {}, "lastDevice": None}
    return 200, {}   # touch: claiming the session was all


# ---- HTTP ------------------------------------------------------------------------------------

HIGHWAY = {"/connect": h_connect, "/events": h_events, "/meta": h_meta}
GROUPS = {"/insights/": "insights", "/hotlanes/meta": "meta", "/hotlanes/state/": "state"}
STATE_ACTIONS = ("connect", "send", "live", "reset", "stop", "touch")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"   # answers "Expect: 100-continue" at once, as the HTTP client waits for it
    store = None      # set in main
    forbidden = set()

    def handle(self):
        try:
            super().handle()
        except ConnectionError:   # a client that goes away with its connection kept alive
            pass

    def answer(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def path_only(self):   # "//connect" (a base URL ending in "/") is "/connect"
        return "/" + "/".join(p for p in self.path.split("?", 1)[0].split("/") if p)

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                raw += self.rfile.read(size)
                self.rfile.readline()
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if "gzip" in self.headers.get("Content-Encoding", "").lower() or raw[:2] == b"\x1f\x8b":
            raw = gzip.decompress(raw)
        body = json.loads(raw.decode("utf-8") or "{}")
        if not isinstance(body, dict):
            raise ValueError("body is not a JSON object")
        body.pop("hs", None)
        return body

    def do_GET(self):
        path = self.path_only()
        if path == "/test":
            return self.answer(200, {})
        if path == "/received":
            with self.store.lock:
                snapshot = json.loads(json.dumps(self.store.dump()))
            return self.answer(200, snapshot)
        self.answer(404, {"error": "no such endpoint: " + path})

    def do_POST(self):
        path = self.path_only()
        try:
            body = self.read_body()
        except (ValueError, OSError, EOFError) as e:
            return self.answer(400, {"error": "bad body: %s" % e})
        for prefix, group in GROUPS.items():
            if path.startswith(prefix) and group in self.forbidden:
                return self.answer(403, {"error": group + " is not allowed for this game"})
        st = self.store
        with st.lock:
            if path in HIGHWAY:
                status, obj = HIGHWAY[path](st, body)
            elif path == "/insights/fetch":
                status, obj = h_insights(st, body)
            elif path == "/hotlanes/meta":
                status, obj = h_hot_meta(st, body)
            elif path.startswith("/hotlanes/state/") and path.rsplit("/", 1)[1] in STATE_ACTIONS:
                status, obj = h_state(st, path.rsplit("/", 1)[1], body)
            else:
                status, obj = 404, {"error": "no such endpoint: " + path}
            obj = json.loads(json.dumps(obj))   # a snapshot, written after the lock is gone
        self.answer(status, obj)

    def log_message(self, fmt, *args):
        sys.stderr.write("server: %s\n" % (fmt % args))


def load_meta(path):
    if not path:
        return {}
    with open(path, encoding="utf-8") as f:
        raw = json.load(f)
    stamp = now_ms()
    return {name: {"version": int(m.get("version", stamp)), "data": m.get("data", {})}
            for name, m in raw.items()}


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--forbid", default="", help="comma list of insights,meta,state -> 403")
    ap.add_argument("--meta", help="JSON {component: {version, data}} of newer models")
    ap.add_argument("--genre", type=int, default=0, help="the game's genre ordinal")
    ap.add_argument("--alive-timeout", type=int, default=60, help="state session timeout, seconds")
    args = ap.parse_args()

    forbidden = {g.strip() for g in args.forbid.split(",") if g.strip()}
    unknown = forbidden - set(GROUPS.values())
    if unknown:
        ap.error("unknown --forbid group(s): " + ",".join(sorted(unknown)))
    Handler.store = Store(load_meta(args.meta), args.genre, args.alive_timeout)
    Handler.forbidden = forbidden

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
