#!/bin/bash
# Runs the app in its host: the wlan0 stand-in and the cloud stand-in server first, then the app
# under Robolectric as a tap on its icon would start it (src/test/java/com/galnoro/mome/AppStart.kt);
# prints what the screen shows. The server is stopped afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/wlan0.sh
bash stubs/server/run.sh start
trap 'bash stubs/server/run.sh stop' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstub.port="${MOME_STUB_PORT:-3300}" -Dstub.grpc.port="${MOME_STUB_GRPC_PORT:-3301}" "$@"
