#!/usr/bin/env bash
# Builds the native stand-ins, then builds the library and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/build-native.sh
mvn -B test "$@"
