#!/bin/bash
# Builds the app and runs every test: first the host's parts that the app expects (the wlan0
# stand-in and the cloud stand-in server), then Maven; the server is stopped afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/wlan0.sh
bash stubs/server/run.sh start
trap 'bash stubs/server/run.sh stop' EXIT
mvn -B test -Dstub.port="${MOME_STUB_PORT:-3300}" -Dstub.grpc.port="${MOME_STUB_GRPC_PORT:-3301}" "$@"
