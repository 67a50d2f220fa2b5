#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt and writes R for the app and for each AAR
# package whose classes read an R of their own; puts each AAR's classes on the class path.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
out=target/generated-sources/r
rm -rf "$out" target/r-tmp && mkdir -p "$out" target/r-tmp target/classes
res=(-S src/main/res)
for file in target/aar/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
done
for aar in target/aar/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" -F target/resources.ap_ -J target/r-tmp
for manifest in src/main/AndroidManifest.xml target/aar/*/AndroidManifest.xml; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
  mkdir -p "$out/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" target/r-tmp/R.java > "$out/${pkg//.//}/R.java"
done
