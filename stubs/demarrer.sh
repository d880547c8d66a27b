#!/usr/bin/env bash
# Starts the stand-ins of stubs/ (serveur.py) on 127.0.0.1:443 and writes into DIR what the JVM
# needs to reach them under the host names the code fixes: a self-signed certificate for those
# names, its trust store (confiance.p12, password stubs-grouploc) and a hosts file.
# Usage: stubs/demarrer.sh [DIR]   (default target/stubs; Maven calls it before the tests)
set -euo pipefail
ICI=$(cd "$(dirname "$0")" && pwd)
DIR=${1:-$ICI/../target/stubs}
mkdir -p "$DIR"
ESPACES=$(python3 -c 'import json,sys; print(" ".join(e["host"] for e in json.load(open(sys.argv[1]))["espaces"]))' "$ICI/comptes.json")
NOMS="central.example licences.example router.project-osrm.org $ESPACES"
if [ ! -f "$DIR/confiance.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stubs Group_Loc" \
    -addext "subjectAltName=DNS:central.example,DNS:licences.example,DNS:router.project-osrm.org,DNS:*.grouploc.hosting.example" \
    -keyout "$DIR/cle.pem" -out "$DIR/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file "$DIR/cert.pem" -keystore "$DIR/confiance.p12" \
    -storetype PKCS12 -storepass stubs-grouploc >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $NOMS" > "$DIR/hosts"
if [ -f "$DIR/pid" ]; then
  ANCIEN=$(cat "$DIR/pid")
  kill "$ANCIEN" 2>/dev/null || true
  while kill -0 "$ANCIEN" 2>/dev/null; do sleep 0.1; done
fi
setsid python3 "$ICI/serveur.py" "$DIR/cert.pem" "$DIR/cle.pem" > "$DIR/serveur.log" 2>&1 < /dev/null &
echo $! > "$DIR/pid"
for _ in $(seq 100); do
  if grep -q "^prêt" "$DIR/serveur.log"; then exit 0; fi
  kill -0 "$(cat "$DIR/pid")" 2>/dev/null || break
  sleep 0.1
done
cat "$DIR/serveur.log" >&2
exit 1
