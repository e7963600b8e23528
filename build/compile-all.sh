#!/usr/bin/env bash
# Compiles every source file of the tree (src/main/java, stubs/java, R) without failing, and lists the
# errors by file: the measure of what is still missing. Run `mvn -DskipTests compile` once before it.
# BUILD_DIR names another build directory (as mvn -Dbuild.dir=... does), target/ by default.
set -uo pipefail
cd "$(dirname "$0")/.."
t=${BUILD_DIR:-target}
out=$t/compile-all; rm -rf "$out"; mkdir -p "$out/classes"
[ -f "$t/classpath.txt" ] && [ "$t/classpath.txt" -nt pom.xml ] || \
  mvn -B -q dependency:build-classpath -Dbuild.dir="$(realpath "$t")" -Dmdep.outputFile="$(realpath "$t")/classpath.txt" >/dev/null
find src/main/java stubs/java "$t/generated-sources/r" -name '*.java' 2>/dev/null > "$out/sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -Xmaxerrs 100000 -proc:none -implicit:none \
  -cp "$t/classes:$(cat "$t/classpath.txt")" -d "$out/classes" @"$out/sources.txt" > "$out/errors.txt" 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error:' "$out/errors.txt" | cut -d: -f1 | sort | uniq -c | sort -rn > "$out/by-file.txt"
cat "$out/by-file.txt"
echo "errors: $(grep -c ': error:' "$out/errors.txt") in $(wc -l < "$out/by-file.txt") files (details: $out/errors.txt)"
