#!/bin/sh
# Starts the game or the stories example under Robolectric; see README.md.
#   ./start.sh game [signed-in] [offline]
#   ./start.sh stories [token] [server-down]
cd "$(dirname "$0")"
[ -f target/classpath.txt ] && [ -d target/test-classes/start ] || mvn -q -B test-compile || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" start.Console "$@"
