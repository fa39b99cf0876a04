#!/usr/bin/env bash
# Builds the native stand-ins, brings up the stand-in printer's network namespace (stubs/netns.sh; needs root), then
# builds the library and runs every test; the namespace is removed afterwards.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/build-native.sh
bash stubs/netns.sh up
trap 'bash stubs/netns.sh down' EXIT
mvn -B test "$@"
