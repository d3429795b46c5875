#!/usr/bin/env bash
# Starts the app under Robolectric as a phone would, against the backend stand-in (README "Start the app").
#   ./run-app.sh [steps-file]     steps from the file, else from standard input
set -e
steps=()
[ -n "$1" ] && steps=(-Dsteps="$(realpath "$1")")
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
echo "(the app's log: target/run-app.log)"
# spinners report a new selection later, as on a phone (see StandByTestCase)
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true "${steps[@]}" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.velrovia.standby_vanilla.driver.AppDriver 2> target/run-app.log
