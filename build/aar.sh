#!/usr/bin/env bash
# Build step (run by exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the classpath (target/classes) and compiles their resources
# with the app's into target/res.apk and R.java (Debian's aapt against Debian's framework-res.apk).
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $framework ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
out=target/aar-unpacked
gen=target/generated-sources/r
rm -rf $out $gen
mkdir -p $out $gen target/classes
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -I $framework -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -J $gen -F target/res.apk
