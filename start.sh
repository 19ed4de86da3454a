#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric (src/host/java/ca/callenex/app/AppHost.java)
# with the JSON lines of the named file, or of standard input.
# Usage, from the project's root: ./start.sh [example/messages.jsonl]
set -euo pipefail
mvn -B -q test-compile >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ca.callenex.app.AppHost "$@"
