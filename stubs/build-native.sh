#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native/*.c) into stubs/build/lib<Name>.so for the tests.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
mkdir -p build
for source in native/*.c; do
    name="$(basename "$source" .c)"
    gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" "$source" -o "build/lib$name.so"
done
