#!/bin/sh
# Starts the stand-in backend alone:  stubs/server/run.sh [port]
# Without a port it reads server_port from src/main/res/values/strings.xml under the current
# directory, so run it from the project root. Needs JDK 17+ and the Gson jar (GSON_JAR, else
# one from ~/.m2). Stop it with Ctrl-C.
set -e
here=$(cd "$(dirname "$0")" && pwd)
m2="$HOME/.m2/repository/com/google/code/gson/gson"
gson=${GSON_JAR:-$(find "$m2" -name 'gson-2.10.1.jar' 2>/dev/null | head -n 1)}
[ -n "$gson" ] || gson=$(find "$m2" -name 'gson-[0-9]*.jar' 2>/dev/null | sort | tail -n 1)
[ -n "$gson" ] || { echo "Gson jar not found: set GSON_JAR" >&2; exit 1; }
out="${TMPDIR:-/tmp}/stubserver-classes"
rm -rf "$out" && mkdir -p "$out"
javac -nowarn -d "$out" -cp "$gson" "$here"/src/main/java/stubserver/*.java
exec java -cp "$gson:$out:$here/src/main/resources" stubserver.StubServer "$@"
