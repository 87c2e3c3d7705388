#!/usr/bin/env bash
# Starts the network stand-in (stubs/server/StubServer.java) in the background unless it already
# answers, first making its key store and the trust store that the test JVM is given.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stub
mkdir -p "$dir"
names="localhost aidemo.youdao.com dict.youdao.com translate.googleapis.com api-free.deepl.com api.deepl.com api.openai.com api.translator.example api.config-host.example"
if [ ! -f "$dir/keystore.p12" ] || [ ! -f "$dir/truststore.jks" ]; then
  rm -f "$dir/keystore.p12" "$dir/truststore.jks" "$dir/stub.crt"
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "SAN=$san" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -keystore "$dir/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null; }
# A server of another checkout holds another key: only this checkout's own is kept.
if ! { [ -f "$dir/server.pid" ] && kill -0 "$(cat "$dir/server.pid")" 2>/dev/null && up; }; then
  pkill -f 'stubs/server/StubServer.java' 2>/dev/null && sleep 1 || true
  nohup setsid java stubs/server/StubServer.java "$dir/keystore.p12" > "$dir/server.log" 2>&1 &
  echo $! > "$dir/server.pid"
  for _ in $(seq 1 60); do up && exit 0; sleep 0.5; done
  echo "stub server did not start:" >&2; cat "$dir/server.log" >&2; exit 1
fi
