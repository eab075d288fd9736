#!/bin/bash
# Called by exec-maven-plugin in generate-sources.
# args: <basedir> <target dir> <aapt> <framework-res.apk> <android-all jar>
set -euo pipefail
BASE=$1; T=$2; AAPT=$3; FW=$4; ANDROID_ALL=$5
U=$T/aar-unpacked
rm -rf "$U" "$T/aar-res"; mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
RESDIRS=(); PKGS=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$U/$n
  unzip -q -o "$aar" -d "$d"
  # AARs of compile/runtime scope feed target/classes, test-only ones target/test-classes
  if [ -e "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'com/google/android/gms/common/GoogleApiAvailabilityLight*' 2>/dev/null || true; fi
  done
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  hasres=no; if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then hasres=yes; RESDIRS+=("$d/res"); fi
  # every library with resources (or an R.txt) gets its own R class (same ids as the app's)
  if [ $hasres = yes ] || [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

# framework resources newer than Debian's API-29 framework-res.apk, with their API-35 ids
SUPP=$T/framework-supplement.apk
[ -f "$SUPP" ] || python3 "$BASE/tools/fw_supplement.py" "$ANDROID_ALL" "$FW" "$AAPT" "$SUPP"

# aapt v1 does not know aapt2-era syntax: rewrite copies of the AAR res dirs
RES=(); while read -r r; do RES+=(-S "$r"); done < <(python3 "$BASE/tools/sanitize_res.py" "$T/aar-res" "${RESDIRS[@]}")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FW" -I "$SUPP" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/aapt" \
  -F "$T/resources.ap_" 2> >(grep -v -e '^ResourceType W' -e '^$' -e 'Package not found for resource #01010647' >&2)
set +x

CFG=$T/generated-test-resources/robolectric/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=it.lannorio.newsengine
android_merged_assets=$BASE/src/main/assets
PROPS
