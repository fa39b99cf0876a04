#!/usr/bin/env bash
# Runs the example (example/ReceiptExample.kt, Robolectric as the app's host) against the stand-in printer, which
# runs in its own network namespace (stubs/netns.sh; needs root), then shows what the printer received.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/build-native.sh
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
bash stubs/netns.sh up
exec 3> >(ip netns exec printer java -cp "target/test-classes:$(cat target/classpath.txt)" standin.printer.MainKt \
    --model "MCP31 (STR-001)" > target/stand-in.log)
until grep -q '^ready' target/stand-in.log 2>/dev/null; do sleep 0.2; done
mvn -q -B surefire:test -Dtest=ReceiptExample -Dsurefire.failIfNoSpecifiedTests=false
echo quit >&3
exec 3>&-
sleep 1
echo "The stand-in printer received this print data:"
python3 -c 'import sys
data = b"".join(bytes.fromhex(line.split()[-1]) for line in open("target/stand-in.log") if line.startswith("9100 data "))
print(data.decode("utf-8", "replace"))'
