#!/bin/bash
# Builds the app and runs every test: first the host's parts that the app expects (the wlan0
# stand-in), then Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/wlan0.sh
mvn -B test "$@"
