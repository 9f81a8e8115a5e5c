#!/usr/bin/env bash
# Called by exec-maven-plugin at generate-sources (pom.xml, execution "android-gen").
#   $1 = project basedir, $2 = build directory (target), $3 = framework-res.apk
# 1. unzips every AAR that maven-dependency-plugin copied to target/aars/{main,test} and puts
#    its classes.jar (+ libs/*.jar) into target/classes or target/test-classes (Maven never
#    puts an AAR on a class path).
# 2. runs Debian's aapt over src/main/res (+ src/main/assets) with every AAR's res/ as an
#    overlay: R.java for the app and every library package, and target/resources.ap_.
# 3. writes com/android/tools/test_config.properties so Robolectric loads that apk.
set -euo pipefail
BASE=$1; T=$2; FW=$3
AARS=$T/aars
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

shopt -s nullglob
unpack_classes() {  # $1 = dir holding the copied *.aar files, $2 = class destination
  for aar in "$1"/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      unzip -qo "$j" -d "$2"
    done
  done
}
unpack_classes "$AARS/main" "$T/classes"
unpack_classes "$AARS/test" "$T/test-classes"

RES_ARGS=(); PKGS=()
for d in "$AARS"/main/*/; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  -I "$FW" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
