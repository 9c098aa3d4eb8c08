#!/usr/bin/env bash
# Starts the stand-in content server (stubs/) and MicroEmulator, windowed, with the MIDlet.
# Needs an X display ($DISPLAY). Stops the server when the emulator window closes.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
# MicroEmulator's JSR-75 file root; the media download goes to its folder c/.
mkdir -p "$HOME/.microemulator/filesystem/c" stubs/data
java -cp "$CP" stubs.ContentServer stubs/content stubs/data &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
# MicroEmulator 2.0.4 loads the app's static images through java.lang.Class, which on Java 9+
# sees only java.base's resources: the app's resources are patched in there (as in pom.xml).
java --patch-module java.base=src/main/resources --add-opens java.base/kui=ALL-UNNAMED \
     -Dmicroedition.locale=en-US -Dmicroedition.profiles=MIDP-2.0 -Dfileconn.dir.videos=file:///c/ \
     "-Dvideo.snapshot.encodings=encoding=png&width=160&height=120 encoding=jpeg&width=640&height=480" \
     -cp "$CP" org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem \
     tv.quarevo.JocaMIDlet "$@"
