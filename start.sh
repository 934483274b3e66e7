#!/usr/bin/env bash
# Starts the app in Robolectric, its Android host, and feeds it the page's calls, one JSON object
# a line, from the file given as the first argument or from standard input.
set -e
cd "$(dirname "$0")"
calls="${1:--}"
[ "$calls" = "-" ] || calls="$(cd "$(dirname "$calls")" && pwd)/$(basename "$calls")"
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dcalls="$calls" \
	-cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/idling/classes.jar:$(cat target/classpath.txt)" \
	org.junit.runner.JUnitCore com.melbevan.fordowners.AppConsole
