#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources.
#  1. unpack every AAR that maven-dependency-plugin copied to AAR_DIR/{main,test}/<groupId>.<artifactId>.aar
#     into AAR_DIR/{main,test}/<name>/ and extract its classes.jar (and libs/*.jar) into
#     target/classes (main AARs) or target/test-classes (test-scoped AARs, e.g. androidx.test:monitor);
#  2. run Debian's aapt once over the app res + every main AAR's res, producing
#     R.java for the app package and for every library package, and a resource APK
#     (resources.arsc + compiled XML + assets/) that Robolectric loads via test_config.properties.
set -euo pipefail
BASE=$1 AAR_DIR=$2 CLASSES=$3 TEST_CLASSES=$4 R_DIR=$5 RES_APK=$6 FRAMEWORK_RES=$7

unpack() { # $1 = dir with .aar files, $2 = class output dir
  local d=$1 out=$2 aar name
  mkdir -p "$out"
  shopt -s nullglob
  for aar in "$d"/*.aar; do
    name=${aar%.aar}
    rm -rf "$name"; mkdir -p "$name"
    unzip -q -o "$aar" -d "$name"
    [ -f "$name/classes.jar" ] && unzip -q -o "$name/classes.jar" -d "$out"
    for j in "$name"/libs/*.jar; do unzip -q -o "$j" -d "$out"; done
  done
}
unpack "$AAR_DIR/main" "$CLASSES"
unpack "$AAR_DIR/test" "$TEST_CLASSES"

# library packages (from each AAR's manifest) and res dirs
args=() pkgs=()
for m in "$AAR_DIR"/main/*/AndroidManifest.xml; do
  dir=$(dirname "$m")
  pkg=$(tr '\n' ' ' < "$m" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$R_DIR"; mkdir -p "$R_DIR" "$(dirname "$RES_APK")"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${args[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$R_DIR" \
  -F "$RES_APK"
