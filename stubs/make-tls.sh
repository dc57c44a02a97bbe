#!/bin/bash
# Settings that point the app's https://api.example at the stand-in (stubs/backend/ApiStandIn.java):
# a hosts file mapping api.example to 127.0.0.1, and a key store for api.example, made by the JDK's
# keytool, which the stand-in serves with and the JVM trusts (javax.net.ssl.trustStore).
set -euo pipefail
OUT=${1:?output dir}
mkdir -p "$OUT"
printf '127.0.0.1 localhost\n127.0.0.1 api.example\n' > "$OUT/hosts"
[ -f "$OUT/standin.p12" ] || keytool -genkeypair -alias api.example -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=api.example -ext SAN=dns:api.example -storetype PKCS12 \
  -keystore "$OUT/standin.p12" -storepass standin -keypass standin
