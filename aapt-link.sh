#!/usr/bin/env bash
# aapt-link.sh - run by Maven (exec-maven-plugin, phase generate-sources); can also be run by hand.
# Links the app's res/ with every AAR's res/ (prepared by prep-android.sh) against Debian's
# API 29 framework-res.apk. Produces
#   target/generated-sources/r/**/R.java   (app R + one R per library package; compiled with the app)
#   target/android/resources.ap_           (binary resources + compiled manifest, read by Robolectric
#                                           through src/test/resources/com/android/tools/test_config.properties)
# Skips the work when nothing changed, so the R classes are not recompiled on every build.
set -euo pipefail
cd "$(dirname "$0")"
LIBS=android-libs
if [ ! -f "$LIBS/.stamp" ]; then echo "aapt-link: run ./prep-android.sh first" >&2; exit 1; fi
GEN=target/generated-sources/r
APK=target/android/resources.ap_

inputs=(src/main/AndroidManifest.xml src/main/res "$LIBS/.stamp" "$0")
if [ -d src/main/assets ]; then inputs+=(src/main/assets); fi
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -z "$(find "${inputs[@]}" -newer "$APK" | head -1)" ]; then
  exit 0   # up to date
fi
rm -rf "$GEN" "$APK"; mkdir -p "$GEN" "$(dirname "$APK")"

args=(-S src/main/res)
while read -r d; do args+=(-S "$d"); done < "$LIBS/res-dirs.txt"
if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
while read -r d; do args+=(-A "$d"); done < "$LIBS/assets-dirs.txt"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(cat "$LIBS/extra-packages.txt")" \
  -J "$GEN" \
  -F "$APK"
