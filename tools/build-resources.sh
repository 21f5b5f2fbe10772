#!/usr/bin/env bash
# Run by Maven (generate-sources), after it has copied the AndroidX AARs to
# target/aars/main (the app's) and target/aars/test (what Robolectric brings).
# Puts each AAR's classes where javac and surefire see them, compiles the app's
# and the AARs' resources with Debian's aapt 1 into the resource apk that
# Robolectric loads, compiles the R classes of the library packages (never
# com.melbeno.app nor androidx.recyclerview: both are hand-written), and writes
# com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aars/x" "$t/aars/r"
mkdir -p "$t/aars/x" "$t/aars/r" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # $1: the AAR, $2: where its classes go
  local d=$t/aars/x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  local j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}

res=() pkgs=()
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  d=$t/aars/x/$(basename "$aar" .aar)
  if [ -d "$d/res" ]; then
    # aapt 1 does not read aapt2's <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then pkgs+=("$pkg"); fi
done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F "$t/resources.ap_" -J "$t/aars/r" --extra-packages "$extra"
sources=()
for pkg in "${pkgs[@]}"; do sources+=("$t/aars/r/${pkg//.//}/R.java"); done
javac --release 17 -nowarn -d "$t/classes" "${sources[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.melbeno.app
PROPS
