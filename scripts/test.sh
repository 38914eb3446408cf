#!/usr/bin/env bash
# Builds the app and runs its tests. Maven resolves what it needs first (online), then builds and
# tests offline inside a loopback-only network namespace (scripts/netns.sh). Extra arguments go to
# Maven, e.g. scripts/test.sh -Dtest=AppStart -Dactivity=NotesView
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
exec scripts/netns.sh mvn -B -o test "$@"
