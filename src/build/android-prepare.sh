#!/bin/bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources).
#   1. unpack each aar that dependency:copy-dependencies put in target/android-libs
#      (and target/android-test-libs) into target/unpacked/<artifactId>/
#   2. put every aar's classes.jar + libs/*.jar into target/classes (test aars: target/test-classes)
#   3. compile all resources (app + libraries) with Debian's aapt into target/resources.ap_:
#      a first pass without pins, then src/build/gen_public_xml.py pins every resource to the id of
#      the committed R.java (target/aapt-pins/values/public.xml) and a second pass uses the pins.
#      R.java is generated for the library packages only; com.ts.phone.R stays the committed one.
# Usage: android-prepare.sh <basedir> <buildDir> <java.home>
set -euo pipefail
exec </dev/null
BASE=$1; OUT=$2; JAR="$3/bin/jar"
APP_PKG=com.ts.phone
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
[ -x "$JAR" ] || JAR=jar

unpack() { rm -rf "$2"; mkdir -p "$2"; (cd "$2" && "$JAR" xf "$1"); }
jars_into() {
  mkdir -p "$2"
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && "$JAR" xf "$j")
  done
  rm -rf "$2/META-INF"
}

rm -rf "$OUT/unpacked"; mkdir -p "$OUT/unpacked"
for a in "$OUT"/android-libs/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "${a%.*}")
  unpack "$a" "$OUT/unpacked/$n"
  jars_into "$OUT/unpacked/$n" "$OUT/classes"
done
rm -rf "$OUT/unpacked-test"
for a in "$OUT"/android-test-libs/*.aar; do
  [ -f "$a" ] || continue
  [ -f "$OUT/android-libs/$(basename "$a")" ] && continue
  n=$(basename "${a%.*}")
  unpack "$a" "$OUT/unpacked-test/$n"
  jars_into "$OUT/unpacked-test/$n" "$OUT/test-classes"
done

res=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/unpacked/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" com.tallalix.zxing | sort -u | paste -sd: -)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

aapt_pass() { # extra -S dirs...
  rm -rf "$OUT/aapt"; mkdir -p "$OUT/aapt/r"
  aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
    "$@" "${res[@]}" "${assets[@]}" -J "$OUT/aapt/r" --extra-packages "$extra" -F "$OUT/resources.ap_"
}
aapt_pass
rm -rf "$OUT/aapt-pins"; mkdir -p "$OUT/aapt-pins/values"
python3 "$BASE/src/build/gen_public_xml.py" "$BASE/src/main/java/com/ts/phone/R.java" "$OUT/resources.ap_" \
  > "$OUT/aapt-pins/values/public.xml" 2> "$OUT/aapt-pins-report.txt"
aapt_pass -S "$OUT/aapt-pins"

rm -rf "$OUT/generated-sources/aapt-r"; mkdir -p "$OUT/generated-sources/aapt-r"
(cd "$OUT/aapt/r" && find . -name R.java ! -path "./${APP_PKG//.//}/R.java" ! -path "./com/tallalix/zxing/R.java" \
  -exec cp --parents {} "$OUT/generated-sources/aapt-r/" \;)
