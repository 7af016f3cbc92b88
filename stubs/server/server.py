#!/usr/bin/env python3
"""Stand-in for the app's web API (https://portal.example) and its media hosts, which can't be had here.

Python 3 standard library only. It answers every endpoint of API/APIInterface.java with the JSON
names the app's models read, keeps its state in memory, seeded from data.json next to this file,
and serves the media files the seeded items name (generated placeholder PNGs, a small PDF, a short
WAV, a DASH manifest); a paid exam question's image needs a live access token in "?token=", a free
one's goes to anyone. Every host the app names is served alike; start.sh maps them to 127.0.0.1.

The links the real service would mail go to mail.log beside this file.
Environment: YOSAR_STUB_DIR (runtime dir: stub.crt, stub.key; default /tmp/yosar-stub),
YOSAR_STUB_PORT (default 443), YOSAR_STUB_TOKEN_TTL (access token lifetime in seconds, default 3600).

Test-only endpoints (the app never calls them):
POST /__test/premium?email=[&days=30][&upcoming=0][&past=1] (premium with an active order, that
many upcoming and expired orders), GET /__test/messages?email= (the contact messages received),
POST /__test/expire?email= (the account's access tokens go stale), POST /__test/builds (JSON list
replacing the supported builds), GET /__test/mail?email= (the mailed links), GET /__test/user?email=
(the account as the server keeps it).
Google/Facebook sign-in stand-in: the identity token names the account, "google:alice@example.com",
"facebook:bob@example.com" or just an email; a token without "@" becomes <token>@<provider>.example.
"""
import email.parser
import email.policy
import hashlib
import io
import json
import os
import random
import re
import secrets
import ssl
import struct
import sys
import threading
import time
import uuid
import wave
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN_DIR = os.environ.get("YOSAR_STUB_DIR", "/tmp/yosar-stub")
PORT = int(os.environ.get("YOSAR_STUB_PORT", "443"))
TOKEN_TTL = int(os.environ.get("YOSAR_STUB_TOKEN_TTL", "3600"))
PAGE_SIZE = 10
# JSON section name -> attachmentType the favourites screens read
SECTIONS = {"mainContent": 1, "supportingContent": 2, "exercises": 3, "questions": 4}
GRANTS = {"urn:ietf:params:oauth:grant-type:google_identity_token": "google",
          "urn:ietf:params:oauth:grant-type:facebook_identity_token": "facebook"}
LOCK = threading.RLock()


def now(delta_days=0):
    t = datetime.now(timezone.utc) + timedelta(days=delta_days)
    return t.strftime("%Y-%m-%dT%H:%M:%S")


def loc(value, lang):
    """A {"ar","en","tr"} value in the language asked for (Arabic when missing); plain values as is."""
    return value.get(lang) or value.get("ar") if isinstance(value, dict) else value


class Reply(Exception):
    def __init__(self, status, body, ctype="application/json; charset=utf-8", headers=()):
        self.status, self.body, self.ctype, self.headers = status, body, ctype, list(headers)


def envelope(data=None, errors=()):
    return {"success": not errors, "errors": list(errors), "requestId": uuid.uuid4().hex,
            "timeStamp": now(), "data": data}


def fail(message, status=200):
    raise Reply(status, envelope(errors=[message]))


def token_error(error, description):
    raise Reply(400, {"error": error, "error_description": description})


# ---------------------------------------------------------------- media

def png(seed):
    r, g, b = hashlib.md5(seed.encode()).digest()[:3]
    w = h = 64
    raw = b"".join(b"\0" + bytes((r, g, b)) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def pdf(title):
    text = title.encode("latin-1", "replace").replace(b"\\", b"\\\\").replace(b"(", b"\\(").replace(b")", b"\\)")
    stream = b"BT /F1 14 Tf 20 100 Td (" + text + b") Tj ET"
    objects = [b"<< /Type /Catalog /Pages 2 0 R >>",
               b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Contents 4 0 R"
               b" /Resources << /Font << /F1 5 0 R >> >> >>",
               b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
               b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = b"%PDF-1.4\n", []
    for i, obj in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + obj + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    return out + b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)


def wav():
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(8000)
        w.writeframes(bytes(128 + (40 if (i // 9) % 2 else -40) for i in range(4000)))  # 0.5 s, ~440 Hz
    return buf.getvalue()


def mpd(name):
    return ('<?xml version="1.0" encoding="UTF-8"?>\n'
            '<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT2S"'
            ' minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">\n'
            ' <Period>\n  <AdaptationSet mimeType="video/mp4" contentType="video">\n'
            '   <Representation id="1" bandwidth="100000" width="64" height="64" codecs="avc1.42c00a">\n'
            '    <BaseURL>%s.mp4</BaseURL>\n   </Representation>\n  </AdaptationSet>\n </Period>\n</MPD>\n' % name).encode()


MP4 = struct.pack(">I4s4sI4s4s", 24, b"ftyp", b"isom", 0x200, b"isom", b"avc1")  # header box only
MEDIA_TYPES = {".png": "image/png", ".pdf": "application/pdf", ".wav": "audio/wav",
               ".mpd": "application/dash+xml", ".mp4": "video/mp4"}


def media_bytes(path, title):
    base, ext = os.path.splitext(path)
    if ext == ".png":
        return png(path)
    if ext == ".pdf":
        return pdf(title)
    if ext == ".wav":
        return wav()
    if ext == ".mpd":
        return mpd(os.path.basename(base))
    return MP4


# ---------------------------------------------------------------- state

class State:
    def __init__(self):
        with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
            self.d = json.load(f)
        self.users, self.access, self.refresh = {}, {}, {}   # email -> user; token -> session
        self.quizzes, self.photos, self.mail, self.messages = {}, {}, [], []
        self.builds = list(self.d["supportedBuilds"])
        self.lessons, self.items, self.media = {}, {}, {}      # id -> ...; served path -> title
        for book in self.d["books"]:
            for lesson in book["lessons"]:
                self.lessons[lesson["id"]] = (lesson, book)
                for section in SECTIONS:
                    for item in lesson.get(section, []):
                        self.items[item["id"]] = (item, section, lesson, book)
                        for key in ("image", "video", "pdf", "audio"):
                            if item.get(key):
                                self.media[item[key]] = item["title"]
        for q in self.d["quizBank"]:
            self.media[q["image"]] = q["title"]
        names = [b["img"] for b in self.d["banners"]] + [h["imageFile"] for h in self.d["howTos"]]
        for p in self.d["publishers"]:
            names += [p["photo"]] + [b["photo"] for b in p["books"]]
        for name in names:
            self.media["/api/Services/Download/" + name] = name
        for path in [p for p in self.media if p.endswith(".mpd")]:
            self.media[path[:-4] + ".mp4"] = self.media[path]
        for a in self.d["accounts"]:
            self.add_user(a["email"], a["displayName"], a.get("phoneNumber", ""), a["password"],
                          a["confirmed"], a["active"], a.get("confirmCode"))

    def add_user(self, mail, name, phone, password, confirmed, active=True, code=None):
        user = {"id": str(uuid.uuid4()), "email": mail, "displayName": name, "phoneNumber": phone,
                "password": password, "confirmed": confirmed, "active": active, "lang": "ar",
                "photo": None, "createdDate": now(), "confirmCode": code, "resetCode": None,
                "bookmarks": [], "viewed": {}, "premium": False, "subscriptions": None}
        self.users[mail.lower()] = user
        return user

    def send_mail(self, user, kind, code):
        link = "https://portal.example/Account/%s?Email=%s&code=%s" % (kind, quote(user["email"], safe=""), quote(code, safe=""))
        self.mail.append({"email": user["email"], "kind": kind, "link": link})
        os.makedirs(RUN_DIR, exist_ok=True)
        with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "mail.log"), "a", encoding="utf-8") as f:
            f.write("%s To: %s %s: %s\n" % (now(), user["email"], kind, link))

    def sign_in(self, user):
        """One session per account: signing in ends the sessions of any other device."""
        for tok, s in list(self.access.items()):
            if s["email"] == user["email"]:
                del self.access[tok]
        for s in self.refresh.values():
            if s["email"] == user["email"]:
                s["revoked"] = True
        refresh = secrets.token_urlsafe(24)
        self.refresh[refresh] = {"email": user["email"], "revoked": False}
        return self.issue(user, refresh)

    def issue(self, user, refresh):
        tok = secrets.token_urlsafe(24)
        self.access[tok] = {"email": user["email"], "exp": time.time() + TOKEN_TTL}
        return {"access_token": tok, "token_type": "Bearer", "expires_in": TOKEN_TTL,
                "refresh_token": refresh, "scope": "offline_access"}

    # ------------------------------------------------ views

    def shared(self, item, section, lesson, book, user):
        return dict(item, lessonId=lesson["id"], bookId=book["id"],
                    attachmentContent=1 if item.get("video") else 3 if section == "questions" else 2,
                    isBookmarked=bool(user) and item["id"] in user["bookmarks"])

    def quiz_view(self, quiz, user):
        bank = {q["id"]: q for q in self.d["quizBank"]}
        qas = []
        for qid in quiz["questions"]:
            q = bank[qid]
            qas.append({"question": {"id": q["id"], "title": q["title"], "image": q["image"], "video": None,
                                     "pdf": None, "audio": None, "description": q["description"],
                                     "correctOption": q["correctOption"], "isBookmarked": q["id"] in user["bookmarks"],
                                     "attachmentContent": 3, "lessonId": q["lessonId"]},
                        "answer": quiz["answers"].get(qid)})
        answered = sum(1 for qa in qas if qa["answer"] is not None)
        correct = sum(1 for qa in qas if qa["answer"] == qa["question"]["correctOption"])
        return {"id": quiz["id"], "startDate": quiz["startDate"], "finishDate": quiz["finishDate"],
                "totalQuestions": len(qas), "answeredQuestions": answered, "correctAnswers": correct,
                "wrongAnswers": answered - correct, "quizQuestions": qas}

    def performance(self, user):
        bank = {q["id"]: q for q in self.d["quizBank"]}
        done = sorted((q for q in self.quizzes.values() if q["email"] == user["email"] and q["finishDate"]),
                      key=lambda q: q["finishDate"])
        quizzes, per_book, points = [], {}, 0
        for quiz in done:
            correct = 0
            for qid in quiz["questions"]:
                ok = quiz["answers"].get(qid) == bank[qid]["correctOption"]
                correct += ok
                tally = per_book.setdefault(bank[qid]["bookId"], [0, 0])
                tally[0], tally[1] = tally[0] + ok, tally[1] + 1
            points += correct
            quizzes.append({"averagePercent": correct * 100 // len(quiz["questions"]), "date": quiz["finishDate"]})
        average = sum(q["averagePercent"] for q in quizzes) // len(quizzes) if quizzes else 0
        level = "Beginner" if average < 50 else "Intermediate" if average < 80 else "Advanced"
        return points, {"level": level, "averagePercent": average, "completedQuizCount": len(quizzes),
                        "booksPerformance": [{"bookId": b, "averagePercent": c * 100 // t} for b, (c, t) in sorted(per_book.items())],
                        "quizesPerformance": quizzes}

    def user_info(self, user):
        points, performance = self.performance(user)
        subs = user["subscriptions"] or {"used": 0, "upcoming": 0, "expiredOrders": [], "activeOrders": []}
        return {"displayName": user["displayName"], "email": user["email"], "profilePhoto": user["photo"],
                "phoneNumber": user["phoneNumber"], "id": user["id"], "points": points, "isActive": user["active"],
                "createdDate": user["createdDate"], "emailConfirmed": user["confirmed"], "gender": 0,
                "performanceSummery": performance, "isPremium": user["premium"], "subscriptionSummery": subs,
                "showSubscriptionInfo": bool(subs["activeOrders"] or subs["expiredOrders"])}


STATE = State()


# ---------------------------------------------------------------- endpoints

class Request:
    def __init__(self, handler, body):
        self.h, self.body = handler, body
        url = urlsplit(handler.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        lang = (handler.headers.get("accept-language") or "ar")[:2].lower()
        self.lang = lang if lang in ("ar", "en", "tr") else "ar"

    def json(self):
        try:
            return json.loads(self.body or b"null")
        except ValueError:
            fail("The request body is not valid JSON.", 400)

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}

    def user(self, required=True):
        """The caller's account from "Authorization: Bearer <token>"; 401 when missing or stale.
        With required=False an absent or empty token means a guest."""
        value = (self.h.headers.get("Authorization") or "").strip()
        scheme, _, tok = value.partition(" ")
        tok = tok.strip() if scheme.lower() == "bearer" else value
        if not tok and not required:
            return None
        session = STATE.access.get(tok)
        user = session and session["exp"] > time.time() and STATE.users.get(session["email"].lower())
        if not user or not user["active"]:
            raise Reply(401, envelope(errors=["Unauthorized"]), headers=[("WWW-Authenticate", "Bearer")])
        return user


def register(req):
    b = req.json() or {}
    mail, password = (b.get("email") or "").strip(), b.get("password") or ""
    if not (b.get("displayName") or "").strip():
        fail("DisplayName: the name is required.")
    if "@" not in mail:
        fail("InvalidEmail: Email '%s' is invalid." % mail)
    if len(password) < 6:
        fail("PasswordTooShort: Passwords must be at least 6 characters.")
    if password != b.get("confirmPassword"):
        fail("PasswordMismatch: The password and its confirmation do not match.")
    if mail.lower() in STATE.users:
        fail("DuplicateUserName: User name '%s' is already taken." % mail)
    user = STATE.add_user(mail, b["displayName"].strip(), b.get("phoneNumber") or "", password, False,
                          code=secrets.token_urlsafe(12))
    STATE.send_mail(user, "ConfirmEmail", user["confirmCode"])
    return envelope(user["id"])


def confirm(req):
    b = req.json() or {}
    user = STATE.users.get((b.get("email") or "").lower())
    if not user:
        fail("UserNotFound: No account uses this email.")
    if not user["confirmed"]:
        if not b.get("code") or b.get("code") != user["confirmCode"]:
            fail("InvalidToken: The confirmation code is invalid.")
        user["confirmed"], user["confirmCode"] = True, None
    return envelope()


def token(req):
    f = req.form()
    grant = f.get("grant_type", "")
    if grant == "password":
        user = STATE.users.get(f.get("username", "").lower())
        if not user or user["password"] is None or user["password"] != f.get("password"):
            token_error("invalid_grant", "The username/password couple is invalid.")
    elif grant == "refresh_token":
        session = STATE.refresh.get(f.get("refresh_token", ""))
        if not session:
            token_error("invalid_grant", "The refresh token is invalid.")
        if session["revoked"]:
            token_error("access_denied", "The account was signed in on another device.")
        user = STATE.users[session["email"].lower()]
    elif grant in GRANTS:
        provider, tok = GRANTS[grant], f.get("access_token", "").strip()
        prefix, sep, rest = tok.partition(":")
        if sep and prefix in ("google", "facebook"):
            tok = rest.strip() if prefix == provider else ""
        name = tok if "@" in tok else re.sub(r"[^a-z0-9._-]", "", tok.lower())
        if not name:
            token_error("invalid_grant", "The %s identity token is invalid." % provider)
        mail = name if "@" in name else name + "@" + provider + ".example"
        user = STATE.users.get(mail.lower()) or STATE.add_user(mail, mail.split("@")[0], "", None, True)
    else:
        token_error("unsupported_grant_type", "The grant type '%s' is not supported." % grant)
    if not user["active"]:
        token_error("access_denied", "The user account is inactive.")
    if not user["confirmed"]:
        token_error("email_not_confirmed", "The email address is not confirmed.")
    if grant == "refresh_token":
        return STATE.issue(user, f["refresh_token"])
    return STATE.sign_in(user)


def account(req):
    return envelope(STATE.user_info(req.user()))


def update_user(req):
    user, b = req.user(), req.json() or {}
    if "displayName" in b and not (b["displayName"] or "").strip():
        fail("DisplayName: the name is required.")
    for key, field in (("displayName", "displayName"), ("phoneNumber", "phoneNumber"), ("profilePhoto", "photo")):
        if b.get(key) is not None:
            user[field] = b[key].strip() if key == "displayName" else b[key]
    return envelope()


def set_lang(req, lang):
    user = req.user()
    if lang.lower() not in ("ar", "en", "tr"):
        fail("UnsupportedLanguage: '%s'." % lang)
    user["lang"] = lang.lower()
    return envelope()


def change_password(req):
    user, b = req.user(), req.json() or {}
    if user["password"] is None or b.get("oldPassword") != user["password"]:
        fail("PasswordMismatch: Incorrect password.")
    if len(b.get("newPassword") or "") < 6:
        fail("PasswordTooShort: Passwords must be at least 6 characters.")
    if b.get("newPassword") != b.get("confirmPassword"):
        fail("PasswordMismatch: The new password and its confirmation do not match.")
    user["password"] = b["newPassword"]
    return envelope()


def forget_password(req):
    user = STATE.users.get(((req.json() or {}).get("email") or "").lower())
    if not user:
        fail("UserNotFound: No account uses this email.")
    user["resetCode"] = secrets.token_urlsafe(12)
    STATE.send_mail(user, "ResetPassword", user["resetCode"])
    return envelope()


def reset_password(req):
    b = req.json() or {}
    user = STATE.users.get((b.get("email") or "").lower())
    if not user or not b.get("code") or b.get("code") != user["resetCode"]:
        fail("InvalidToken: The reset link is invalid or was already used.")
    if len(b.get("password") or "") < 6:
        fail("PasswordTooShort: Passwords must be at least 6 characters.")
    user["password"], user["resetCode"] = b["password"], None
    return envelope()


def save_uploaded(req):
    req.user()
    ctype = req.h.headers.get("Content-Type", "")
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + req.body)
    for part in (message.iter_parts() if message.is_multipart() else []):
        if part.get_filename():
            photo_id = str(uuid.uuid4())
            STATE.photos[photo_id] = part.get_payload(decode=True)
            return envelope(photo_id)
    fail("No file was uploaded.")


def download(req):
    data = STATE.photos.get(req.query.get("id", ""))
    if data is None:
        raise Reply(404, b"Not found", "text/plain")
    kind = "image/png" if data[:4] == b"\x89PNG" else "image/jpeg" if data[:2] == b"\xff\xd8" else "application/octet-stream"
    raise Reply(200, data, kind)


def contact(req):
    b = req.json() or {}
    if not all((b.get(k) or "").strip() for k in ("displayName", "title", "email", "message")) or "@" not in b["email"]:
        fail("Every field is required and the email must be valid.")
    STATE.messages.append(dict(b, createdDate=now()))
    return envelope()


def banners(req):
    return envelope([dict(b) for b in STATE.d["banners"]])


def fetch_content(req):
    return envelope([{"id": b["id"], "title": loc(b["title"], req.lang),
                      "lessons": [{"id": l["id"], "title": loc(l["title"], req.lang), "bookId": b["id"],
                                   "isRecap": l["isRecap"]} for l in b["lessons"]]} for b in STATE.d["books"]])


def how_tos(req):
    return envelope([dict(h, title=loc(h["title"], req.lang), description=loc(h["description"], req.lang))
                     for h in STATE.d["howTos"]])


def publishers(req):
    return envelope(STATE.d["publishers"])


def ocr(req):
    return envelope([{"lessonId": l["id"], "isRecap": l["isRecap"], "titleAr": l["title"]["ar"],
                      "titleTr": l["title"]["tr"], "titleEn": l["title"]["en"], "hint": l["hint"], "bookId": b["id"]}
                     for l, b in STATE.lessons.values()])


def supported_builds(req):
    return envelope(STATE.builds)


def lesson_content(req, lesson_id):
    user = req.user(required=False)
    if int(lesson_id) not in STATE.lessons:
        fail("The lesson was not found.", 404)
    lesson, book = STATE.lessons[int(lesson_id)]
    data = {"lessonId": lesson["id"]}
    for section in SECTIONS:
        items = [STATE.shared(i, section, lesson, book, user) for i in lesson.get(section, [])]
        data[section] = {"singleVideo": [], "pdfAndAudio": [], "links": [],
                         "imageVideo": [i for i in items if i.get("video")],
                         "imagePdfAndAudio": [i for i in items if not i.get("video")]}
    return envelope(data)


def bookmarks(req):
    user, out = req.user(), []
    for item_id in user["bookmarks"]:
        item, section, lesson, book = STATE.items[item_id]
        out.append({"id": item["id"], "bookId": book["id"], "lessonId": lesson["id"],
                    "attachmentType": SECTIONS[section],
                    "attachmentContent": 1 if item.get("video") else 3 if section == "questions" else 2,
                    "isFree": item["isFree"], "title": item["title"], "image": item.get("image"),
                    "video": item.get("video"), "audio": item.get("audio"), "pdf": item.get("pdf"),
                    "book": loc(book["title"], req.lang), "lesson": loc(lesson["title"], req.lang)})
    return envelope(out)


def bookmark(req, item_id, add):
    user, item_id = req.user(), int(item_id)
    if item_id not in STATE.items:
        fail("The attachment was not found.", 404)
    if add and item_id not in user["bookmarks"]:
        user["bookmarks"].append(item_id)
    if not add and item_id in user["bookmarks"]:
        user["bookmarks"].remove(item_id)
    return envelope()


def notifications(req, page):
    user, page = req.user(), int(page)
    items = sorted(STATE.d["notifications"], key=lambda n: n["createdDate"], reverse=True)
    return envelope([{"id": n["id"], "title": loc(n["title"], req.lang), "text": loc(n["text"], req.lang),
                      "createdDate": n["createdDate"], "viewDate": user["viewed"].get(n["id"])}
                     for n in items[page * PAGE_SIZE:(page + 1) * PAGE_SIZE]])


def notification_view(req, note_id):
    user, note_id = req.user(), int(note_id)
    if not any(n["id"] == note_id for n in STATE.d["notifications"]):
        fail("The notification was not found.", 404)
    user["viewed"].setdefault(note_id, now())
    return envelope()


def notification_count(req):
    user = req.user()
    return envelope(str(sum(1 for n in STATE.d["notifications"] if n["id"] not in user["viewed"])))


def quiz_start(req):
    user, bank = req.user(), [q["id"] for q in STATE.d["quizBank"]]
    quiz = {"id": len(STATE.quizzes) + 1, "email": user["email"], "startDate": now(), "finishDate": None,
            "questions": random.sample(bank, min(STATE.d["quizSize"], len(bank))), "answers": {}}
    STATE.quizzes[quiz["id"]] = quiz
    return envelope(STATE.quiz_view(quiz, user))


def own_quiz(user, quiz_id):
    quiz = STATE.quizzes.get(int(quiz_id))
    if not quiz or quiz["email"] != user["email"]:
        fail("The quiz was not found.", 404)
    return quiz


def quiz_details(req, quiz_id):
    user = req.user()
    return envelope(STATE.quiz_view(own_quiz(user, quiz_id), user))


def quiz_answer(req, quiz_id):
    user = req.user()
    quiz, answers = own_quiz(user, quiz_id), req.json()
    if quiz["finishDate"]:
        fail("This quiz has already been answered.")
    if not isinstance(answers, list):
        fail("A list of answers is expected.", 400)
    for a in answers:
        if isinstance(a, dict) and a.get("questionId") in quiz["questions"] and a.get("answer") in range(5):
            quiz["answers"][a["questionId"]] = a["answer"]
    quiz["finishDate"] = now()
    return envelope()


def media(req, path):
    if path not in STATE.media:
        raise Reply(404, b"Not found", "text/plain")
    # A free exam question's image goes to anyone; a paid one's only to a live session, whose access
    # token comes in "?token=".
    free = any(item.get("image") == path and item["isFree"] for item, *_ in STATE.items.values())
    session = STATE.access.get(req.query.get("token", ""))
    if re.match(r"/media/exams/.+\.png$", path) and not free and not (session and session["exp"] > time.time()):
        raise Reply(401, b"Unauthorized", "text/plain")
    raise Reply(200, media_bytes(path, STATE.media[path]), MEDIA_TYPES[os.path.splitext(path)[1]])


# ------------------------------------------------ test-only endpoints

def test_user(req):
    user = STATE.users.get(req.query.get("email", "").lower())
    if not user:
        fail("No such account.", 404)
    return user


def test_premium(req):
    user, days = test_user(req), int(req.query.get("days", "30"))
    used = min(10, days)

    def order(i, start, end):
        return {"id": i, "amount": 99.0, "description": "YOS package, %d days" % days, "notes": "",
                "paymentDescription": "Card", "status": 1, "subscriptionPlan": "Monthly", "subscriptionPlanId": 1,
                "canReorder": True, "activeDate": now(start), "expiryDate": now(end), "createdDate": now(start)}
    user["premium"] = True
    upcoming, past = int(req.query.get("upcoming", "0")), int(req.query.get("past", "1"))
    user["subscriptions"] = {"used": used, "upcoming": days - used,
                             "activeOrders": [order(past + i, (i - 1) * days - used, i * days - used) for i in range(1, upcoming + 2)],
                             "expiredOrders": [order(i, -used - i * days, -used - (i - 1) * days) for i in range(1, past + 1)]}
    return envelope()


def test_expire(req):
    user = test_user(req)
    for s in STATE.access.values():
        if s["email"] == user["email"]:
            s["exp"] = 0
    return envelope()


def test_builds(req):
    STATE.builds = req.json() or []
    return envelope()


def test_messages(req):
    mail = req.query.get("email", "").lower()
    return envelope([m for m in STATE.messages if (m.get("email") or "").lower() == mail])


def test_mail(req):
    mail = req.query.get("email", "").lower()
    return envelope([m for m in STATE.mail if not mail or m["email"].lower() == mail])


ROUTES = [(m, re.compile(p + "$", re.I), f) for m, p, f in [
    ("POST", r"/api/v1/Account", register),
    ("POST", r"/api/v1/Account/Confirm", confirm),
    ("POST", r"/connect/token", token),
    ("GET", r"/api/v1/Account", account),
    ("POST", r"/api/v1/Account/UpdateUser", update_user),
    ("POST", r"/api/v1/Account/SetLang/([^/]+)", set_lang),
    ("POST", r"/api/v1/Account/ChangePassword", change_password),
    ("POST", r"/api/v1/Account/ForgetPassword", forget_password),
    ("POST", r"/api/v1/Account/ResetPassword", reset_password),
    ("POST", r"/api/Services/SaveUploaded", save_uploaded),
    ("GET", r"/api/Services/Download", download),
    ("POST", r"/api/v1/Contact/Create", contact),
    ("GET", r"/api/v1/Content/Banners", banners),
    ("POST", r"/api/v1/Content/FetchContent", fetch_content),
    ("GET", r"/api/v1/Content/HowTos", how_tos),
    ("GET", r"/api/v1/Content/PublishersAndBooks", publishers),
    ("POST", r"/api/v1/Content/Orc", ocr),
    ("GET", r"/api/SupportedBuilds", supported_builds),
    ("POST", r"/api/v1/Content/FetchLessonContent/(\d+)", lesson_content),
    ("POST", r"/api/v1/Content/GetBookmarks", bookmarks),
    ("POST", r"/api/v1/Content/BookmarkAttachment/(\d+)", lambda r, i: bookmark(r, i, True)),
    ("POST", r"/api/v1/Content/UnbookmarkAttachment/(\d+)", lambda r, i: bookmark(r, i, False)),
    ("GET", r"/api/v1/Notifications/Get/(\d+)", notifications),
    ("GET", r"/api/v1/Notifications/View/(\d+)", notification_view),
    ("GET", r"/api/v1/Notifications/Count", notification_count),
    ("POST", r"/api/v1/Quizzes", quiz_start),
    ("GET", r"/api/v1/Quizzes/(\d+)", quiz_details),
    ("POST", r"/api/v1/Quizzes/Answer/(\d+)", quiz_answer),
    ("GET", r"(/media/.+|/api/Services/Download/.+)", media),
    ("POST", r"/__test/premium", test_premium),
    ("POST", r"/__test/expire", test_expire),
    ("POST", r"/__test/builds", test_builds),
    ("GET", r"/__test/mail", test_mail),
    ("GET", r"/__test/user", test_user),
    ("GET", r"/__test/messages", test_messages),
]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 60

    def setup(self):
        super().setup()
        self.request.do_handshake()

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def serve(self, method):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        req, path = Request(self, body), urlsplit(self.path).path
        try:
            with LOCK:
                for m, pattern, func in ROUTES:
                    match = pattern.match(path)
                    if match and m == method:
                        raise Reply(200, func(req, *match.groups()))
                fail("No endpoint answers %s %s." % (method, path), 404)
        except Reply as r:
            self.answer(r)
        except Exception as e:  # a fault in the stub itself
            self.answer(Reply(500, envelope(errors=["%s: %s" % (type(e).__name__, e)])))
            raise

    def answer(self, r):
        data = r.body if isinstance(r.body, bytes) else json.dumps(r.body, ensure_ascii=False).encode()
        self.send_response(r.status)
        self.send_header("Content-Type", r.ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in r.headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError, TimeoutError)):
            super().handle_error(request, client_address)


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(RUN_DIR, "stub.crt"), os.path.join(RUN_DIR, "stub.key"))
    server = Server(("127.0.0.1", PORT), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("Stub API on https://127.0.0.1:%d (runtime dir %s)" % (PORT, RUN_DIR), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
