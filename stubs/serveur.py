#!/usr/bin/env python3
"""Stand-ins for the hosts that Group_Loc talks to, all in one HTTPS server on 127.0.0.1:443,
told apart by the Host header (a hosts file points the names at this machine):

- central.example/v1/vinyles: the central identity, a plain sign-in stand-in (accounts from
  comptes.json, tokens signed with a key made at start).
- <name>.grouploc.hosting.example: the family space's API, a small working replacement with
  in-memory state (groups, members, positions, messages, meeting point with revisions).
- licences.example/v1/apps/grouploc/: the update files, from stubs/maj/ (PUT publishes a file, DELETE
  withdraws it).
- router.project-osrm.org: the routing service, a plain stand-in that walks from the first point
  along its meridian, then along the parallel of the second point.

Usage: serveur.py CERT KEY
"""
import base64, hashlib, hmac, json, math, os, re, secrets, ssl, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ICI = os.path.dirname(os.path.abspath(__file__))
CENTRAL = "https://central.example/v1/vinyles"
DONNEES = json.load(open(os.path.join(ICI, "comptes.json"), encoding="utf-8"))
COMPTES = {c["subject"]: c for c in DONNEES["comptes"]}
ESPACES = {e["host"]: dict(e, groupes={}, cles={}) for e in DONNEES["espaces"]}
FICHIERS = {n: open(os.path.join(ICI, "maj", n), "rb").read() for n in os.listdir(os.path.join(ICI, "maj"))}
CLE = secrets.token_bytes(32)
RENOUVELLEMENTS = {}  # refresh token -> subject
VERROU = threading.Lock()


class Erreur(Exception):
    def __init__(self, statut, message=""):
        super().__init__(message)
        self.statut = statut


def b64(octets):
    return base64.urlsafe_b64encode(octets).rstrip(b"=").decode()


def jetons(sujet):
    corps = b64(json.dumps({"typ": "JWT", "alg": "HS256"}).encode()) + "." + b64(
        json.dumps({"iss": CENTRAL, "sub": sujet, "exp": int(time.time()) + 3600}).encode())
    refresh = secrets.token_urlsafe(24)
    RENOUVELLEMENTS[refresh] = sujet
    return {"access_token": corps + "." + b64(hmac.new(CLE, corps.encode(), hashlib.sha256).digest()),
            "refresh_token": refresh, "expires_in": 3600, "token_type": "Bearer"}


def porteur(entetes):
    """Subject of a valid access token of the Authorization header, else 401."""
    m = re.fullmatch(r"Bearer ([\w-]+)\.([\w-]+)\.([\w-]+)", entetes.get("Authorization", ""))
    if not m:
        raise Erreur(401)
    corps = m.group(1) + "." + m.group(2)
    if not hmac.compare_digest(m.group(3), b64(hmac.new(CLE, corps.encode(), hashlib.sha256).digest())):
        raise Erreur(401)
    charge = json.loads(base64.urlsafe_b64decode(m.group(2) + "=" * (-len(m.group(2)) % 4)))
    if charge["exp"] < time.time() or charge["sub"] not in COMPTES:
        raise Erreur(401)
    return charge["sub"]


def central(methode, chemin, corps, entetes):
    if methode == "POST" and chemin == "/login":
        compte = next((c for c in COMPTES.values() if c["email"] == corps.get("email")), None)
        if not compte or compte["password"] != corps.get("password"):
            raise Erreur(401)
        if "mfa" in compte and corps.get("code") != compte["mfa"]:
            raise Erreur(401)
        return 200, jetons(compte["subject"])
    if methode == "POST" and chemin == "/token/refresh":
        sujet = RENOUVELLEMENTS.pop(corps.get("refresh_token"), None)
        if not sujet:
            raise Erreur(401)
        return 200, jetons(sujet)
    if methode == "POST" and chemin == "/logout":
        RENOUVELLEMENTS.pop(corps.get("refresh_token"), None)
        return 204, None
    if methode == "GET" and chemin == "/spaces":
        sujet = porteur(entetes)
        return 200, {"spaces": [{"product": "grouploc", "host": h, "tenant_id": e["tenant_id"],
                                 "family_id": e["family_id"], "name": e["name"]}
                                for h, e in ESPACES.items() if sujet in e["membres"]]}
    raise Erreur(404)


def maintenant():
    return int(time.time() * 1000)


def espace(hote, methode, chemin, corps, entetes):
    e = ESPACES.get(hote)
    if not e:
        raise Erreur(404)
    if methode == "GET" and chemin == "/api/v1/config":
        return 200, {"product": "grouploc", "tenantId": e["tenant_id"], "familyId": e["family_id"], "identityBaseUrl": CENTRAL}
    prefixe = "/api/v1/tenants/%s/families/%s" % (e["tenant_id"], e["family_id"])
    if not chemin.startswith(prefixe + "/"):
        raise Erreur(404)
    sujet = porteur(entetes)
    role = e["membres"].get(sujet)
    if role is None:
        raise Erreur(403)
    nom = lambda s: COMPTES[s]["displayName"]
    reste = chemin[len(prefixe):]
    if reste == "/me" and methode == "GET":
        return 200, {"subject": sujet, "displayName": nom(sujet), "role": role}
    if reste == "/groups" and methode == "GET":
        return 200, {"groups": [{"id": g["id"], "name": g["name"], "role": g["membres"][sujet]}
                                for g in e["groupes"].values() if sujet in g["membres"]]}
    if reste == "/groups" and methode == "POST":
        if role != "owner":
            raise Erreur(403)
        nom_groupe = str(corps.get("name", "")).strip()
        if not 1 <= len(nom_groupe) <= 80:
            raise Erreur(400)
        cle = (sujet, entetes.get("Idempotency-Key") or str(uuid.uuid4()))
        if cle not in e["cles"]:
            gid = str(uuid.uuid4())
            e["groupes"][gid] = {"id": gid, "name": nom_groupe, "membres": {sujet: "owner"}, "positions": {},
                                 "appareils": {}, "messages": [], "rdv": None, "revision": 0}
            e["cles"][cle] = gid
        g = e["groupes"][e["cles"][cle]]
        return 201, {"id": g["id"], "name": g["name"], "role": "owner"}
    if reste == "/members" and methode == "GET":
        if role != "owner":
            raise Erreur(403)
        return 200, {"members": [{"subject": s, "displayName": nom(s), "role": r} for s, r in e["membres"].items()]}
    m = re.fullmatch(r"/groups/([0-9a-f-]{36})(/.*)", reste)
    g = e["groupes"].get(m.group(1)) if m else None
    if not g:
        raise Erreur(404)
    reste = m.group(2)
    m = re.fullmatch(r"/members(?:/([^/]+))?", reste)
    if m:
        if role != "owner":
            raise Erreur(403)
        cible = m.group(1)
        if cible is None and methode == "GET":
            return 200, {"members": [{"subject": s, "displayName": nom(s), "role": r} for s, r in g["membres"].items()]}
        if cible not in e["membres"]:
            raise Erreur(404)
        if methode == "PUT" and corps.get("role") in ("editor", "viewer"):
            g["membres"][cible] = corps["role"]
            return 200, {"subject": cible, "role": corps["role"]}
        if methode == "DELETE":
            g["membres"].pop(cible, None)
            g["positions"].pop(cible, None)
            return 204, None
        raise Erreur(400)
    role_groupe = g["membres"].get(sujet)
    if role_groupe is None:
        raise Erreur(404)
    ecrit = role_groupe in ("owner", "editor")
    if reste == "/state" and methode == "GET":
        return 200, {"members": [dict(p, subject=s, displayName=nom(s)) for s, p in g["positions"].items()],
                     "messages": g["messages"], "rendezvous": g["rdv"]}
    if reste == "/devices" and methode == "POST":
        if not ecrit:
            raise Erreur(403)
        g["appareils"][sujet] = {"id": str(uuid.uuid4()), "sequence": 0}
        return 201, {"deviceSessionId": g["appareils"][sujet]["id"]}
    if reste == "/positions/me" and methode == "PUT":
        appareil = g["appareils"].get(sujet)
        if not ecrit:
            raise Erreur(403)
        if not appareil or corps.get("deviceSessionId") != appareil["id"] or int(corps.get("sequence", 0)) <= appareil["sequence"]:
            raise Erreur(409)
        appareil["sequence"] = int(corps["sequence"])
        g["positions"][sujet] = {k: corps[k] for k in ("latitude", "longitude", "capturedAt", "accuracyM", "batteryPercent") if k in corps}
        return 200, {}
    if reste == "/positions/me" and methode == "DELETE":
        g["positions"].pop(sujet, None)
        g["appareils"].pop(sujet, None)
        return 204, None
    if reste == "/messages" and methode == "POST":
        texte = str(corps.get("text", "")).strip()
        if not 1 <= len(texte) <= 2000:
            raise Erreur(400)
        if not any(x["id"] == corps.get("messageId") for x in g["messages"]):
            g["messages"].append({"id": corps.get("messageId") or str(uuid.uuid4()), "authorSubject": sujet,
                                  "displayName": nom(sujet), "text": texte, "createdAt": maintenant()})
            del g["messages"][:-200]
        return 201, {}
    if reste == "/rendezvous" and methode in ("PUT", "DELETE"):
        attendu = entetes.get("If-Match", "")
        actuel = '"%d"' % g["rdv"]["revision"] if g["rdv"] else None
        if not (attendu == "*" and methode == "PUT" or attendu == actuel):
            raise Erreur(412)
        if methode == "DELETE":
            g["rdv"] = None
            return 204, None
        g["revision"] += 1
        g["rdv"] = {"revision": g["revision"], "creatorSubject": sujet, "latitude": corps["latitude"],
                    "longitude": corps["longitude"], "label": str(corps.get("label", "RDV")),
                    "targetAt": corps["targetAt"], "createdAt": maintenant()}
        return 200, {"revision": g["revision"]}
    raise Erreur(404)


def route(chemin):
    m = re.fullmatch(r"/route/v1/\w+/(-?[\d.]+),(-?[\d.]+);(-?[\d.]+),(-?[\d.]+)", chemin)
    if not m:
        return 400, {"code": "InvalidUrl", "message": "Adresse de route invalide"}
    lon1, lat1, lon2, lat2 = map(float, m.groups())
    coords = [[lon1, lat1], [lon1, lat2], [lon2, lat2]]
    metres = 6371000 * (math.radians(abs(lat2 - lat1)) + math.radians(abs(lon2 - lon1)) * math.cos(math.radians(lat2)))
    return 200, {"code": "Ok", "routes": [{"geometry": {"type": "LineString", "coordinates": coords},
                                           "distance": round(metres, 1), "duration": round(metres / 1.4, 1)}]}


class Requetes(BaseHTTPRequestHandler):
    def traiter(self, methode):
        hote = self.headers.get("Host", "").split(":")[0]
        chemin, _, _ = self.path.partition("?")
        longueur = int(self.headers.get("Content-Length") or 0)
        brut = self.rfile.read(longueur) if longueur else b""
        try:
            if hote == "licences.example" and chemin.startswith("/v1/apps/grouploc/"):
                nom = chemin[len("/v1/apps/grouploc/"):]
                if methode == "PUT":
                    FICHIERS[nom] = brut
                    return self.repondre(204, None)
                if methode == "DELETE" and FICHIERS.pop(nom, None) is not None:
                    return self.repondre(204, None)
                if methode == "GET" and nom in FICHIERS:
                    return self.repondre(200, FICHIERS[nom])
                raise Erreur(404)
            if hote == "router.project-osrm.org" and methode == "GET":
                return self.repondre(*route(chemin))
            corps = json.loads(brut) if brut else {}
            with VERROU:
                if hote == "central.example" and chemin.startswith("/v1/vinyles/"):
                    statut, reponse = central(methode, chemin[len("/v1/vinyles"):], corps, self.headers)
                else:
                    statut, reponse = espace(hote, methode, chemin, corps, self.headers)
            self.repondre(statut, reponse)
        except Erreur as e:
            self.repondre(e.statut, {"error": e.statut})
        except (KeyError, ValueError, TypeError):
            self.repondre(400, {"error": 400})

    def repondre(self, statut, reponse):
        octets = b"" if reponse is None else reponse if isinstance(reponse, bytes) else json.dumps(reponse).encode()
        self.send_response(statut)
        self.send_header("Content-Type", "application/octet-stream" if isinstance(reponse, bytes) else "application/json")
        self.send_header("Content-Length", str(len(octets)))
        self.end_headers()
        if statut != 204:
            self.wfile.write(octets)

    do_GET = lambda self: self.traiter("GET")
    do_POST = lambda self: self.traiter("POST")
    do_PUT = lambda self: self.traiter("PUT")
    do_DELETE = lambda self: self.traiter("DELETE")

    def log_message(self, format, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "?"), format % args))


if __name__ == "__main__":
    serveur = ThreadingHTTPServer(("127.0.0.1", 443), Requetes)
    contexte = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    contexte.load_cert_chain(sys.argv[1], sys.argv[2])
    serveur.socket = contexte.wrap_socket(serveur.socket, server_side=True)
    print("prêt", flush=True)
    serveur.serve_forever()
