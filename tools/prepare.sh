#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar-files (their classes go to
# target/classes, test-scope ones to target/test-classes) and makes R and the resource APK with
# Debian's aapt from src/main/res and every AAR's res/.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/robolectric"
res_args=()
pkgs=()
for aar in "$target"/aar-files/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$work/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*'
  done
  [ "$scope" = test ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/robolectric/resources.ap_"
