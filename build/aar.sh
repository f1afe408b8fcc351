#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go into
# target/classes, their resources and the app's are built by Debian's aapt into
# target/resources.ap_, with R classes for every AAR package in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; gen=$out/generated-sources/r
rm -rf "$out/aar" "$gen"; mkdir -p "$out/aar" "$out/classes" "$gen"
res=(); pkgs=()
for a in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes"
  if [ -d "$d/res" ]; then
    # aapt1 does not know the <id name="x"/> shorthand
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$gen" \
  ${extra:+--extra-packages "$extra"}
# The committed R.java is the app's R
rm -f "$gen/com/calvatia/vidmateapp/R.java"
