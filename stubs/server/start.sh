#!/bin/sh
# Starts the stand-in for the app's web API (server.py here), which can't be had here.
# Makes, when missing, a self-signed certificate for every host the app names, a PKCS12 trust
# store and a hosts file for the JVM, all in the runtime dir; starts the server in the background
# unless one already answers, waits until it answers and prints the paths and JVM flags.
# Env: YOSAR_STUB_DIR (default <repo>/target/stub), YOSAR_STUB_PORT (default 443).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${YOSAR_STUB_DIR:-$(cd "$HERE/../.." && pwd)/target/stub}
PORT=${YOSAR_STUB_PORT:-443}
PASS=changeit
HOSTS="portal.example portal.app-backend.example portal.lessons.example content-server.example portal.yostek.net portal.school.example localhost"
mkdir -p "$DIR"

if [ ! -f "$DIR/stub.crt" ] || [ ! -f "$DIR/stub.key" ]; then
    SAN=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=portal.example" \
        -addext "subjectAltName=$SAN" -keyout "$DIR/stub.key" -out "$DIR/stub.crt" 2>/dev/null
    rm -f "$DIR/truststore.p12"
fi
if [ ! -f "$DIR/truststore.p12" ]; then
    keytool -importcert -noprompt -alias yosar-stub -file "$DIR/stub.crt" -keystore "$DIR/truststore.p12" \
        -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi
for h in $HOSTS; do echo "127.0.0.1 $h"; done > "$DIR/hosts"

answers() {
    curl -s -o /dev/null --max-time 3 --cacert "$DIR/stub.crt" --resolve "portal.example:$PORT:127.0.0.1" \
        "https://portal.example:$PORT/api/SupportedBuilds"
}
if ! answers; then
    YOSAR_STUB_DIR=$DIR YOSAR_STUB_PORT=$PORT nohup python3 "$HERE/server.py" >> "$DIR/server.log" 2>&1 &
    echo $! > "$DIR/server.pid"
    i=0
    until answers; do
        i=$((i + 1))
        if [ $i -gt 50 ]; then echo "stub server did not answer; see $DIR/server.log" >&2; exit 1; fi
        sleep 0.2
    done
fi
echo "stub server: https://portal.example:$PORT (pid $(cat "$DIR/server.pid" 2>/dev/null), log $DIR/server.log, mail $HERE/mail.log)"
echo "certificate: $DIR/stub.crt"
echo "JVM flags: -Djdk.net.hosts.file=$DIR/hosts -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=$PASS"
