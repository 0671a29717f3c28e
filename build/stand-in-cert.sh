#!/usr/bin/env bash
# Makes what runs and tests need to reach the stand-in servers (stubs/server) under the app's own URLs:
# a hosts file mapping the servers' host names to this machine (-Djdk.net.hosts.file) and a self-signed
# certificate for those names (keystore for the stand-in, truststore for the app's side).
# Usage: stand-in-cert.sh <project.build.directory>
set -euo pipefail
D=$1/stand-in
HOSTS="www.ebook-store.example www.ebook-service.example userinfo.yahooapis.jp"
mkdir -p "$D"
: > "$D/hosts"
for h in $HOSTS; do echo "127.0.0.1 $h" >> "$D/hosts"; done
if [ ! -f "$D/truststore.jks" ]; then
  rm -f "$D/keystore.p12" "$D/stand-in.crt"
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "san=$SAN" -storetype PKCS12 -keystore "$D/keystore.p12" -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias stand-in -keystore "$D/keystore.p12" -storepass changeit -file "$D/stand-in.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file "$D/stand-in.crt" -keystore "$D/truststore.jks" \
    -storetype JKS -storepass changeit 2>/dev/null
fi
