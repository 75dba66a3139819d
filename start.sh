#!/usr/bin/env bash
# Opens the Dictionary suite in MicroEmulator (the phone), with the JSR-75 file system registered,
# and serves the raw-data stand-in (stubs/rawdata) at http://localhost:8000/ while it runs.
set -e
cd "$(dirname "$0")"
[ -f target/dictionary.jar ] || mvn -q -DskipTests package
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/rawdata >/dev/null 2>&1 &
trap "kill $!" EXIT
java -cp "$(cat target/classpath.txt)" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem target/dictionary.jar
