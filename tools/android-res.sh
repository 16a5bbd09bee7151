#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unpacks each AAR and puts its classes on the class
# path (target/classes), and has Debian's aapt write R for the app and for each library package,
# and the resource APK that Robolectric reads (target/resources.apk).
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res=() pkgs=()
for aar in target/aars/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # a library whose R.txt lists resources reads them from its own R
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
