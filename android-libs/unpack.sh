#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies put in target/aar-files into target/aars/<name>/ and
# merges their classes.jar and libs/*.jar into target/classes, which becomes this module's jar.
# Robolectric's monitor AAR stays out of it: the root pom puts it on the test class path only.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars classes
mkdir -p aars classes
for aar in aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    python3 -m zipfile -e "$aar" "aars/$name"
    [ "$name" = monitor ] && continue
    for jar in "aars/$name/classes.jar" "aars/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then python3 -m zipfile -e "$jar" classes; fi
    done
done
rm -rf classes/META-INF
