#!/usr/bin/env bash
# Starts the PC sync station stand-in (stubs/station) on this machine, e.g.
#   scripts/station.sh --port 9680 --uid PC-1 --name PC1 [--pairing refuse]
# Run it inside scripts/netns.sh together with the app so that discovery stays on loopback.
# Needs a build first (mvn -o compile: target/classes holds the compiled stubs).
cd "$(dirname "$0")/.." || exit 1
CP=target/station-classpath.txt
[ -f "$CP" ] || mvn -o -q -B dependency:build-classpath -Dmdep.outputFile="$CP" >/dev/null
exec java -cp "target/classes:$(cat "$CP")" station.Station "$@"
