#!/usr/bin/env bash
# Starts the stand-in server from stubs/, runs the example against it and stops the stand-in.
# Run `mvn -B verify` first. Usage: example/run.sh [credential-file] (default: the one the stand-in writes).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${DRC_STUB_PORT:-8089}
work=$(mktemp -d)
trap 'kill "${stub:-}" 2>/dev/null; rm -rf "$work"' EXIT
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$work/classpath"
classpath="target/classes:target/test-classes:$(cat "$work/classpath")"
java -cp "$classpath" com.torvoto.drcutils.stubs.StubServer "$port" "$work/credential.json" &
stub=$!
for _ in $(seq 100); do [ -s "$work/credential.json" ] && break; sleep 0.1; done
echo "A file uploaded by the example." > "$work/note.txt"
java -Djava.protocol.handler.pkgs=com.torvoto.drcutils.stubs -Ddrc.stub.port="$port" -cp "$classpath" \
  com.torvoto.drcutils.example.DrcExample "${1:-$work/credential.json}" "http://localhost:$port/rdr/v1" \
  drc-bucket "$work/note.txt"
