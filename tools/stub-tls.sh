#!/usr/bin/env bash
# TLS + name settings for the stand-in store server (stubs/server/stub/StubServer.java), for tests and the start.
# Maven runs it in generate-test-resources (exec-maven-plugin); writes into TARGET/stub:
#   server.p12      self-signed key + cert, SAN = the vendor's host names (server side)
#   truststore.p12  that cert alone, for -Djavax.net.ssl.trustStore (client side)
#   hosts           the store's host names -> 127.0.0.1, for -Djdk.net.hosts.file
#   put/            gets PUT bodies; requests.log the server's "METHOD host path status" lines
# Nothing binary is committed: the key pair is made on the first build after a clean.
set -euo pipefail
T="${1:-target}"; OUT="$T/stub"; PASS=changeit
HOSTS=(vendor.example store.vendor.example reserve.vendor.example)
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p "$OUT/put"
if [ ! -s "$OUT/truststore.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/stub.pem"
  SAN="$(printf 'dns:%s,' "${HOSTS[@]}")"; SAN="${SAN%,}"
  "$KEYTOOL" -genkeypair -keystore "$OUT/server.p12" -storetype PKCS12 -storepass "$PASS" -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=${HOSTS[0]}" -ext "SAN=$SAN" 2>/dev/null
  "$KEYTOOL" -exportcert -rfc -keystore "$OUT/server.p12" -storepass "$PASS" -alias stub -file "$OUT/stub.pem" 2>/dev/null
  "$KEYTOOL" -importcert -noprompt -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass "$PASS" \
    -alias stub -file "$OUT/stub.pem" 2>/dev/null
fi
echo "127.0.0.1 ${HOSTS[*]} localhost" > "$OUT/hosts"
rm -f "$OUT/requests.log"   # one build at a time
echo "stub-tls.sh: $OUT/{server.p12,truststore.p12,hosts} for ${HOSTS[*]}"
