#!/usr/bin/env bash
# The start: runs one of the app's activities (TaskView, NotesView, AuthList, ... as named in the
# manifest) under Robolectric, the app's host here. It prints the texts on the screen and saves PNGs
# of it under target/screens/. Usage: scripts/start.sh TaskView [-Daccept=false]
set -euo pipefail
cd "$(dirname "$0")/.."
activity=${1:-TaskView}
shift || true
exec scripts/test.sh -Dtest=AppStart -Dactivity="$activity" -Dsurefire.failIfNoSpecifiedTests=false "$@"
