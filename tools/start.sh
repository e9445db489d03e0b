#!/usr/bin/env bash
# Starts the app in its host (Robolectric) for the given seconds (default 20) against the PBX
# stand-in, then prints the path of a screenshot of the screen in front.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/kamailio/run.sh start
mvn -q test -DquietTests=false -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dseconds="${1:-20}" \
  -Dscreenshot="$(pwd)/target/screen.png"
