#!/usr/bin/env bash
# Stand-in for the book's page server: the npm package http-server serves <folder>/www over HTTPS
# on localhost:8443 (the app's base_path), the pages at <folder>/www/Encrypted/<n>.jpg. Its
# self-signed certificate (subjectAltName localhost) and the PKCS12 trust store that the JVM is
# given are made here on first start. It runs in the background; a new start replaces whatever
# holds the port.
# Usage: bash stubs/page-server.sh [folder]   (default target/page-server)
set -e
dir=${1:-target/page-server}
port=8443
mkdir -p "$dir/www/Encrypted"
if [ ! -f "$dir/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
        -addext subjectAltName=DNS:localhost -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias page-server -file "$dir/cert.pem" -storetype PKCS12 \
        -keystore "$dir/truststore.p12" -storepass changeit >/dev/null
fi
fuser -k -n tcp $port > /dev/null 2>&1 && sleep 0.5 || true
nohup http-server "$dir/www" -S -C "$dir/cert.pem" -K "$dir/key.pem" -a 127.0.0.1 -p $port -c-1 -s \
    < /dev/null > "$dir/server.log" 2>&1 &
for i in $(seq 100); do
    curl -sf --cacert "$dir/cert.pem" -o /dev/null "https://localhost:$port/" && exit 0
    sleep 0.1
done
echo "page server did not start on port $port" >&2
exit 1
