#!/usr/bin/env bash
# Links the app's resources with Debian's aapt: unpacks each AAR (classes into target/classes, res as
# a further -S), then writes R for the app and every library package, and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-x" src/main/assets
S=(); P=()
for a in "$T"/aar/*.aar; do
  [ -e "$a" ] || continue
  d="$T/aar-x/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -qo "$a" -d "$d"; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
