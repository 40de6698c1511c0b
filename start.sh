#!/usr/bin/env bash
# Starts the replacement server (stubs/server) on this machine, then boots the app under Robolectric:
# it opens the launcher and prints the screen it shows (title and visible texts; picture in target/screen.png).
set -euo pipefail
cd "$(dirname "$0")"
./prep-android.sh
mvn -B -q test-compile
mvn -B -q exec:java -Dexec.mainClass=server.ReplacementServer -Dexec.classpathScope=test &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/8090) 2>/dev/null; then break; fi
  sleep 1
done
mvn -B -q surefire:test -Dtest=AppStarter -Dsurefire.failIfNoSpecifiedTests=false
