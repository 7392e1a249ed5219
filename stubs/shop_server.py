#!/usr/bin/env python3
"""STAND-IN for the shop server (not part of the product): a small working replacement that answers
only what the desktop client calls, on 127.0.0.1:8000 (Config.LOCAL_URL).

It reads stubs/shop_data.json once at start; from then on all state lives in memory. Every
desktop-sync endpoint but login and register acts for the stationery of the live session named by
the "Authorization: Bearer" token, and answers HTTP 401 without one.

Usage: python3 stubs/shop_server.py [--port 8000] [--data stubs/shop_data.json]
"""
import argparse
import json
import os
import secrets
import threading
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

ENDPOINTS = ("logout", "fetch_orders", "fetch_history", "download_document", "confirm_print", "confirm_pickup",
             "dashboard_stats", "report", "fetch_feedback", "profile", "profile_update", "update_email",
             "update_password", "heartbeat")
LOCK = threading.Lock()
DB = {}
SESSIONS = {}  # api_token -> stationery id


def load(path):
    with open(path, encoding="utf-8") as f:
        DB.update(json.load(f))
    today = date.today()
    for o in DB["orders"]:
        o["created_at"] = f"{today - timedelta(days=o.pop('days_ago'))} {o.pop('time')}"
        shop = stationery(o["stationery_id"])
        pages = o["bw_pages"] * shop["price_per_page_bw"] + o["color_pages"] * shop["price_per_page_color"]
        extras = (shop["binding_price"] if o["binding"] else 0) + (shop["lamination_price"] if o["lamination"] else 0)
        o["total_price"] = (pages + extras) * o["copies"]
    for f in DB["feedback"]:
        f["date"] = f"{today - timedelta(days=f.pop('days_ago'))} 12:00:00"


def stationery(sid):
    return next(s for s in DB["stationeries"] if s["id"] == sid)


def public_order(o):
    shop = stationery(o["stationery_id"])
    fee = shop["platform_fee"]
    share = 1 - fee["percent"] / 100 if fee["payer"] == "stationery" else 1
    out = {k: v for k, v in o.items() if k != "stationery_id"}
    out.update(shop_amount=round(o["total_price"] * share, 2), file_size=f"{o['pages'] * 48} KB",
               sheets=o["pages"] * o["copies"])
    return out


def pdf_document(order):
    """A real PDF with one page per page of the order."""
    n = order["pages"]
    objects = ["<< /Type /Catalog /Pages 2 0 R >>",
               "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join(f"{4 + 2 * i} 0 R" for i in range(n)), n),
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i in range(n):
        text = f"{order['file_name']} - page {i + 1} of {n}".replace("(", "[").replace(")", "]")
        stream = f"BT /F1 24 Tf 72 720 Td ({text}) Tj ET"
        objects.append(f"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                       f"/Resources << /Font << /F1 3 0 R >> >> /Contents {5 + 2 * i} 0 R >>")
        objects.append(f"<< /Length {len(stream)} >>\nstream\n{stream}\nendstream")
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += f"{number} 0 obj\n{body}\nendobj\n".encode("latin-1")
    xref = len(out)
    out += f"xref\n0 {len(objects) + 1}\n0000000000 65535 f \n".encode()
    out += "".join(f"{o:010d} 00000 n \n" for o in offsets).encode()
    out += f"trailer\n<< /Size {len(objects) + 1} /Root 1 0 R >>\nstartxref\n{xref}\n%%EOF\n".encode()
    return bytes(out)


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, status=200, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/api/regions":
            return self.reply([{"id": r["id"], "name": r["name"]} for r in DB["regions"]])
        if self.path.startswith("/api/universities/"):
            region = self.path.rsplit("/", 1)[1]
            return self.reply([{"id": u["id"], "name": u["name"]} for u in DB["universities"]
                               if str(u["region_id"]) == region])
        self.reply(b"Shop server stand-in\n", ctype="text/plain")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        action = self.path.rsplit("/", 1)[1]
        with LOCK:
            if action in ("login", "register"):
                return getattr(self, action)(form)
            token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
            if token not in SESSIONS:
                return self.reply({"success": False, "message": "Unauthenticated."}, 401)
            if action.replace("-", "_") not in ENDPOINTS:
                return self.reply({"success": False, "message": "Not found."}, 404)
            getattr(self, action.replace("-", "_"))(form, stationery(SESSIONS[token]), token)

    def login(self, form):
        shop = next((s for s in DB["stationeries"] if s["email"] == form.get("email", "")), None)
        if shop is None or shop["password"] != form.get("password"):
            return self.reply({"success": False, "message": "Invalid email or password."}, 401)
        if not shop["approved"]:
            return self.reply({"success": False, "message": "Your account is waiting for admin approval."}, 403)
        token = secrets.token_hex(24)
        SESSIONS[token] = shop["id"]
        self.reply({"success": True, "stationery_id": shop["id"], "name": shop["name"], "api_token": token})

    def register(self, form):
        missing = [k for k in ("name", "email", "password") if not form.get(k, "").strip()]
        if missing:
            return self.reply({"success": False, "message": f"The {missing[0]} field is required."}, 422)
        if any(s["email"] == form["email"] for s in DB["stationeries"]):
            return self.reply({"success": False, "message": "The email has already been taken."}, 422)
        DB["stationeries"].append({
            "id": max(s["id"] for s in DB["stationeries"]) + 1, "name": form["name"], "email": form["email"],
            "password": form["password"], "approved": False, "university_id": int(form.get("university_id", 0)),
            "price_per_page_bw": 0.0, "price_per_page_color": 0.0, "provides_binding": False, "binding_price": 0.0,
            "provides_lamination": False, "lamination_price": 0.0,
            "platform_fee": {"owner_can_choose": False, "payer": "stationery", "percent": 5.0}})
        self.reply({"success": True, "message": "Account created and waiting for approval."})

    def logout(self, form, shop, token):
        del SESSIONS[token]
        self.reply({"success": True})

    def orders_of(self, shop):
        return [o for o in DB["orders"] if o["stationery_id"] == shop["id"]]

    def fetch_orders(self, form, shop, token):
        pending = [public_order(o) for o in self.orders_of(shop) if o["order_status"] == "paid"]
        self.reply({"success": True, "orders": sorted(pending, key=lambda o: o["created_at"])})

    def fetch_history(self, form, shop, token):
        search = form.get("search", "").lower()
        done = [public_order(o) for o in self.orders_of(shop) if o["order_status"] != "paid"
                and any(search in o[k].lower() for k in ("file_name", "user_name", "qr_code"))]
        self.reply({"success": True, "orders": sorted(done, key=lambda o: o["created_at"], reverse=True)})

    def own_order(self, form, shop):
        return next((o for o in self.orders_of(shop) if str(o["order_id"]) == form.get("order_id")), None)

    def download_document(self, form, shop, token):
        order = self.own_order(form, shop)
        if order is None:
            return self.reply({"success": False, "message": "Order not found."}, 404)
        self.reply(pdf_document(order), ctype="application/pdf")

    def confirm_print(self, form, shop, token):
        order = self.own_order(form, shop)
        if order is None:
            return self.reply({"success": False, "message": "Order not found."}, 404)
        order["order_status"] = "printed"
        self.reply({"success": True})

    def confirm_pickup(self, form, shop, token):
        order = next((o for o in self.orders_of(shop) if o["qr_code"] == form.get("code")), None)
        if order is None:
            return self.reply({"success": False, "message": "No order has this pickup code."}, 404)
        if order["pickup_status"] == "picked_up":
            return self.reply({"success": True, "message": f"Already picked up: order #{order['order_id']}."})
        order["pickup_status"] = "picked_up"
        self.reply({"success": True, "message": f"Order #{order['order_id']} picked up by {order['user_name']}."})

    def dashboard_stats(self, form, shop, token):
        orders = [public_order(o) for o in self.orders_of(shop)]
        today = [o for o in orders if o["created_at"].startswith(str(date.today()))]
        self.reply({"success": True, "stats": {
            "orders_today": len(today), "income_today": sum(o["shop_amount"] for o in today),
            "total_orders": len(orders), "total_income": sum(o["shop_amount"] for o in orders),
            "bw_pages": sum(o["bw_pages"] * o["copies"] for o in orders),
            "color_pages": sum(o["color_pages"] * o["copies"] for o in orders)}})

    def report(self, form, shop, token):
        start, end = form.get("start_date", ""), form.get("end_date", "")
        rows = [{k: o[k] for k in ("created_at", "order_id", "print_type", "total_price")}
                for o in sorted(self.orders_of(shop), key=lambda o: o["created_at"])
                if start <= o["created_at"][:10] <= end]
        self.reply({"success": True, "data": rows, "summary": {"revenue": sum(r["total_price"] for r in rows)}})

    def fetch_feedback(self, form, shop, token):
        self.reply({"success": True, "feedback": [{k: f[k] for k in ("rating", "comment", "date", "user")}
                                                   for f in DB["feedback"] if f["stationery_id"] == shop["id"]]})

    def profile(self, form, shop, token):
        keys = ("price_per_page_bw", "price_per_page_color", "provides_binding", "binding_price",
                "provides_lamination", "lamination_price", "platform_fee")
        self.reply({"success": True, "profile": dict({k: shop[k] for k in keys},
                                                     stationery_name=shop["name"], owner_email=shop["email"])})

    def profile_update(self, form, shop, token):
        try:
            prices = {k: float(form[k]) for k in ("price_per_page_bw", "price_per_page_color",
                                                  "binding_price", "lamination_price")}
        except (KeyError, ValueError):
            return self.reply({"success": False, "message": "Prices must be numbers."}, 422)
        shop.update(prices, name=form.get("name") or shop["name"],
                    provides_binding=form.get("provides_binding") == "1",
                    provides_lamination=form.get("provides_lamination") == "1")
        if shop["platform_fee"]["owner_can_choose"] and form.get("platform_fee_payer") in ("student", "stationery"):
            shop["platform_fee"]["payer"] = form["platform_fee_payer"]
        self.reply({"success": True})

    def update_email(self, form, shop, token):
        if form.get("current_password") != shop["password"]:
            return self.reply({"success": False, "message": "The current password is incorrect."}, 422)
        email = form.get("new_email", "").strip()
        if "@" not in email or any(s["email"] == email for s in DB["stationeries"] if s is not shop):
            return self.reply({"success": False, "message": "That email cannot be used."}, 422)
        shop["email"] = email
        self.reply({"success": True})

    def update_password(self, form, shop, token):
        if form.get("current_password") != shop["password"]:
            return self.reply({"success": False, "message": "The current password is incorrect."}, 422)
        if len(form.get("new_password", "")) < 8:
            return self.reply({"success": False, "errors": {
                "new_password": ["The new password must be at least 8 characters."]}}, 422)
        shop["password"] = form["new_password"]
        for other in [t for t, sid in SESSIONS.items() if sid == shop["id"] and t != token]:
            del SESSIONS[other]
        self.reply({"success": True})

    def heartbeat(self, form, shop, token):
        print(f"{datetime.now():%H:%M:%S} heartbeat {shop['name']}: "
              + " ".join(f"{k}={v}" for k, v in form.items() if k != "stationery_id"), flush=True)
        self.reply({"success": True})

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the shop server.")
    ap.add_argument("--port", type=int, default=8000)
    ap.add_argument("--data", default=os.path.join(here, "shop_data.json"))
    args = ap.parse_args()
    load(args.data)
    print(f"shop server stand-in on http://127.0.0.1:{args.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
