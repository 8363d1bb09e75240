#!/usr/bin/env bash
# Stand-in of the app's API server (local runs and tests): creates its TLS material.
# Usage: make-certs.sh OUTPUT_DIR
# Creates in OUTPUT_DIR (skipping whatever already exists):
#   server.p12      self-signed RSA key pair, CN=localhost, SAN dns:localhost,ip:127.0.0.1
#   server.crt      that certificate in PEM (for curl --cacert)
#   truststore.jks  JKS truststore holding only that certificate
# Password of both stores: changeit. Needs only keytool.
set -euo pipefail
out="${1:?usage: $0 OUTPUT_DIR}"
pass=changeit
alias=stubserver
mkdir -p "$out"
cd "$out"

if [[ ! -f server.p12 ]]; then
  keytool -genkeypair -alias "$alias" -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore server.p12 -storepass "$pass" -keypass "$pass"
  rm -f server.crt truststore.jks   # derived from the old key pair, if any
fi
if [[ ! -f server.crt ]]; then
  keytool -exportcert -rfc -alias "$alias" -keystore server.p12 -storepass "$pass" -file server.crt
fi
if [[ ! -f truststore.jks ]]; then
  keytool -importcert -noprompt -alias "$alias" -file server.crt \
    -storetype JKS -keystore truststore.jks -storepass "$pass"
fi
echo "TLS material in $(pwd): server.p12 server.crt truststore.jks (password $pass)"
